package hob.ssh;

/**
 * Socket subclass over one session channel. The base Socket is created unconnected, and the
 * stream, timeout, port and close methods are overridden to work on the channel instead.
 */
public class hstrcsoc extends java.net.Socket {

  // Reference to the Client protocol instance
  private hsshcpro pProtInst = null;

  // Set to 1 by Init and Init02, whose socket owns its connection: close() closes it too
  int ClosesProtInst = 0;


  // Reference to the channel structure
  private HCHAN pGlblChanStruc = null;

  // Reference to the Connection structure
  private HSSHCON pConnStruc = null;

  private int ChannelID = -1;


  private int SessionEstablished = 0;

  // Set to 1 when this socket gets closed by the close()-function
  private int ClosedFlag = 0;

  // Standard return code string
  private static String HSSH_RetStr = "HSSH-RETCODE:";

  // Constructor
  public hstrcsoc(
      hsshcpro SSHClientInst,
      int applicationCode,
      byte[] applicationParmPtr,
      byte[] TerminalName,
      int TerminalNameLen,
      byte[] EncTermModes,
      int EncTermModesLen,
      int[] RetCode_Dest
  ) throws java.io.IOException {

    int RetCode = 0;

    HCHAN[] ChannelStrucPtrAry = new HCHAN[1];

    if (SSHClientInst == null)
      throw new NullPointerException();

    // Try to establish a session.
    // Throw an IOException if it cannot get opened
    pConnStruc = SSHClientInst.getConnStruc();
    RetCode = hsshclnt.SSH_ClientEstablishSession(
        pConnStruc,
        TerminalName, TerminalNameLen,
        EncTermModes, EncTermModesLen,
        applicationCode,
        applicationParmPtr,
        ChannelStrucPtrAry
    );
    // RetCode_Dest gets the raw code from session setup, while the exception always carries -8970.
    if (RetCode_Dest != null) RetCode_Dest[0] = RetCode;
    if (RetCode != 0) {
      throw new java.io.IOException(
          HSSH_RetStr + -8970
      );
    }

    pGlblChanStruc = ChannelStrucPtrAry[0];

    ChannelID = pGlblChanStruc.LI;
    SessionEstablished = 1;
    pProtInst = SSHClientInst;
  }


  // Gets the stream which is writing to the 
  // servers stdin
  public java.io.OutputStream getOutputStream()
      throws java.io.IOException {

    java.io.OutputStream OStr = null;

    HCHAN pChanStruc = null;

    int[] RetCodeAry = new int[1];

    if (SessionEstablished == 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8970
      );

    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8971
      );

    // Lookup and creation happen under the channel lock, so concurrent callers share the one
    // stream kept in pChanStruc.rs instead of each building their own.
    pChanStruc = hchannel.SSHChannelLookupLock(
        pConnStruc,
        ChannelID
    );
    if (pChanStruc != null) {
      OStr = pChanStruc.rs;
      if (OStr == null) {
        OStr = new hsshostr(
            pConnStruc,
            ChannelID,
            0,
            RetCodeAry
        );
        if (RetCodeAry[0] != 0) {
          OStr = null;
        } else {
          pChanStruc.rs = OStr;
        }
      }
      hchannel.SSHChannelUnlock(
          pConnStruc,
          pChanStruc
      );
    }

    // -8973 covers both a channel that no longer exists and a stream that could not be built.
    if ((pChanStruc == null) || (OStr == null)) {
      throw new java.io.IOException(
          HSSH_RetStr + -8973
      );
    }

    return (OStr);
  }


  // Gets the Stream which is reading from the servers stdout
  public java.io.InputStream getInputStream()
      throws java.io.IOException {

    java.io.InputStream IStr = null;

    HCHAN pChanStruc = null;

    int[] RetCodeAry = new int[1];

    if (SessionEstablished == 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8970
      );

    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8971
      );

    pChanStruc = hchannel.SSHChannelLookupLock(
        pConnStruc,
        ChannelID
    );
    if (pChanStruc != null) {
      IStr = pChanStruc.ws;
      if (IStr == null) {
        // Stream 1; stream 2 is not offered through this socket.
        IStr = new hsshistr(
            pConnStruc,
            ChannelID,
            1,
            RetCodeAry
        );
        if (RetCodeAry[0] != 0) {
          IStr = null;
        } else {
          pChanStruc.ws = IStr;
        }
      }
      hchannel.SSHChannelUnlock(
          pConnStruc,
          pChanStruc
      );
    }

    if ((pChanStruc == null) || (IStr == null)) {
      throw new java.io.IOException(
          HSSH_RetStr + -8972
      );
    }

    return (IStr);
  }


  // Gets the read-timeout
  public int getSoTimeout()
      throws java.net.SocketException {
    int RetCode;
    int[] TimeoutAry = new int[1];

    if (SessionEstablished == 0)
      throw new java.net.SocketException(
          HSSH_RetStr + -8970
      );

    if (ClosedFlag != 0)
      throw new java.net.SocketException(
          HSSH_RetStr + -8971
      );

    // The timeout is read and set on stream 1 only, so it concerns reads from getInputStream, not
    // writes.
    RetCode = hchanthr.SSHGetCurrentStreamTimeout(
        pConnStruc,
        ChannelID,
        1,
        TimeoutAry
    );
    if (RetCode != 0) {
      throw new java.net.SocketException(
          HSSH_RetStr + RetCode
      );
    }

    return (TimeoutAry[0]);
  }


  // Sets the read-timeout
  public void setSoTimeout(int newTOms)
      throws java.net.SocketException {
    int RetCode;

    if (SessionEstablished == 0)
      throw new java.net.SocketException(
          HSSH_RetStr + -8970
      );

    if (ClosedFlag != 0)
      throw new java.net.SocketException(
          HSSH_RetStr + -8971
      );

    RetCode = hchanthr.SSHSetCurrentStreamTimeout(
        pConnStruc,
        ChannelID,
        1,
        newTOms
    );
    if (RetCode != 0) {
      throw new java.net.SocketException(
          HSSH_RetStr + RetCode
      );
    }
  }


  // No real port is behind this socket
  public int getPort() {
    return (0);
  }


  public int getLocalPort() {
    return (0);
  }


  // Shuts down stdin, stdout and stderr; the supervisor then closes the channel with the server
  public void close()
      throws java.io.IOException {

    if (ClosedFlag != 0) return;

    // Results are ignored, so all three streams are shut down and the channel closed even when one
    // step fails. ClosedFlag is set regardless.
    hchanthr.SSHShutdownStream(
        pConnStruc,
        ChannelID,
        0
    );
    hchanthr.SSHShutdownStream(
        pConnStruc,
        ChannelID,
        1
    );
    hchanthr.SSHShutdownStream(
        pConnStruc,
        ChannelID,
        2
    );

    // Woken, the supervisor sends the channel's close and frees the channel once the server's
    // close has come, so the server's last messages for it still find it.
    Object SEW = pConnStruc.SEW;
    if (SEW != null)
      synchronized (SEW) { if (pConnStruc.SVC == 0) pConnStruc.SVC++; SEW.notify(); }

    ClosedFlag = 1;
    if (ClosesProtInst != 0) pProtInst.close();
  }

}
