package hob.ssh;

import java.io.InputStream;
import java.io.OutputStream;

/**
* CLASS CONTAINING ALL DATA REFER- <br>
* RING TO A GIVEN SFTP CONNECTION. <br>
* <br>
*
 **/
public class SFCONSTR
{
    /**
    * SSH CLIENT SESSION INSTANCE <br>
    *
    ***/
   public hsshcpro ProtInst ;

    /**
    * SSH CHANNEL INSTANCE <br>
    *
    ***/
   public hstrcsoc HsshSocket ;

   /**
   * SOCKET OUTPUT STREAM.<br>
   *
   **/
   public OutputStream pWriteStream;
   /**
   * SOCKET INPUT STREAM.<br>
   *
   **/
   public InputStream pReadStream;
    /**
    * FLAG: SSH SESSION WAS ESTABLISHED. <br>
    *
    ***/
   public int SSHConnectedFlag ;
    /**
    * FLAG: SSH SESSION WAS CLOSED. <br>
    *
    ***/
   public int SSHClosedFlag ;
   /**
   * FLAG: SFTP SUBSYSTEM WAS CONNECTED. <br>
   *
   ***/
   public int SFTPConnectedFlag ;
   /**
   * FLAG: SFTP WAS INITIALIZED. <br>
   *
   ***/
   public int SFTPInitializedFlag ;
   /**
   * FLAG: SFTP WAS CLOSED. <br>
   *
   ***/
   public int SFTPClosedFlag ;
   /**
   * CURRENT REQUEST ID. <br>
   *
   ***/
   public int CurrentID ;
   /**
    * These values describe the connection as a whole. Per-request results are kept in SFREQSTR.
    */
   public int ServerSFTPVersion ;                              /* THE PEER SERVERS SFTP PROTOCOL VERSION */
   public int MaxTimeout ;                                     /* MAXIMUM TIMEOUT VALUE */
   public int MaxBufBlockSize ;                                /* MAXIMUM SIZE OF A DATA BLOCK */
   public int MaxRequests ;                                    /* MAXIMUM NUMBER OF OUTSTANDING REQUESTS */

   /* TRANSMIT AND RECEIVE QUEUES */
   public HFIFO pTxFifo;
   /**
    * Transmit and receive queues belong to this connection and are not shared with other
    * connections.
    */
   public HFIFO pRxFifo;

   /**
    * Describe the message currently received. SrvrErrorMsgLen gives the valid length of
    * pSrvrErrorMsg.
    */
   public int RxMsgLen ;
   public int RxMsgType ;
   public int RxMsgID ;
   public int RxStatusCode ;
   public byte[] pSrvrErrorMsg ;
   public int SrvrErrorMsgLen ;
}
