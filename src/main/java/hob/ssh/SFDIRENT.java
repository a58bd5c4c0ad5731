package hob.ssh;

/**
* DIRECTORY ENTRY TYPE TO BE INCLUDED IN <br>
* A DIRECTORY DESCRIPTOR. <br>
* <br>
*
 **/
public class SFDIRENT
{
   /**
    * Names are raw bytes. The length fields, not the array lengths, mark how many bytes are valid.
    */
   public byte[] pShortName;                       // SHORT FILE NAME
   public int ShortNameLen;                        // CORRESPONDING LENGTH
   public byte[] pLongName;                        // LONG FILE NAME
   public int LongNameLen;                         // CORRESPONDING LENGTH
   public SFTPATTS pAttsStruc;                     // FILE ATTRIBUTES STRUCTURE
}
