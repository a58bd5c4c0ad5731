package hob.ssh;

/**
* DATA STRUCTURE ALLOCATED <br>
* FOR A NEW REQUEST BY THE USER. <br>
* <br>
*
 **/
public class SFREQSTR
{
   public byte[] pSrcPathName;                            // SOURCE PATH NAME
   public int SrcPathNameLen;                             // LENGTH OF THE SOURCE PATH NAME
   public byte[] pDstPathName;                            // DESTINATION PATH NAME
   public int DstPathNameLen;                             // LENGTH OF THE DESTINATION PATH NAME
   /**
    * The handle is opaque server data. Only HandleSize bytes are meaningful.
    */
   public byte[] pHandle;                                 // HANDLE ASSIGNED BY THE SERVER
   public int HandleSize;                                 // LENGTH OF THE HANDLE
   public int OpenMode;                                   /* THE MODE FIELD FOR AN OPEN CALL */
   public SFTPATTS pAttsStruc;                            // FILE ATTRIBUTES
   public SFDIRDSC pDirectoryDesc;                        // DIRECTORY DESCRIPTOR
   public byte[] pDataBuf ;                               // DATA BUFFER
   /**
    * The data occupies pDataBuf from DataOff for DataLen bytes, within DataBufLen.
    */
   public int DataOff ;                                   /* OFFSET WITHIN THE DATA BUFFER */
   public int DataBufLen ;                                /* SIZE OF THE DATA BUFFER, LESS WHAT A READ PUT IN */
   public int DataLen ;                                   /* LENGTH OF THE DATA */
   /**
    * The full position is (High << 32) | (Low & 0xFFFFFFFFL). The mask is needed because int is
    * signed. High 1 with Low 0 gives 4294967296.
    */
   public int FilePosLow ;                                /* LOW 32 BITS OF THE FILE POSITION */
   public int FilePosHigh ;                               /* HIGH 32 BITS OF THE FILE POSITION */
   public int ResponseStatus;                             // THE STATUS RETURNED BY THE PEER, ASSOCIATED TO THIS REQUEST
   public byte[] pSrvrErrorMsg;
   public int SrvrErrorMsgLen;
   public int ErrorStatus ;                               /* ERROR NUMBER, ZERO FOR SUCCESSFUL COMPLETION */
}
