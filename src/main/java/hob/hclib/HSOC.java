/*
 * Package-private fields for a Socket, an InputStream, an OutputStream and two ints; no methods.
 */
package hob.hclib;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class HSOC {
   Socket hS;

   InputStream SI;
   OutputStream SO;
   int F, L;

} // end class HSOC
