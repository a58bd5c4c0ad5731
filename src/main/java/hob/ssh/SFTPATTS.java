package hob.ssh;

/**
* FILE ATTRIBUTES TYPE TO BE USED <br>
* FOR SFTP CALLS <br>
* <br>
*
 **/

public class SFTPATTS
{
   public int PresenceFlags ;                                /* BIT FLAGS TELLING WHICH ATTRIBUTES ARE PRESENT */
   /**
    * Combine as (High << 32) | (Low & 0xFFFFFFFFL). High 0 with Low -1 gives 4294967295, not -1.
    */
   public int FileSizeLow ;                                  /* LOW 32 BITS OF THE FILE SIZE */
   public int FileSizeHigh ;                                 /* HIGH 32 BITS OF THE FILE SIZE */
   public int UserID ;                                       /* USER ID */
   public int GroupID ;                                      /* GROUP ID */
   public int TypePermissions ;                              /* FILE TYPE AND PERMISSIONS */
   public int LastAccessTime ;                               /* LAST ACCESS TIME */
   public int LastModifyTime ;                               /* LAST MODIFICATION TIME */
}
