package hob.ssh;

/**
 * InputStream over stream 1 or 2 of one channel. Once ClosedFlag is set, available() and read()
 * throw -8980.
 */
public class hsshistr extends java.io.InputStream {

  // Reference to the Connection structure
  private HSSHCON pConnStruc = null;

  // Reference to the channel structure
  private HCHAN pGlblChanStruc = null;

  private int ChannelID;

  private int StreamID = 0;

  // Set to 1 when this stream gets closed by an inorderly
  // disconnection or just by the close()-function
  private int ClosedFlag = 0;

  // Standard return code string
  private static String HSSH_RetStr = "HSSH-RETCODE:";

  // Constructor
  public hsshistr(
      HSSHCON pConnStruc,
      int TargetChannelID,
      int TargetStreamID,
      int[] RetCode_Dest
  ) {

    HCHAN pGlblChanStruc;

    if ((pConnStruc == null) || (RetCode_Dest == null))
      throw new NullPointerException();

    // On any error the constructor returns with no connection stored, so the caller must check
    // RetCode_Dest[0] before using the stream.
    RetCode_Dest[0] = 0;

    // Only stdout (1) and stderr (2) can be read
    if ((TargetStreamID != 1) &&
        (TargetStreamID != 2)) {
      RetCode_Dest[0] = -3;
      return;
    }

    // Check if this channel exists
    pGlblChanStruc = hchannel.SSHChannelLookup(
        pConnStruc,
        TargetChannelID
    );
    if (pGlblChanStruc == null) {
      RetCode_Dest[0] = -8982;
      return;
    }

    // Check if the server reacts on extended data
    if ((TargetStreamID == 2) &&
        (pGlblChanStruc.EU != 2)) {
      RetCode_Dest[0] = -3;
      return;
    }

    this.pConnStruc = pConnStruc;
    ChannelID = TargetChannelID;
    StreamID = TargetStreamID;

  }


  public int available()
      throws java.io.IOException {
    int BytesAv;
    int[] EofFlagAry = new int[1];

    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8980
      );

    BytesAv = hchanthr.SSHStreamDataAvailable(
        pConnStruc,
        ChannelID,
        StreamID,
        EofFlagAry
    );

    if (BytesAv < 0)
      throw new java.io.IOException(
          HSSH_RetStr + BytesAv
      );

    if (BytesAv > 0) return (BytesAv);

    // No data plus end of stream marks the stream closed and throws -8982 instead of returning 0.
    if (EofFlagAry[0] != 0) {
      ClosedFlag = 1;
      throw new java.io.IOException(
          HSSH_RetStr + -8982
      );
    }

    return (BytesAv);
  }


  public int read(byte[] Dest, int SOfs, int Len)
      throws java.io.IOException {
    int BytesRead;
    int[] EofFlagAry = new int[1];
    int[] TimeOutFlagAry = new int[1];

    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8980
      );

    BytesRead = hchanthr.SSHReadStreamData(
        pConnStruc,
        ChannelID,
        StreamID,
        Dest, SOfs, Len,
        EofFlagAry, TimeOutFlagAry
    );

    if (BytesRead < 0)
      throw new java.io.IOException(
          HSSH_RetStr + BytesRead
      );

    if (BytesRead > 0) return (BytesRead);

    // End of stream returns -1 as InputStream requires; later calls throw -8980.
    if (EofFlagAry[0] != 0) {
      ClosedFlag = 1;
      return (-1);
    }

    // A timeout with no data and no end of stream throws InterruptedIOException with -8981.
    if (TimeOutFlagAry[0] != 0) {
      throw new java.io.InterruptedIOException(
          HSSH_RetStr + -8981
      );
    }

    return (BytesRead);
  }


  public int read(byte[] Dest)
      throws java.io.IOException {
    return (read(Dest, 0, Dest.length));
  }


  public int read()
      throws java.io.IOException {
    byte[] BY = new byte[1];
    // A single-byte read at end of stream throws -8982 instead of returning -1.
    if (read(BY, 0, 1) == -1) {
      throw new java.io.IOException(
          HSSH_RetStr + -8982
      );
    }
    return (BY[0] & 0xFF);
  }


  public void close()
      throws java.io.IOException {
    int RetCode = 0;
    // A repeated close() does nothing. A failed shutdown throws -8983 and leaves the flag clear,
    // so close() can be tried again.
    if (ClosedFlag != 0) return;

    RetCode = hchanthr.SSHShutdownStream(
        pConnStruc,
        ChannelID,
        StreamID
    );
    if (RetCode != 0) {
      throw new java.io.IOException(
          HSSH_RetStr + -8983
      );
    }

    ClosedFlag = 1;
  }


  // Closes this Stream without sending any data to the
  // remote side.
  public void ForceClose() {
    // Only marks the stream closed; SSHShutdownStream is not called.
    ClosedFlag = 1;
  }


  // Gets the close-state of this stream
  public int GetCloseState() {
    return (ClosedFlag);
  }

}
