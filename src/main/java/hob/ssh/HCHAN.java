/*
 * Holds a channel's state as public fields with no logic: a back reference to its HSSHCON, output,
 * input and error streams, two Thread fields, server and client sockets, three HFIFO buffers and
 * many ints. Nothing here synchronizes access, so code sharing these fields across threads must
 * coordinate itself.
 */
package hob.ssh;

import hob.hclib.HSOC;
import hob.hclib.SADDRIN;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class HCHAN
{
/**
 * Owning connection; HSSHCON's pCA array holds HCHAN entries.
 */
public HSSHCON pCS;
public int CS;
public int LI;
public int RI;
public byte[] pCT;
public int IUF;
public int ISF;
public int IS;
public int OS;
public int CF;
public int FD;
public int delayed;
public Object pSO;
public Object pCSR;
public Object pCSW;
public Object pCSE;
public Object CRW;
public Object CWW;
public Object CEW;
public Object CSW;
public Object CXW;
public int REC;
public int WEC;
public int EEC;
public int SEC;
public int XEC;
public int CEF;
public Thread hRT;
public Thread hWT;
public int TT;
public int SF;
public int TS;
public int TE;
public int TC;
public int TRS;
public int TRE;
public int TWS;
public int TWE;
public int TES;
public int TEE;
public OutputStream rs; /* Channel OutputStream */
public InputStream ws;  /* Channel InputStream */
public InputStream es;  /* Channel ErrInputStream */
public int EU;
public Socket SS;
public int RTo;
public int WTo;
public int ETo;
public int IP;
public ServerSocket LS;
public HSOC FS;
public HSOC AS;
public SADDRIN pAA;
public HFIFO pIF;
public HFIFO pOF;
public HFIFO pEF;
public int RW;
public int RP;
public int LW;
public int LM;
public int LC;
public int LP;
public byte[] pHN;
public int HP;
public int CLP;
public byte[] pXA;
public byte[] pXS;
public int XS;
public byte[] pXF;
public int XF;
public byte[] RN;

public HCHAN()
    {
    }

}
