package hob.ssh;

/**
 * OutputStream over stream 0 of one channel. Once ClosedFlag is set, write() throws -8990.
 */
public class hsshostr extends java.io.OutputStream {

  // Reference to the Connection structure
  private HSSHCON pConnStruc = null;

  // Reference to the channel structure
  private HCHAN pChanStruc = null;

  private int ChannelID = -1;

  private int StreamID = -1;

  // Set to 1 when this stream gets closed by an inorderly
  // disconnection or just by the close()-function
  private int ClosedFlag = 0;

  // Standard return code string
  private static String HSSH_RetStr = "HSSH-RETCODE:";

  // Constructor
  public hsshostr(
      HSSHCON pConnStruc,
      int TargetChannelID,
      int TargetStreamID,
      int[] RetCode_Dest
  ) {

    if ((pConnStruc == null) || (RetCode_Dest == null))
      throw new NullPointerException();

    RetCode_Dest[0] = 0;

    // Check if this is a stdin stream
    if (TargetStreamID != 0) {
      RetCode_Dest[0] = -3;
      return;
    }

    // Check if this channel exists
    if (hchannel.SSHChannelLookup(pConnStruc, TargetChannelID) == null) {
      RetCode_Dest[0] = -8993;
      return;
    }

    this.pConnStruc = pConnStruc;
    ChannelID = TargetChannelID;
    StreamID = TargetStreamID;

  }


  public void write(byte[] Src, int SOfs, int Len)
      throws java.io.IOException {
    int RetCode = 0;
    int[] EofFlagAry = new int[1];
    int[] TimeOutFlagAry = new int[1];

    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8990
      );

    RetCode = hchanthr.SSHWriteStreamData(
        pConnStruc,
        ChannelID,
        StreamID,
        Src, SOfs, Len,
        EofFlagAry, TimeOutFlagAry
    );

    if (RetCode < 0)
      throw new java.io.IOException(
          HSSH_RetStr + RetCode
      );

    // Returns normally only for a positive result. A zero result always throws: -8993 at end of
    // stream (this also closes the stream), -8991 when the write timed out, otherwise -8992.
    if (RetCode > 0) return;

    if (EofFlagAry[0] != 0) {
      ClosedFlag = 1;
      throw new java.io.IOException(
          HSSH_RetStr + -8993
      );
    }

    if (TimeOutFlagAry[0] != 0) {
      throw new java.io.IOException(
          HSSH_RetStr + -8991
      );
    } else {
      throw new java.io.IOException(
          HSSH_RetStr + -8992
      );
    }
  }


  public void write(byte[] Src)
      throws java.io.IOException {
    write(Src, 0, Src.length);
  }


  public void write(int D)
      throws java.io.IOException {
    byte[] BY = new byte[1];
    // Only the low 8 bits of D are written, as OutputStream defines.
    BY[0] = (byte) D;
    write(BY, 0, 1);
  }


  public void close()
      throws java.io.IOException {
    int RetCode = 0;
    // A repeated close() does nothing. A failed shutdown throws -8994 and leaves the flag clear,
    // so close() can be tried again.
    if (ClosedFlag != 0) return;

    RetCode = hchanthr.SSHShutdownStream(
        pConnStruc,
        ChannelID,
        StreamID
    );
    if (RetCode != 0) {
      throw new java.io.IOException(
          HSSH_RetStr + -8994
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
