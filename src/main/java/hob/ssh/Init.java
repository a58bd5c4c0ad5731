package hob.ssh;

import java.lang.reflect.Method;

/**
* Starts the SSH Client Session when run<br>
* and notifies the WSP Listener on completion.<br>
* <br>
*/
public class Init implements Runnable
{
   /**
   * The SSH Socket connection object.<br>
   * Readable by the WSPEvent method after completion of the SSH Connect procedure.<br>
   */
   protected hstrcsoc sshSock;
   /**
   * Access to the user information array.<br>
   * <br>
   * [1] Password<br>
   */
   public static String userPwd[] = new String[3];

   /**
   * Accesspoint to the WSP Listener.<br>
   */
   private Object obj_wsplistener;

   /**
   * Specifies the completion code (from the SSH Client Session initialization process).<br>
   * To be returned in the event notification sent to the WSP Listener.<br>
   * <br>
   * 0     - completion occurred successfully.<br>
   * non 0 - completion code (from the SSH Client Session initialization process).<br>
   */
   private int inc_ready;

   /**
   * Terminal options.<br>
   * [0] and [1] are written into the encoded terminal modes.<br>
   **/
   private int inrc_topt[];

   /**
   * Client Information for the SSH Client Session - Reference Array.<br>
   * <br>
   * [1] Client Configuration String Data Record<br>
   * [2] Client Known Hosts String Data Record<br>
   * [3] Terminal type<br>
   */
   private String[] strrc_hodev;

   /**
   * Command line of the SSH Client Session as byte Array.<br>
   */
   private byte [] hostBuffer;

   /**
   * Class Reference on the WSP Listener.<br>
   */
   private static Class clac_wsp_list = null;

   /**
   * Method Descriptor (Retrieval and Invocation)<br>
   * Searched via Introspection for in WSP Listener<br>
   * (accessed after SSH event completion)<br>
   */
   Method mtdc_wsp_event;

   private static Class clac_init_ssh = null;

   /* -----------------------------------------------------------------------------
   *
   * Takes the session data from getSSHInfo(wspListener): [0] command line, [1]..[3] as strrc_hodev.<br>
   *
   * @param wspListener the hob.comm.WSPListener to notify<br>
   * @param rows terminal rows<br>
   * @param columns terminal columns<br>
   *
   * -----------------------------------------------------------------------------
   **/
   public Init(Object wspListener, int rows, int columns) throws Exception
   {
      obj_wsplistener = wspListener;
      strrc_hodev = getSSHInfo(wspListener);
      hostBuffer = strrc_hodev[0].getBytes();
      inrc_topt = new int[] { rows, columns };
      if(clac_wsp_list == null)
         clac_wsp_list = Class.forName("hob.comm.WSPListener");
      mtdc_wsp_event = clac_wsp_list.getMethod("WSPEvent",
                                               new Class[] { Integer.TYPE, java.net.Socket.class });
   }

   /* -----------------------------------------------------------------------------
   *
   * Retrieves the SSH information via hob.comm.InitSSH.get_ssh_info.<br>
   *
   * @param o the object passed to get_ssh_info<br>
   * @return the SSH information string array<br>
   *
   * -----------------------------------------------------------------------------
   **/
   public static String[] getSSHInfo(Object o)
                                           throws Exception
   {
      // The lookup is by name, so hob.comm.InitSSH need not be present at compile time. A missing
      // class surfaces here as ClassNotFoundException.
      Class paramTypes[] = new Class[1];

      paramTypes[0] = Class.forName("java.lang.Object");

      Class cla = Class.forName("hob.comm.InitSSH");

      // Only a public get_ssh_info taking exactly one Object parameter matches. Any other
      // signature throws NoSuchMethodException.
      Method mtdsshinfo = cla.getMethod("get_ssh_info" , paramTypes);

      Object params[] = new Object[1];

      params[0] = o;

      // The receiver is null, so get_ssh_info must be static. The result must be a String[] or the
      // cast throws. Exceptions raised inside the target arrive wrapped in
      // InvocationTargetException.
      return (String[])mtdsshinfo.invoke(null, params);
   }

