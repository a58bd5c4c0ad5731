package hob.ssh;

import hob.hclib.HSOC;
import hob.hclib.SADDRIN;
import hob.ssl.DhContext;
import hob.zlib.ZSTREAM;

import java.lang.reflect.Method;

public class HSSHCON
{

public int En;
public byte[] pSI; /* session identifier */
public int SL;  /* session identifier length */
public byte[] pCV;  /* client version string*/
public byte[] pSV;  /* server version string */

public int BF; /* server bug flags */

public int NMF;
public int CpL;
public int InF;
public int Ex;
public HSSHCCFC pCfS; /* config structure */
public Method pUC; /* classObject.methodName for Callback */
public Object pCbFrm;
/* X11 authority and external certificate items */
public byte[] pXF; /* Xauthority data */
public int Xl; /* Xauthority data length */
public HSXTCST pEC; /* extra context structure */
public byte[] pCD;
public int ECL;
public HSOC CSo;
public HFIFO pTS; /* transport socket send fifo */
public HFIFO pRS; /* transport socket read  fifo */
public HFIFO pTP; /* transport packet   fifo */
public HFIFO pRP; /* receive   packet   fifo */
public int RPG;
public int Ita;
public int I46;
public HSSCNKY pATP; /* active transport params */
public HSSCNKY pARP; /* active receive   params */
public HSSCNKY pNTP; /* next   transport params */
public HSSCNKY pNRP; /* next   receive   params */

public HFIFO TCF;  /* transport compression fifo */
public HFIFO RCF;  /* receive   compression fifo */
public ZSTREAM TCS;  /* compression stream */
public ZSTREAM RCS;  /* compression stream */

public int TS; /* transport seq number */
public int RS; /* receive   seq number */

public byte[][] TK= new byte[3][]; /* transport keys: IV, cipher key, MAC key */
public byte[][] RK= new byte[3][]; /* receive   keys: IV, cipher key, MAC key */

public int NKR; /* new keys ready: 1 send side, 2 receive side */

public int KE;
/* Key exchange items */
public int NK;
public int KC;
public int KS;
public int WB;
public DhContext pKG;
public HFIFO pTF; /* transport  fifo */
public HFIFO pRF; /* receive    fifo */
public byte[][] PPA= new byte[10][];
public byte[][] TPA= new byte[10][];
public byte[][] RPA= new byte[10][];
public byte[] pHFB;
public int HFO;
public int HFL;
public byte[] pHN;
public SADDRIN pHA;
public int HK;
public HSSHKY pHy; /* host keys  */
public int HKV; /* host key verification, 1 = verify */
public HSAUTCC pASt;
public HSSHKY[] pCH; /* client host keys */

public int   CHC;  /* allocated client host keys */
public byte[] pCP;
public int POf;
public int PL;

public Object pPSR;
public Object pPST;
public Object pPRS;
public Object pPTS;
public Object PRW;
public Object PTW;
public Object PSW;
public Object PXW;
public int REC;
public int TEC;
public int SEC;
public int XEC;
public Thread hPRT;
public Thread hPTT;
public int PEF;
public int PRF;
public int PTF;
public int PRS;
public int PRE;
public int PTS;
public int PTE;
public Object TCW;
public Object RCW;
public int TCC;
public int RCC;
public int PCF;
public int PDR;
public int PRM;
public int PRe;
public Object pDS;
public Object DSW;
public int DEC;
public int DEF;
public int DRe;

public int DM;
public int ARe;
public int DD;
public int DMI;
public int DS;

public Object pCO;
public Object SEW;
public Object SSW;
public Object SXW;
public int SVC;
public int SSC;
public int SXC;
public int SEF;
public Thread hST;
public int STF;
public Object pCCL;

public Object pCS;

/* Channel allocations
*/
public HCHAN[] pCA;
public int Us;
public int Ac;
/* Global request handling
*/
public HSSHFWD[] pPo;
public int PO;

public HSSHCON()
    {
    }

}
