package hob.ssh;

import hob.tools.HOBException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Hashtable;

/**
* Starts the SSH Client Session.<br>
* <br>
*/
public class Init02 implements Runnable
{
   /**
   * The SSH Socket connection object.<br>
   * Readable by the WSPEvent method after completion of the SSH Connect procedure <br>
   * and internally in this class.<br>
   */
   protected hstrcsoc sshSock;

   /**
   * Holding connect thread object.<br>
   */
   protected Thread thread;

   /**
   * The Exception occurred during connect processing.<br>
   */
   protected Exception exception=null;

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
   * Command line "user@host" as byte Array.<br>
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

   String    str_username;
   String    str_password;
   String    str_known_hosts;
   String    str_configuration;
   String    str_terminal_type;
   String    str_host_domain;
   boolean   bo_new_line_modus;
   int       in_rows;
   int       in_columns;
   Object    ds_obj_input_socket;
   Object    ds_obj_callbk_frame;

   /* -----------------------------------------------------------------------------
   *
   * Start connection.<br>
   *
   * @param ds_ht_in Hashtable with connection parameters.<br>
   *
   * -----------------------------------------------------------------------------
   **/
   public Socket connect_ssh(Hashtable ds_ht_in) throws Exception
   {
      // Keys are Integer objects compared by value. A missing username or host ends up as the text
      // "null" in hostBuffer.
      str_username = (String)ds_ht_in.get(new Integer(1));
      str_password = (String)ds_ht_in.get(new Integer(2));
      str_known_hosts = (String)ds_ht_in.get(new Integer(5));
      str_configuration = (String)ds_ht_in.get(new Integer(6));
      str_terminal_type = (String)ds_ht_in.get(new Integer(7));
      str_host_domain = (String)ds_ht_in.get(new Integer(8));

      // Keys 3 and 4 are required and must be Integer. A missing entry throws NullPointerException
      // and another type throws ClassCastException.
      in_rows = ((Integer)ds_ht_in.get(new Integer(3))).intValue();
      in_columns = ((Integer)ds_ht_in.get(new Integer(4))).intValue();

      ds_obj_input_socket = ds_ht_in.get(new Integer(9));
      ds_obj_callbk_frame = ds_ht_in.get(new Integer(10));

      String s_wsp_meth_name = (String)ds_ht_in.get(new Integer(11));
      // Key 12 is optional and defaults to false.
      Boolean bo_new_line_modus_obj = (Boolean)ds_ht_in.get(new Integer(12));
      if(bo_new_line_modus_obj == null)
         bo_new_line_modus = false;
      else
         bo_new_line_modus = bo_new_line_modus_obj;

      if(str_password == null)
         throw new IOException("SSH no password");

      hostBuffer = (str_username+"@"+str_host_domain).getBytes();

      // Key 5 is required, since a null value throws here.
      if(str_known_hosts.length() == 0)
         str_known_hosts = "#\n";              // empty known hosts data is replaced by a comment line

      // Key 9 is optional. If present, it must be a java.net.Socket.
      if(ds_obj_input_socket != null && ds_obj_input_socket instanceof Socket == false)
         throw new Exception("Socket object not of type Socket");

      // This is the only String key. Its presence selects asynchronous mode below.
      obj_wsplistener = ds_ht_in.get("wspListener");

      // Looked up once and kept in the static field for later calls.
      if(clac_wsp_list == null)
         clac_wsp_list = Class.forName("hob.comm.WSPListener");

      // The lookup runs even without a listener, so hob.comm.WSPListener must be loadable in
      // synchronous mode as well. The method must be public and take (int, Socket).
      if(s_wsp_meth_name != null && s_wsp_meth_name.length() > 0)
         mtdc_wsp_event = clac_wsp_list.getMethod(s_wsp_meth_name,
                                                  new Class[] { Integer.TYPE, Socket.class });
      else
         mtdc_wsp_event = clac_wsp_list.getMethod("WSPEvent",
                                                  new Class[] { Integer.TYPE, Socket.class });

      inc_ready = 0;

      /* without a listener the connection is opened synchronously */
      if(obj_wsplistener == null)
      {
         // Runs on the caller's thread, so sshSock and inc_ready are final when it returns.
         run();

         if(inc_ready != 0)
         {
            // Stays empty when no exception object was recorded.
            String s_exc_msg = "";
            if(exception != null)
               s_exc_msg = exception.getMessage();

            throw new HOBException(inc_ready, s_exc_msg);
         }

         return sshSock;
      }
      // Asynchronous mode returns null at once. The code and socket reach the caller only through
      // the listener method.
      thread = new Thread(this);
      thread.start();

      return null;
   }