   /* -----------------------------------------------------------------------------
   *
   * Opens the SSH Client Session and the shell channel.<br>
   *
   * Output: sshSock.<br>
   *         inc_ready.<br>
   *
   * The completion code and the socket are passed to the WSP Listener,<br>
   * if one is set.<br>
   *
   * -----------------------------------------------------------------------------
   **/
   @Override
   public void run()
   {
      // Reset so a repeated run does not report a stale completion code.
      inc_ready = 0;

      HSHINS ds = new HSHINS();
      // These setup lines run outside the try. hostBuffer, strrc_hodev[1..3] and userPwd[1] must
      // be non-null before run, or it ends with NullPointerException and the listener is never
      // called.
      if(strrc_hodev[2].length() == 0)
         strrc_hodev[2] = "#\n";              // empty known hosts data is replaced by a comment line
      ds.pCmdLine = hostBuffer;
      ds.CmdLineLen = hostBuffer.length;
      ds.pCfgDataBuf = strrc_hodev[1].getBytes();
      ds.CfgDataLen = ds.pCfgDataBuf.length;
      ds.pPwdBuf = userPwd[1].getBytes();
      ds.PwdLen = ds.pPwdBuf.length;
      ds.pKnownHostDataBuf = strrc_hodev[2].getBytes();
      ds.KnownHostDataLen = ds.pKnownHostDataBuf.length;

      ds.InitFlags = 1;
      ds.Retcode = 0;

      try
      {
         // Any exception from here through the channel constructor is turned into inc_ready below.
         hsshcpro pCltSession = new hsshcpro(ds);
         // encoded terminal modes
         byte[] pTermModes =
                          { (byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)1
                           ,(byte)0,(byte)8,(byte)0,(byte)0
                           ,(byte)0,(byte)2,(byte)0,(byte)1
                           ,(byte)0,(byte)8,(byte)0,(byte)0
                           ,(byte)0,(byte)2 };

         // Rows and columns, two bytes each (high byte first). inrc_topt needs at least two
         // elements.
         pTermModes[2] = (byte)(inrc_topt[0] >> 8);
         pTermModes[3] = (byte)inrc_topt[0];
         pTermModes[0] = (byte)(inrc_topt[1] >> 8);
         pTermModes[1] = (byte)inrc_topt[1];

         // Channel constructor will throw an exception if the request failed.
         sshSock = new hstrcsoc(pCltSession
                                  ,0
                                  ,null
                                  ,strrc_hodev[3].getBytes()     // TerminalName
                                  ,strrc_hodev[3].length()       // TerminalNameLen
                                  ,pTermModes                    // PtrEncTerModes
                                  ,pTermModes.length             // EncTermModesLen
                                  ,null);
         sshSock.ClosesProtInst = 1;              // closing the socket ends its connection
      }
      catch(Exception exp)
      {
         System.out.println
           ("SSH connect Exp: \""+exp.toString()+"\".");

         String s_error = exp.getMessage();
         // Only messages starting with "HSSH-RET" carry a numeric code. Everything else, including
         // a null message, maps to 1.
         if(s_error != null && s_error.startsWith("HSSH-RET"))
         {
            // The code is the text after the last '-', e.g. "HSSH-RET-12" gives 12. If that text
            // is not a decimal integer, parseInt throws out of run before the listener is
            // notified.
            inc_ready = Integer.parseInt
               (s_error.substring
                (s_error.lastIndexOf('-')+1
                ,s_error.length()));
         }
         else
         {
            inc_ready = 1;                        // error
         }
      }

      try
      {
         // Notification is skipped when either the listener or its method is null. On failure
         // sshSock was not assigned by this run.
         if(obj_wsplistener != null
            && mtdc_wsp_event != null)
         {
            Object args[] = new Object[2];
            args[0] = new Integer(inc_ready);     // return code
            args[1] = sshSock;                    // SSH socket

            mtdc_wsp_event.invoke(obj_wsplistener, args);
         }
      }
      catch (Throwable t)
      {
         // Throwable is caught so a failing listener cannot end the thread with an uncaught error.
         // The problem is only printed.
         System.out.println
           ("SSH connect exception invoking WSPListener.WSPEvent: \""+t.toString()+"\".");
      }
   }
}
