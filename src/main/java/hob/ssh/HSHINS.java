package hob.ssh;

import java.lang.reflect.Method;

public class HSHINS
{

public byte[] pCmdLine;      /* returned command line     */
public int CmdLineLen;       /* returned command line len  */
public byte[] pCfgDataBuf;   /* returned config data      */
public int CfgDataLen;       /* returned config data len  */
public byte[] pPwdBuf;       /* returned data buffer      */
public int PwdLen;           /* returned data buffer len  */
public byte[] pKnownHostDataBuf;  /* returned hostkeys      */
public int KnownHostDataLen;      /* returned hostkeys length    */

public int InitFlags;

public int Retcode;

public HSSHCON pConnStruc;   /* connection structure address  */

public Object pUserMsgClassObj;    /* classObject for Callback */
public String pUserMsgMethName;    /* method for Callback */
public Method pUserMsgCb;    /* Callback address */

public byte[] pXauthFileBuf;    /* returned disk file names   */
public int XauthFileLen;        /* returned disk file names length */

public Object pInputSocket;

public Object pCallbkFrame;

public HSHINS()
    {
    }

}
