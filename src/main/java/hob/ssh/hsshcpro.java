package hob.ssh;

/**
 * Owns one client connection. The flags let close() run once; after that both methods throw -8961.
 */
public class hsshcpro {

  // Reference to the Connection structure
  private HSSHCON pConnStrucPtr = null;

  // Set to 1 after an sucessfull connection
  // Gets resetted once the connection gets closed
  private int ConnectionEstablished = 0;

  // Set to 1 after the connection gets closed
  private int ClosedFlag = 0;

  // Standard return code string
  private static String HSSH_RetStr = "HSSH-RETCODE:";


  // Constructor
  public hsshcpro(
      HSHINS pHSHINS
  ) throws java.io.IOException {
    int RetCode = 0;

    // Try to establish a connection.
    // Throw an IOException if the connection cannot get setup
    RetCode = hsshclnt.SSH_ClientInitAndConnectEX(pHSHINS);
    // A zero return can still come with a failure in pHSHINS.Retcode, so both are checked before
    // the connection is taken.
    if (RetCode == 0) RetCode = pHSHINS.Retcode;
    if (RetCode != 0) {
      throw new java.io.IOException(
          HSSH_RetStr + RetCode
      );
    }
    pConnStrucPtr = pHSHINS.pConnStruc;

    ConnectionEstablished = 1;
  }


  // Returs a pointer to the connection struct
  public HSSHCON getConnStruc()
      throws java.io.IOException {

    // Throw an Exception when the connection is already closed
    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8961
      );

    // Cannot happen: the constructor either connects or throws
    if (ConnectionEstablished == 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8960
      );

    // Everything ok ...
    return (pConnStrucPtr);
  }


  // Closes this session by shutting down the underlying connection
  public void close()
      throws java.io.IOException {

    // Throw an Exception when the connection is already closed
    if (ClosedFlag != 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8961
      );

    // Cannot happen: the constructor either connects or throws
    if (ConnectionEstablished == 0)
      throw new java.io.IOException(
          HSSH_RetStr + -8960
      );

    hsshclnt.SSH_ClientShutdown(pConnStrucPtr);

    // No result from the shutdown is checked: the flags change regardless, and close() cannot be
    // repeated.
    pConnStrucPtr = null;
    ClosedFlag = 1;
    ConnectionEstablished = 0;
  }

}