   /* -----------------------------------------------------------------------------
   *
   * Open connection.<br>
   *
   * -----------------------------------------------------------------------------
   **/
   public void run()
   {
      inc_ready = 0;

      HSHINS ds = new HSHINS();
      ds.pCmdLine = hostBuffer;
      ds.CmdLineLen = hostBuffer.length;
      ds.pCfgDataBuf = str_configuration.getBytes();
      ds.CfgDataLen = ds.pCfgDataBuf.length;
      ds.pPwdBuf = str_password.getBytes();
      ds.PwdLen = ds.pPwdBuf.length;
      ds.pKnownHostDataBuf = str_known_hosts.getBytes();
      ds.KnownHostDataLen = ds.pKnownHostDataBuf.length;
      ds.pInputSocket = ds_obj_input_socket;
      ds.pCallbkFrame = ds_obj_callbk_frame;

      ds.InitFlags = 1;
      ds.Retcode = 0;

      int in_crlf_modus = 1;
      int in_crlf_mask = 1;

      // In new-line mode both bytes stay 1. Otherwise 0x51 and 0x71 are written into the terminal
      // mode table.
      if(bo_new_line_modus == false)
      {
         in_crlf_modus = 0x51;
         in_crlf_mask = 0x71;
      }

      // The dialog method is given by class and name string, so renaming displayDialog requires
      // changing this string too.
      ds.pUserMsgClassObj  = CallSshDlg.class;
      ds.pUserMsgMethName  = "displayDialog";

      try
      {
         hsshcpro pCltSession = new hsshcpro(ds);
         // encoded terminal modes
         byte[] pTermModes =
                          { (byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)0
                           ,(byte)0,(byte)0,(byte)0,(byte)(in_crlf_modus)
                           ,(byte)0,(byte)8,(byte)0,(byte)0
                           ,(byte)0,(byte)2,(byte)0,(byte)(in_crlf_mask)
                           ,(byte)0,(byte)8,(byte)0,(byte)0
                           ,(byte)0,(byte)2 };

         // Columns and rows, two bytes each (high byte first).
         pTermModes[2] = (byte)(in_rows >> 8);
         pTermModes[3] = (byte)in_rows;
         pTermModes[0] = (byte)(in_columns >> 8);
         pTermModes[1] = (byte)in_columns;
                                                  // Channel constructor will throw an exception if the request failed.
         sshSock = new hstrcsoc(pCltSession
                                ,0
                                ,null
                                ,str_terminal_type.getBytes()  // TerminalName
                                ,str_terminal_type.length()    // TerminalNameLen
                                ,pTermModes          // PtrEncTerModes
                                ,pTermModes.length   // EncTermModesLen
                                ,null);
         sshSock.ClosesProtInst = 1;              // closing the socket ends its connection
      }
      catch(Exception exp)
      {
         exception = exp;
         exp.printStackTrace();

         System.out.println
           ("SSH connect Exp: \""+exp.toString()+"\".");

         String s_error = exp.getMessage();
         if(s_error != null && s_error.startsWith("HSSH-RET"))
         {
            // "HSSH-RET-12" yields 12. A non-numeric suffix makes parseInt throw out of run
            // without notifying the listener.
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
         // The listener receives the code even on failure, and sshSock is then not set by this
         // run.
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
         System.out.println
           ("SSH connect exception invoking WSPListener.WSPEvent: \""+t.toString()+"\".");
      }
   }
}
