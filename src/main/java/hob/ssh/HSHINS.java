package hob.ssh;

import java.lang.reflect.Method;

public class HSHINS
{

public byte[] pCmdLine;      /* returned command line     */
public int CmdLineLen;       /* returned command line len  */
public byte[] pCfgDataBuf;   /* returned config data      */
public int CfgDataLen;       /* returned config data len  */
public byte[] pPwdBuf;       /* password                  */
public int PwdLen;           /* password length           */
public byte[] pKnownHostDataBuf;  /* returned hostkeys      */
public int KnownHostDataLen;      /* returned hostkeys length    */

public int InitFlags;

public int Retcode;

public HSSHCON pConnStruc;   /* connection structure address  */

public Object pUserMsgClassObj;    /* classObject for Callback */
public String pUserMsgMethName;    /* method for Callback */
public Method pUserMsgCb;    /* Callback address */

public byte[] pXauthFileBuf;    /* Xauthority file data       */
public int XauthFileLen;        /* Xauthority file data length */

public Object pInputSocket;

public Object pCallbkFrame;

public HSHINS()
    {
    }

}
