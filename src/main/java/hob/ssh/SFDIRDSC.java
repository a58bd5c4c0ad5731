package hob.ssh;

/**
* DIRECTORY DESCRIPTOR HOLDING <br>
* AN ARRAY OF DIRECTORY ENTRIES <br>
* <br>
*
 **/
public class SFDIRDSC
{
   public SFDIRENT[] pDirEntArr;                  // directory entries
   public int AllocedSize;                        // allocated size of the entry array
   /**
    * Only the first UsedSize entries of pDirEntArr hold data.
    */
   public int UsedSize;                           // the space actually used within above array
}
