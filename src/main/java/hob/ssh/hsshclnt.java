/*
 * Builds and runs an SSH client connection and its session channel on one shared connection
 * structure (HSSHCON). SSH_ClientInitAndConnectEX turns a raw command line into argv, parses
 * options and the [user@]host argument into a client config, reads config data, connects, loads
 * host and identity keys, exchanges IDs, starts the supervisor and packet threads, runs key
 * exchange and user authentication, and then sets up port forwardings. SSH_ClientEstablishSession
 * is called next on the connected structure: it opens a session channel and sends pty, X11, and
 * shell/exec/subsystem requests. SSH_ClientShutdown ends it, and FreeConnStruc releases
 * everything. Errors are negative codes; the connect routine reports them through pICB.Retcode
 * rather than its return value.
 */
package hob.ssh;

import hob.hclib.hstream;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.rn2;

public class hsshclnt
{
    /**
     * Releases every resource of a connection structure; a null argument returns at once. It is
     * the cleanup path for a fully connected structure and also for a partly built one from
     * AllocInitConnStruc or a failed connect. As a result it runs on structures where many fields
     * were never set. Open channels are closed first, while the connection's buffers and locks
     * still exist.
     */
    public static void
    FreeConnStruc(HSSHCON pCS)
    {
        if (pCS == null)    return;

        //... Close remaining open channels of connection
        hchannel.SSH_CloseAllChannels(pCS);

        //... Free connection structure elements
        pCS.pSI = null;
        pCS.pCV = null;
        pCS.pSV = null;
        pCS.pHN = null;
        pCS.pHA = null;
        pCS.pCD = null;
        pCS.pXF = null;

        hsshbuf.FreeFifo(pCS.pTS);
        hsshbuf.FreeFifo(pCS.pRS);
        hsshbuf.FreeFifo(pCS.pTP);
        hsshbuf.FreeFifo(pCS.pRP);
        hsshbuf.FreeFifo(pCS.TCF);
        hsshbuf.FreeFifo(pCS.RCF);

        hsshbuf.FreeFifo(pCS.pTF);
        hsshbuf.FreeFifo(pCS.pRF);

        hsshclib.CleanupComprZlib(pCS, 0);
        hsshclib.CleanupComprZlib(pCS, 1);

        hsshkex.SSH_FreeKeyArraysElements(pCS);
        hsshkey.FreeSSHKeyStruc(pCS.pHy);
        hsshccfg.FreeKeyStrucPtrArray(pCS.pCH, pCS.CHC);

        hsshcon2.SSH_FreePrefProposals(pCS);
        hsshkex.SSH_KexFreeProposalArray(pCS.TPA);
        hsshkex.SSH_KexFreeProposalArray(pCS.RPA);
        hsshclib.FreeSSHParamStruc(pCS.pATP);
        hsshclib.FreeSSHParamStruc(pCS.pARP);
        hsshclib.FreeSSHParamStruc(pCS.pNTP);
        hsshclib.FreeSSHParamStruc(pCS.pNRP);
        hchannel.SSH_FreePermittedOpens(pCS);
        hsshccfg.FreeClntConfigStruc(pCS.pCfS);
        hsshcon2.SSH_FreeAuthStruc(pCS.pASt);

        // PEF bits record which wait objects were set. Each bit is cleared together with its
        // field, so a second call finds nothing left to clear.
        if ((pCS.PEF & 4) != 0)   { pCS.PRW = null; pCS.PEF &= ~4; }
        if ((pCS.PEF & 8) != 0)   { pCS.PTW = null; pCS.PEF &= ~8; }
        if ((pCS.PEF & 1) != 0)   { pCS.PSW = null; pCS.PEF &= ~1; }
        pCS.PXW = null;

        pCS.hPRT = null;
        pCS.hPTT = null;

        // PCF works the same way for the compression wait objects: bit 2 guards TCW and bit 1
        // guards RCW.
        if ((pCS.PCF & 2) != 0)    { pCS.TCW = null; pCS.PCF &= ~2; }
        if ((pCS.PCF & 1) != 0)    { pCS.RCW = null; pCS.PCF &= ~1; }

        //... Free Remaining Locks
        pCS.DSW = null;
        pCS.SEW = null;
        pCS.SSW = null;
        pCS.SXW = null;

        pCS.hST = null;

        //... Free Certificate Library
        if (pCS.pEC != null)
        {
            hsextcrt.HSSH_FreeExtCertStruc(pCS.pEC);
            pCS.pEC = null;
        }
    }
////end-method:FreeConnStruc()

//////////////////////////////////////////////////////////////////
//
//              Allocate Initialize Connection Structure
//

    public static HSSHCON
    AllocInitConnStruc()
    {
        // Allocates a connection with two parameter structures and four 32768-byte FIFOs, plus the
        // monitor objects used by synchronized blocks. Any failed step frees what already exists
        // via FreeConnStruc and returns null, so callers only have to check for null.
        HSSHCON pCS;

        pCS = new HSSHCON();
        if (pCS==null)  return(null);

        pCS.En = 0;

        pCS.CSo = null;

        // Each allocation is checked on its own, so that a failure part-way through still frees
        // the earlier pieces.
        if ((pCS.pATP = hsshclib.AllocSSHParamStruc()) == null)    { FreeConnStruc(pCS); return(null); }
        if ((pCS.pARP = hsshclib.AllocSSHParamStruc()) == null)    { FreeConnStruc(pCS); return(null); }

        if ((pCS.pTS = hsshbuf.AllocFifoSized(32768)) == null) { FreeConnStruc(pCS); return(null); }
        if ((pCS.pRS = hsshbuf.AllocFifoSized(32768)) == null) { FreeConnStruc(pCS); return(null); }

        if ((pCS.pTP = hsshbuf.AllocFifoSized(32768)) == null) { FreeConnStruc(pCS); return(null); }
        if ((pCS.pRP = hsshbuf.AllocFifoSized(32768)) == null) { FreeConnStruc(pCS); return(null); }

        // These are plain monitor objects. In this class pPTS serialises building and sending
        // channel-request packets, and pDS guards the stream-mode fields and the stream start
        // handshake in Ssh_Session2_Open.
        pCS.pPSR = new Object();
        pCS.pPST = new Object();
        pCS.pPRS = new Object();
        pCS.pPTS = new Object();
        pCS.pDS = new Object();
        pCS.pCO = new Object();
        pCS.pCS = new Object();
        pCS.pCCL = new Object();

        if ( pCS.pPSR == null ||
             pCS.pPST == null ||
             pCS.pPRS == null ||
             pCS.pPTS == null ||
             pCS.pDS == null ||
             pCS.pCO == null ||
             pCS.pCS == null ||
             pCS.pCCL == null )
        { FreeConnStruc(pCS); return(null); }

        pCS.DSW = new Object();
        if (pCS.DSW==null)
        { FreeConnStruc(pCS); return(null); }

        return(pCS);
    }
////end-method:AllocInitConnStruc()

//////////////////////////////////////////////////////////////////
//
//              Alloc and Parse Command Line Config
//

    private static int
    AllocConfigParseCmdline(byte[][] argv, int argc,
                            byte[][] ppHost, byte[][] ppCFn, HSSHCCFC[] ppCfS)
    {
        // Parses argv (argv[0] is skipped, since the index starts at 1) into a new client config.
        // On success it hands back the config in ppCfS, the host in ppHost and the -F file name in
        // ppCFn. A failure found during or after option parsing frees the config and nulls all
        // three outputs. Returns -1 for null arguments, -2 when allocation fails, and -8000 when
        // no argument or host is given.
        int i, l;
        HFIFO pF = null;

        int     Retcode = 0;
        int     OptLen = 0;
        int     BufOffs = 0, ArgCnt = 0;

        int     idx, OptCh;
        byte[][] pBu = {null};
        int[]    pArgIx = new int[1];
        int[]    pCharIx = new int[1];
        int[]    pLe = new int[1];

        byte[] pCopy = null;
        byte[] OptsStr;
        byte[] pCFn = null;
        byte[] pSpace = {' '};

        // Outputs are nulled first so that any later error path can clear them without knowing how
        // far parsing got.
        if (argv==null || ppHost==null || ppCFn==null || ppCfS==null) return(-1);
        ppCFn[0] = null;   // NULL init return fields used on error cleanup
        ppHost[0] = null;

        HSSHCCFC pCfS = hsshccfg.AllocClntConfigStruc();
        if (pCfS==null) return(-2);
        ppCfS[0] = pCfS;

        // A lone program name is rejected. At this point ppCfS already refers to the allocated
        // config.
        if (argc <= 1) return(-8000);

        // A letter followed by ':' takes a value (b c i l m p D F I L R). The other letters are
        // plain flags. For example, "-p 2222" makes GetOptions return 'p' with the value's buffer
        // and offset in pBu and pLe.
        OptsStr = hstring.toByteArray("46b:c:gi:l:m:p:stxCD:F:I:L:NR:TXy");
        pArgIx[0] = 1;
        pCharIx[0] = 0;

        for (;;) {
            // Reset for every option so that flags without a value do not advance pCharIx.
            OptLen = 0;
            // GetOptions returns the option character, 0 at the end of the options, or a negative
            // error code, which becomes the result. pArgIx and pCharIx carry the scan position
            // between calls.
            OptCh = hsshmisc.GetOptions(argv, argc, OptsStr, pArgIx, pCharIx, pBu, pLe);
            if (OptCh <= 0) {
                if (OptCh < 0)  Retcode = OptCh;
                break;
            }

            switch ( (byte)OptCh ) 
            {
              // Numeric slot 7 is later copied into pCS.I46 just before connecting. -4 and -6 only
              // differ in the value stored there.
              case '4':   // Use IPv4 version of INET protocol
                hsshccfg.StoreCfgNumber( pCfS, 7, 2, 1);
                break;
              case '6':   // Use IPv6 version of INET protocol
                hsshccfg.StoreCfgNumber( pCfS, 7, 26, 1);
                break;

              case 'g':
                hsshccfg.StoreCfgFlag( pCfS, 4, 4, 1);
                break;

              // The 0x1000000 bit set here requires trailing command arguments (otherwise -8014
              // below). In session mode 0 it selects a subsystem request.
              case 's' :  // subsystem request
                hsshccfg.StoreCfgFlag( pCfS, 16777216, 16777216, 1);
                break;

              case 'C':
                hsshccfg.StoreCfgFlag( pCfS, 131072, 131072, 1);
                break;
              case 'p':
              {
                // Zero or negative ports fail with -8005. Unlike -D, no upper bound is checked
                // here.
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                int Po = hstring.readInt(pBu[0],pLe[0]);
                if (Po <= 0) { Retcode = -8005; break; }
                hsshccfg.StoreCfgNumber( pCfS, 0, Po, 1);
                break;
              }
              case 'D':   // SOCKS4 forwarding on a local port
              {
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                int Po = hstring.readInt(pBu[0],pLe[0]);
                // The port must fit in 16 bits: Po & ~0xFFFF is nonzero from 65536 up. So 1080
                // passes, while 70000 and 0 fail with -8009.
                if ((Po <= 0) || (Po & ~0xFFFF)!=0) { Retcode = -8009; break; }
                // Any nonzero result from adding the forward is reported as -8011, which hides the
                // callee's own code.
                if ((Retcode = hsshccfg.AllocAddFwdValue( pCfS, hstring.toByteArray("Socks4"), 0, 0, Po, 0, 1)) != 0) {
                    Retcode = -8011;
                }
                break;
              }
              case 'i':     // identity file, skipped when not accessible
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                // An identity file that fails the access check is skipped without error, and
                // parsing continues with the next option.
                if (hstream.checkAccess(pBu[0], pLe[0], 0) != 0) break;
                if ((Retcode = hsshccfg.AddIdentityFileElement( pCfS, pBu[0], pLe[0], 1)) != 0) {
                    Retcode = -8012;
                }
                break;
              case 'I':
                // The copy goes into string slot 18. A non-null slot 18 later makes
                // LoadClntPubKeysFromIdentFiles start the certificate library.
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                pCopy = hstring.duplicateBytes(pBu[0],pLe[0]);
                if (pCopy==null) { Retcode = -8004; break; }
                hsshccfg.StoreCfgString( pCfS, 18, pCopy, 1);
                break;

              case 'm':     // prefered MAC algorithms
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                // The MAC list is validated before anything is copied, so an invalid list (-8016)
                // stores nothing.
                if ( (hsshclib.CheckHMacAlgorList(pBu[0], pLe[0], OptLen)) != 0) { Retcode = -8016; break; }
                if ((pCopy = hstring.duplicateBytes(pBu[0],pLe[0])) == null) { Retcode = -2; break; }
                hsshccfg.StoreCfgString( pCfS, 7, pCopy, 1);
                break;

              case 'c':     // Prefered encryption ciphers (ordered)
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                if ( (hsshclib.CheckEncAlgorList(pBu[0], pLe[0], OptLen)) != 0) { Retcode = -8002; break; }
                if ((pCopy = hstring.duplicateBytes(pBu[0],pLe[0])) == null) { Retcode = -2; break; }
                hsshccfg.StoreCfgString( pCfS, 6, pCopy, 1);
                break;
              case 'b':
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                pCopy = hstring.duplicateBytes(pBu[0],pLe[0]);
                if (pCopy==null) { Retcode = -8006; break; }
                hsshccfg.StoreCfgString( pCfS, 17, pCopy, 1);
                break;
              case 'l':     // login name
                // Slot 8 is also written from the user part of user@host after option parsing, and
                // a login name there is required at connect time (-8056).
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                pCopy = hstring.duplicateBytes(pBu[0],pLe[0]);
                if (pCopy==null) { Retcode = -8003; break; }

                hsshccfg.StoreCfgString( pCfS, 8, pCopy, 1);
                break;

              case 'L':
              case 'R':
              {
                // -L and -R share one parser; FwdRemote tells ParseAddFwdValue which kind of
                // forward to add. Any parse error becomes -8010.
                int FwdRemote = 0;
                if ( (byte)OptCh == 'R' )
                    FwdRemote = 1;
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                if ( (Retcode = hsshccfg.ParseAddFwdValue( pCfS, pBu[0], pLe[0], OptLen, FwdRemote, 1)) != 0) {
                    Retcode = -8010;
                }
                break;
              }

              case 'F':        // config file
                OptLen = hstring.byteLength(pBu[0],pLe[0]);
                // -F may be given only once; a second -F fails with -8007. The file name is
                // returned through ppCFn.
                if (pCFn!=null) { Retcode = -8007; break; }
                else {
                    pCFn = hstring.duplicateBytes(pBu[0],pLe[0]);
                    if (pCFn==null) { Retcode = -8008; break; }
                    ppCFn[0] = pCFn;
                }
                break;

              case 'X':     // enable X11 forwarding
                // -X and -x write the same mask 2, with value 2 or 0. Bit 2 is tested in
                // SSH_ClientEstablishSession, together with string slot 19, before an X11 request
                // is sent.
                hsshccfg.StoreCfgFlag( pCfS, 2, 2, 1);
                break;

              case 'x':     // disable X11 forwarding
                hsshccfg.StoreCfgFlag( pCfS, 2, 0, 1);
                break;

              case 't': // request pty (given twice: force)
                // The first -t sets 0x200000. A second -t finds that bit and sets 0x400000
                // instead, so "-t -t" leaves both bits set.
                if ((pCfS.Cf & 0x200000) != 0) {
                    hsshccfg.StoreCfgFlag( pCfS, 4194304, 4194304, 1);
                    break;
                }
                hsshccfg.StoreCfgFlag( pCfS, 2097152, 2097152, 1);
                break;

              case 'T': // disable pty request
                // Bit 0x800000 makes the connect routine clear the pty bit 0x200000. It also
                // suppresses the pty for a mode-0 subsystem request.
                hsshccfg.StoreCfgFlag( pCfS, 8388608, 8388608, 1);
                break;

              case 'N':
                // -N sets its own bit and also the same 0x800000 bit as -T, so it drops the pty
                // request as well.
                hsshccfg.StoreCfgFlag( pCfS, 1048576, 1048576, 1);
                hsshccfg.StoreCfgFlag( pCfS, 8388608, 8388608, 1);
                break;

              case 'y':
                hsshccfg.StoreCfgFlag( pCfS, 262144, 262144, 1);
                break;

              default:
                // Any letter that passes GetOptions but has no case here fails with -8001.
                Retcode = -8001;
                break;
            }
            // The loop stops before advancing pCharIx, so the error code from the failing option
            // is what is returned.
            if (Retcode != 0)     break;

            // pCharIx advances by the length of the value just consumed.
            pCharIx[0] += OptLen;
        }

        // Option errors release the config at once. The host has not been read yet, so ppHost is
        // already null.
        if (Retcode != 0) 
        {
            hsshccfg.FreeClntConfigStruc(pCfS); ppCFn[0] = null; ppCfS[0] = null;
            return(Retcode);
        }

        // next argument is [user@]host
        idx = pArgIx[0];
        if (idx >= argc)
            Retcode = -8000;
        else if ((pBu[0] = argv[idx]) == null || pBu[0][0]=='-' || (pLe[0] = hstring.byteLength(pBu[0],0)) <= 0)
            Retcode = -8000;
        else 
        {
            pArgIx[0]++;
            // For "ab@srv" (length 6) the '@' is at 2: "ab" goes to slot 8, idx becomes 3, and the
            // host length is 6-3=3, giving "srv". A leading '@' fails with -8013.
            if ((idx = hstrhlp.indexOfByte(pBu[0],0, pLe[0], (byte)'@')) >= 0) 
            {
                if (idx == 0) Retcode = -8013;
                else 
                {
                    if ((pCopy = hstrhlp.copyBoundedString(pBu[0],0, idx)) == null)
                        Retcode = -2;
                    else {
                        hsshccfg.StoreCfgString( pCfS, 8, pCopy, 1);
                        idx++; pCopy = null;
                    }
                }
            }
            else    idx = 0;

            // OptLen is reused as the host length. A trailing '@', as in "ab@", leaves 0 bytes and
            // gives -8013.
            if (Retcode != 0) ;
            else if ((OptLen = pLe[0] - idx) <= 0)
                Retcode = -8013;
            else if ((pCopy = hstrhlp.copyBoundedString(pBu[0],idx, OptLen)) == null)
                Retcode = -2;
            else 
            {
                ppHost[0] = pCopy;  pCopy = null;
            }
        }

        if (Retcode != 0) 
        {
            hsshccfg.FreeClntConfigStruc(pCfS);
            ppCFn[0] = null; ppCfS[0] = null;
            return(Retcode);
        }

        // remaining arguments form the command line
        if ((pArgIx[0] >= argc)) 
        {
            if ( (pCfS.Cf & 0x1000000) != 0)
                Retcode = -8014;
        } else if ((pF = hsshbuf.AllocFifo()) == null)
            Retcode = -2;
        else 
        {
            i = pArgIx[0];
            // Trailing arguments are joined with single spaces, and empty ones are skipped. For
            // example, "ls", "", "-l" becomes "ls -l".
            for (ArgCnt = 0; i < argc; i++) 
            {
                l = hstring.byteLength((pBu[0] = argv[i]), 0);
                if (l <= 0)
                    continue;
                if (ArgCnt!=0)    
                {
                    if ((Retcode = hsshbuf.FifoAppendData(pF, pSpace, 0, 1)) != 0)
                        break;
                }
                if ((Retcode = hsshbuf.FifoAppendData(pF, pBu[0], 0, l)) != 0)
                    break;
                ArgCnt++;
            }

            // An append failure, or all-empty arguments (ArgCnt 0), both give -8015.
            if ( (Retcode != 0) || (ArgCnt==0))
                Retcode = -8015;
            else if ((BufOffs = hsshbuf.FifoGetBufAndLen(pF, pBu, pLe)) < 0)
                Retcode = BufOffs;
            else if ((pCopy = hstrhlp.copyBoundedString(pBu[0],BufOffs, pLe[0])) == null)
                Retcode = -2;
            else 
            {
                // The joined command is kept in slot 21, where session mode 0 reads it.
                hsshccfg.StoreCfgString( pCfS, 21, pCopy, 1);
            }
        }

        // The FIFO is only a staging buffer and is released on every path; pF is still null when
        // there were no trailing arguments.
        hsshbuf.FreeFifo(pF);

        if (Retcode != 0) 
        {
            hsshccfg.FreeClntConfigStruc(pCfS);
            ppHost[0] = null;
            ppCFn[0] = null;
            ppCfS[0] = null;
        }
        return(Retcode);
    }
////end-method:AllocConfigParseCmdline()

//////////////////////////////////////////////////////////////////
//
//              Read Host and User Key Files into PKI Parameter Structure
//

    private static int
    LoadClientsHostKeys(HSSHCON pCS)
    {
        // Loads client host keys only when config bit 0x400 is set. Slot 0 gets the DSA key from
        // "ssh_hdsa.key" (type 2) and slot 1 the RSA key from "ssh_hrsa.key" (type 1). A failed
        // load leaves its slot empty and is not an error. The only failure is -8030, when the key
        // array cannot be enlarged. The keys are freed by the connect routine after login.
        HSSHKY[] Hy = new HSSHKY[1];
        HSSHCCFC pCfS;
        int NoPrompt;

        if (pCS==null || (pCfS = pCS.pCfS)==null) return(-1);
        if ((pCfS.Cf & 0x400) == 0)
            {   // host key option is off
            return(0);
            }

        HSSHKY[] ppKI = hsshccfg.EnlargeKeyStrucPtrArray(pCS.pCH, pCS.CHC, 2);
        if (ppKI==null)
            {
            return(-8030);
            }
        pCS.CHC = 2;
        pCS.pCH = ppKI;

        //>>> Open DSA File and load Key
        NoPrompt = 0;
        // NoPrompt is 1 only when NMF is set.
        if (pCS.NMF!=0)
            NoPrompt = 1;
        // The passphrase comes from pCS.pCP/POf/PL, which the connect routine points at
        // pICB.pPwdBuf when one was given.
        if ((hsshkey.LoadPrivKeyEx(hstring.toByteArray("ssh_hdsa.key"), 0, pCS.pCP, pCS.POf, pCS.PL,
                                 2, NoPrompt, Hy, null, pCS.pUC)) == 0)
                ppKI[0] = Hy[0];

        //>>> Open RSA File and load Key
        if ((hsshkey.LoadPrivKeyEx(hstring.toByteArray("ssh_hrsa.key"), 0, pCS.pCP, pCS.POf, pCS.PL,
                                 1, NoPrompt, Hy, null, pCS.pUC)) == 0)
                ppKI[1] = Hy[0];

        // When neither key loaded, bit 0x400 is cleared, so later calls return at the first check.
        if (ppKI[0]==null && ppKI[1]==null)
            pCfS.Cf &= ~0x400;   // turn off future attempts

        return(0);
    }

    private static int
    LoadClntPubKeysFromIdentFiles(HSSHCON pCS)
    {
        // Fills the config's identity key array in two stages. First, if string slot 18 is set, it
        // starts the certificate library and puts its client keys in front of the identity
        // entries. Then it loads public keys from the identity file names after those front slots.
        // It returns 0 whenever pCS and its config exist, so errors from either stage do not stop
        // the connect.
        int Retcode = 0;
        byte[] pDefCD;
        byte[] pName;
        int i;
        int OFc = 0, NFC = 0, AIx = 0, LoadIx = 0;
        HSSHKY pK;
        byte[][] ppPuNa = null;
        int[] pNewAddC =  new int[1];
        HSSHKY[] ppNewK = null;
        HSSHKY[] ppPuK = null;
        HSSHKY[][] pppNewPKC = new HSSHKY[1][];
        HSSHKY[] ppLoadK = new HSSHKY[1];

        HSXTCST[] ppCC = new HSXTCST[1];
        HSSHCCFC pCfS;

        if (pCS==null || (pCfS = pCS.pCfS)==null) return(-1);

        //>>> First get public keys from extended cert config
        if (pCfS.CS[18] != null) 
        {
            // Initialize Cert Subsystem with default config data
            if (pCS.pCD==null) 
            {
                if ((pDefCD = new byte[6])==null)
                {
                    Retcode = -2;
                }
                else
                {
                    pDefCD[0] = 0;
                    pDefCD[1] = 0x10;
                    pDefCD[2] = 0;
                    pDefCD[3] = 2;
                    pDefCD[4] = 1;
                    pDefCD[5] = 2;
                    pCS.pCD    = pDefCD;
                    pCS.ECL    = 6;
                }
            }

            // On success pEC keeps the library handle. SSH_ClientLogin uses it and FreeConnStruc
            // releases it.
            if (Retcode == 0 &&
                (Retcode = hsextcrt.HSSH_InitExtCertLib( pCS.pCD, pCS.ECL, ppCC)) == 0)
                {
                pCS.pEC = ppCC[0];
    
                Retcode = hsextcrt.HSSH_GetClientExtCertKeys( pCS.pEC, 3, 1, pppNewPKC, pNewAddC);
    
                if (Retcode == 0 && ((NFC = pNewAddC[0]) > 0)) 
                {
                    ppNewK = pppNewPKC[0];
                    OFc = pCfS.FC;
                    AIx = OFc;
    
                    // The arrays grow to OFc+NFC and the existing entries move up by NFC. For
                    // OFc=2 and NFC=1, entries 0 and 1 move to 1 and 2, and slot 0 is cleared for
                    // the external key.
                    Retcode = hsshccfg.EnlargeIdentityArrays(pCfS, OFc + NFC);
                    if (Retcode == 0) 
                    {
                        AIx += NFC;
                        ppPuK = pCfS.PK;
                        ppPuNa = pCfS.PN;
    
                        // shift identity entries up...
                        for (i = OFc - 1; i >= 0; i--) 
                        {
                            ppPuNa[i + NFC] = ppPuNa[i];
                            ppPuK [i + NFC] = ppPuK[i];
                        }
                        for (i = 0; i < NFC; i++) 
                        {
                            ppPuNa[i] = null;
                            ppPuK [i] = null;
                        }
    
                        // ...and store the external keys in front
                        for (i = 0; i < NFC; i++) 
                        {
                            // Each external key gets a fixed display name chosen by keyType: 1
                            // gives the rsa label, anything else the dsa label.
                            pK = ppNewK[i];
                            if (pK.keyType==1)
                                pName = hstrhlp.JStrdup("external rsa key");
                            else    pName = hstrhlp.JStrdup("external dsa key");
    
                            // If a name copy fails, the loop stops. i then counts the external
                            // keys actually stored, and it becomes LoadIx.
                            if (pName==null) 
                            {
                                break;
                            }
                            ppPuNa[i] = pName;
                            ppPuK[i] = pK;
                            ppNewK[i] = null;
                        }
                        // Partial storage is not reported as an error. Clearing ppNewK tells the
                        // error block below that no keys are left to release.
                        Retcode = 0;
                        ppNewK = null;
                        LoadIx = i;
                    }
                }

            }

            // On a certificate-stage error, keys from this stage are released and entries are
            // shifted down by AIx. The error itself is not returned.
            if (Retcode != 0) 
            {
                if (ppNewK != null) 
                {
                    for (i = 0; i < NFC; i++) 
                    {
                        hsshkey.FreeSSHKeyStruc(ppNewK[i]);
                        hsshkey.FreeSSHKeyStruc(ppPuK[i]);
                        ppPuNa[i] = null;
                    }
                    ppNewK = null;
                }
                if (AIx != 0)
                {
                    for (i = 0; i < OFc - 1; i++) 
                    {
                        ppPuNa[i] = ppPuNa[i + AIx];
                        ppPuK[i] = ppPuK[i + AIx];
                    }
                }
            }

        }

        //>>> Load and store public keys from the identity files
        for (i = LoadIx, NFC = pCfS.FC; i < NFC; i++) 
        {
            if (hsshkey.LoadPublicKey( pCfS.PN[i], 0, ppLoadK) == 0)
                pCfS.PK[i] = ppLoadK[0];
        }

        return(0);
    }
////end-method:LoadClntPubKeysFromIdentFiles()

//////////////////////////////////////////////////////////////////
//
//              Execute Login on Server (after Key Exchange)
//

    private static int
    SSH_ClientLogin(HSSHCON pCS)
    {
        // Runs key exchange, then user authentication, and returns the first failure code. If
        // authentication fails and any identity key has both F bits 1 and 2 set, the certificate
        // ini file is purged once, and the loop stops at the first such key.
        HSSHCCFC pCfS;
        HSSHKY[] ppPuK;
        HSSHKY pK;
        int     Retcode, i, NFC;

        if ((Retcode = hsshcon2.SSH_ProcessV2KeyExchange(pCS)) != 0) 
            return(Retcode);

        if ((Retcode = hsshcon2.SSH_UserAuthV2Processor(pCS)) != 0 &&
            (pCfS = pCS.pCfS) != null) 
        {
            NFC = pCfS.FC;
            ppPuK = pCfS.PK;
            for (i = 0; i < NFC; i++) 
            {
                if ((pK = ppPuK[i]) != null &&
                    (pK.F & 1)!=0 &&
                    (pK.F & 2)!=0)
                    {
                    hsextcrt.HSSH_PurgeExtCertIniFile(pCS.pEC);
                    break;
                    }
            }
        }

        return(Retcode);
    }
////end-method:SSH_ClientLogin()

//////////////////////////////////////////////////////////////////
//
//              Read from File and Parse Client Config Data
//

    private static int
    ReadParseConfigData(byte[] CFn, byte[] Bu, int Offs, int Len, byte[] Host, int hl, HSSHCCFC pCfS)
    {
        // Parses client config for host Host (length hl) into pCfS. The source is the file CFn
        // when given, otherwise Bu[Offs..Offs+Len). A file name takes precedence, and any buffer
        // arguments are then ignored. A file that cannot be read gives -8053.
        int Retcode = 0;
        int[]    pBLen = new int[1];

        byte[][] ppBu = new byte[1][];
        HSSHCCFC[] ppCfS = new HSSHCCFC[1];

        if (pCfS==null || Host==null || (CFn==null && Bu==null))
            return(-1);

        if (CFn!=null) 
        {
            if (hsshmisc.SSHReadFile(CFn, 0, ppBu, pBLen) != 0) { Retcode = -8053; }
            else 
            {
                Bu = ppBu[0];
                Offs = 0;
                Len = pBLen[0];
            }
        }

        if (Retcode == 0) 
        {
            ppCfS[0] = pCfS;
            Retcode = hsshccfg.ParseClntConfig( Host, 0, hl, Bu, Offs, Len, null, ppCfS);
        }

        return(Retcode);
    }
////end-method:ReadParseConfigData()

//////////////////////////////////////////////////////////////////
//
//              Initialize Client Forwardings (after login of client on server)
//

    private static int
    SSH_ClientInitForwardings(HSSHCON pCS)
    {
        // Sets up all local forwards (LC entries of LF), then all remote forwards (RC entries of
        // RF). The first local failure stops with -8020, and no remote forward is attempted. The
        // first remote failure gives -8021. i counts down the entries while k indexes them from 0.
        int Retcode = 0;
        HSSHFWD pF;
        HSSHFWD[] ppF;
        HSSHCCFC pCfS;
        int     i, k;

        if (pCS==null || (pCfS = pCS.pCfS)==null) return(-1);

        k = 0;
        for (i = pCfS.LC, ppF = pCfS.LF; i > 0; i--,k++) {
            pF = ppF[k];
            Retcode = hchannel.SSH_ChannelSetupLclFwdListener( pCS, pF.FL, pF.FA, pF.FP);
            if (Retcode != 0)
                break;
        }
        if (Retcode != 0) 
        {
            Retcode = -8020;
            return(Retcode);
        }

        k = 0;
        for (i = pCfS.RC, ppF = pCfS.RF; i > 0; i--,k++) 
        {
            pF = ppF[k];
            Retcode = hchannel.SSH_RequestRemoteForwarding( pCS, pF.FL, pF.FA, pF.FP);
            if (Retcode != 0)
                break;
        }
        if (Retcode != 0) { Retcode = -8021; return(Retcode); }

        return(Retcode);
    }
////end-method:SSH_ClientInitForwardings()

//////////////////////////////////////////////////////////////////
//
//              Main Client Initialize and Connect Stage Routine
//

    public static int
    SSH_ClientInitAndConnectEX(HSHINS pICB)
    {
        // Drives the whole connect sequence for the control block pICB. The result goes into
        // pICB.Retcode and the connection into pICB.pConnStruc (null on failure). The return value
        // is 0, except -1 for a null pICB. Each stage runs only while Retcode is 0, so the first
        // failure skips the rest and falls through to the shared cleanup at the end.
        int     Retcode, rc, l = 0;
        int     ArgCount = 0;
        int[]    pArgCount = new int[1];
        int     fl = 0;
        byte[] CFn = null;
        byte[] Host = null;
        byte[] Bu;

        HSSHCCFC[] pp_sshccfc = new HSSHCCFC[1];
        byte[][] ppHost = new byte[1][];
        byte[][] ppCFn = new byte[1][];
        byte[][][] pargv = new byte[1][][];
        byte[][] ppArgv;

        boolean UsingDefPrint = false;
        HSSHCON pCS = null;

        if (pICB==null) return(-1);

        pICB.pConnStruc = null;
        Object MsgClassObj = pICB.pUserMsgClassObj;
        String MsgMethName = pICB.pUserMsgMethName;
        // Without a user callback, hsshcon2.MessageDefCallback is used, and UsingDefPrint
        // remembers that for the NMF decision below.
        if (MsgClassObj==null || MsgMethName==null) 
        {
            MsgClassObj = hsshcon2.class;
            MsgMethName = "MessageDefCallback";
            UsingDefPrint = true;
        }

        try 
        {
            // The callback is looked up by reflection as a public method taking (Object, Object).
            // It is looked up on the given Class, or on the class of the given object. A missing
            // method fails with -8066 before anything is allocated.
            if (MsgClassObj instanceof Class) 
                pICB.pUserMsgCb = ((Class)MsgClassObj).getMethod(MsgMethName, new Class[] {Object.class, Object.class});
            else pICB.pUserMsgCb = MsgClassObj.getClass().getMethod(MsgMethName, new Class[] {Object.class, Object.class});
        }
        catch (NoSuchMethodException Ex) 
        {
            pICB.Retcode = -8066;
            return(0);
        }

        //.... Seed Random Number Generator
        if ((rc = rn2.SecDrbgInit()) <= 0) 
        {
            System.out.print("WARNING: PRNG not preseeded");
            if (rc < 0)
                 System.out.println(", data fetch failed, Retcode: " + rc);
            else System.out.println(", no data available!");
        }

        //---------------------------------------------------------------
        //
        //              Parse Command Line and Config Files
        //
        if (pICB.pCmdLine == null) 
        {
            Retcode = -8050;
            pICB.Retcode = Retcode;
            return(0);
        }
        // The raw command line is split into argv first; any split error is reported as -8051.
        if ((Retcode = hsshmisc.ParseCmdLineArgs( pICB.pCmdLine, pICB.CmdLineLen,
                                                null, pargv, pArgCount)) != 0) 
        {
            Retcode = -8051;
            pICB.Retcode = Retcode;
            return(0);
        }
        ppArgv = pargv[0];
        ArgCount = pArgCount[0];

        Retcode = AllocConfigParseCmdline( ppArgv, ArgCount, ppHost, ppCFn, pp_sshccfc);

        // argv is freed right after parsing, whatever the result. The host and file name were
        // copied out by AllocConfigParseCmdline.
        hsshmisc.FreeCmdArgsArr( ppArgv, ArgCount);
        if (Retcode == 0) {
            Host = ppHost[0];
            CFn = ppCFn[0];

            // The host length l is kept, because every config parse below matches against the
            // command-line host with it.
            if ((l = hstring.byteLength(Host,0)) <= 0)
                Retcode = -8052;
            else if ((pCS = AllocInitConnStruc())==null )   // initialize connection data structure
                Retcode = -2;
            else {
                pCS.pCfS  = pp_sshccfc[0];
                pCS.pUC = pICB.pUserMsgCb;
                pCS.pCbFrm = pICB.pCallbkFrame;

                // Password
                if (pICB.pPwdBuf!=null) 
                {
                    // The password buffer is kept by reference, not copied. LoadClientsHostKeys
                    // uses it as the passphrase source.
                    pCS.pCP = pICB.pPwdBuf;
                    pCS.POf = 0;
                    pCS.PL  = pICB.PwdLen;
                }

                // Default message callback in use: set name mapping flag, no callback needed
                if (UsingDefPrint && ((pICB.InitFlags & 1)==0) ) 
                {
                    // NMF=1 is what later makes LoadClientsHostKeys load keys without prompting.
                    pCS.NMF = 1;
                    pCS.pUC = null;
                }
                pCS.pXF = null;
                pCS.Xl = 0;
                if (pICB.pXauthFileBuf!=null && pICB.XauthFileLen > 0) 
                {
                    // The Xauthority data is copied, so it does not depend on the caller's buffer.
                    // SSH_GenSendChanX11FwdReqMsg prefers it to reading a file.
                    if ((pCS.pXF = new byte[pICB.XauthFileLen]) == null) 
                    {
                        Retcode = -2;
                    }
                    else {
                        System.arraycopy(pICB.pXauthFileBuf, 0, pCS.pXF, 0, pICB.XauthFileLen);
                        pCS.Xl = pICB.XauthFileLen;
                    }
                }

                // When -T or -N set 0x800000, the pty bit 0x200000 is cleared in Cf and recorded
                // in Cm.
                if (Retcode == 0 && (pCS.pCfS.Cf & 0x800000) != 0) 
                {
                    pCS.pCfS.Cf &= ~0x200000;
                    pCS.pCfS.Cm |= 0x200000;
                }
            }
        }

        if (Retcode==0) {
            // Config comes from the -F file first, else from pICB's buffer, else from
            // "ssh_user.cfg" and then "ssh_conf.cfg". The last case requires at least one of the
            // two files to be readable, or it fails with -8054.
            if (CFn!=null) 
            {
                Retcode = ReadParseConfigData( CFn, null, 0, 0, Host, l, pCS.pCfS);
            }
            else if (pICB.pCfgDataBuf!=null && pICB.CfgDataLen > 0) 
            {
                Retcode = ReadParseConfigData( null, pICB.pCfgDataBuf, 0, pICB.CfgDataLen,
                                            Host, l, pCS.pCfS);
            }
            else {
                Retcode = 0;
                fl = 0;

                // Open User Config
                CFn = hstring.toByteArray("ssh_user.cfg");
                // An unreadable file is skipped. fl bit 1 or 2 records which file parsed, and a
                // parse error in the user file stops before the system file is read.
                if (hstream.checkAccess(CFn, 0, 4)==0) 
                {
                    Retcode = ReadParseConfigData( CFn, null, 0, 0, Host, l, pCS.pCfS);
                    if (Retcode == 0)
                        fl |= 1;
                }
                CFn = null;
                if (Retcode != 0) ;
                else 
                {
                    CFn = hstring.toByteArray("ssh_conf.cfg");
                    if (hstream.checkAccess(CFn, 0, 4)==0) 
                    {
                        Retcode = ReadParseConfigData( CFn, null, 0, 0, Host, l, pCS.pCfS);
                        if (Retcode == 0)
                            fl |= 2;
                    }
                    CFn = null;
                    if (Retcode != 0) { }
                    else if (fl==0)  Retcode = -8054;
                }
            }
        }

        if (Retcode != 0)     ;
        else {
            // Defaults are filled only after all config sources have been read. A missing login
            // name in slot 8 then fails with -8056.
            Retcode = hsshccfg.FillClntDefaultConfig(pCS.pCfS);
            if (Retcode != 0) 
            {
                Retcode = -8055;
            }

            else if (pCS.pCfS.CS[8]==null) 
            {
                Retcode = -8056;
            }

            //>>> Initialize building elements for the client request structure
            else 
            {
                hsshccfg.SetTermModeStrucDefaults(pCS.pCfS.TM);

                // Slot 9 defaults to a copy of the login name when the config left it unset.
                if (pCS.pCfS.CS[9] != null) ; // do nothing
                else if ((pCS.pCfS.CS[9] = hstring.duplicateBytes(pCS.pCfS.CS[8],0)) == null)
                    Retcode = -2;
                if (Retcode == 0) {
                    //.... Store Host in connection structure
                    if ((Bu = pCS.pCfS.CS[2])==null)
                        Bu = Host;
                    if ((pCS.pHN=hstring.duplicateBytes(Bu,0)) == null)
                        Retcode = -2;
             
                    //.... Try to open TCP/IP connection
                    else {
                        // I46 takes the numeric slot 7 value from -4/-6 or from config.
                        pCS.I46 = pCS.pCfS.CN[7];
                        Retcode = hsshcon2.SSH_ClientConnect(pCS, pICB.pInputSocket);
                        if (Retcode != 0) ;
                        
                        else {
                            // InF marks that the TCP connection exists before packet numbering is
                            // initialised.
                            pCS.InF = 1;
                            //>>> Init packet number and first key
                            if ((Retcode = hsshpkt.SSH_PacketInit(pCS)) != 0) ;
                        
                            //>>> Load Host Keys (when option is set)
                            else {
                                Retcode = LoadClientsHostKeys(pCS);
                                if (Retcode != 0) ;
                        
                                //>>> Load public keys of the identities
                                else {
                                    Retcode = LoadClntPubKeysFromIdentFiles(pCS);

                                    if (Retcode==0) {
                                        // Hook in the known hosts data buffer
                                        if (pICB.pKnownHostDataBuf!=null && pICB.KnownHostDataLen > 0) 
                                        {
                                            pCS.pHFB = pICB.pKnownHostDataBuf;
                                            pCS.HFO = 0;
                                            pCS.HFL = pICB.KnownHostDataLen;
                                        }

                                        //>>> Now just exchange IDs
                                        if ((Retcode = hsshcon2.SSH_ClntExchangeID(pCS)) != 0) ;

                                        //>>> Init Connection Supervisor Stuff
                                        else if ((Retcode = hchannel.SSH_InitSupervisorThread(pCS)) != 0) ;
                                        
                                        //>>> Create Packet Processing Threads
                                        else if ((Retcode = hsshpkt.SSH_CreatePacketThreads(pCS)) != 0)   ;
                        
                                        //>>> Key Exchange, User Authentication and Login Sequence
                                        else if ((Retcode = SSH_ClientLogin(pCS)) != 0) ;
                        
                                        //>>> Login Sequence Done, Free Host Keys and Establish Forwardings
                                        else {
                                            // Client host keys are only needed for login, so they
                                            // are released here and CHC is reset to 0.
                                            hsshccfg.FreeKeyStrucPtrArray(pCS.pCH, pCS.CHC);
                                            pCS.pCH = null;
                                            pCS.CHC = 0;

                                            // Stream mode 3 is entered once, here, so forwardings
                                            // work with no session channel (-N) as well.
                                            synchronized (pCS.pDS)
                                            {
                                                // Stream mode 3 and the DRe/DD reset are written
                                                // under pDS, the lock that Ssh_Session2_Open takes
                                                // when it starts streams.
                                                pCS.DM = 3;
                                                pCS.DRe = 0;
                                                pCS.DD  = 0;
                                            }
                                            Retcode = SSH_ClientInitForwardings(pCS);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Retcode==0) 
        {
            // On success the caller owns pCS and must end it with SSH_ClientShutdown.
            pICB.pConnStruc = pCS;
            pICB.Retcode = Retcode;
            return(0);
        }

        // The packet layer and supervisor thread are stopped before the structure is freed. With
        // pCS null, FreeConnStruc returns at once.
        if (pCS != null) 
        {
            hsshpkt.SSH_PktClose(pCS);
            hchannel.SSH_CancelSupervisorThread(pCS);
        }
        FreeConnStruc(pCS);
        pICB.pConnStruc = null;
        pICB.Retcode = Retcode;
        return(0);
    }
////end-method:SSH_ClientInitAndConnectEX()

//////////////////////////////////////////////////////////////////
//
//              SSH SHUTDOWN Channels & Packet & Threads
//

    public static int
    SSH_ClientShutdown(HSSHCON pCS)
    {
        // Shuts down in a fixed order: channels, packet layer, supervisor thread, then frees the
        // structure. Every step runs even after a failure, and the first nonzero code is returned.
        // If packet close returned -5 and supervisor cancel -7, the result is -5.
        int     rc =0, LastRc = 0;

        if (pCS==null) return(-1);

        //>>> Must close all channels explicitly
        if ((rc = hchannel.SSH_CloseAllChannels(pCS)) != 0)
            LastRc = rc;

        //>>> Must close packet and reception thread explicitly
        if ((rc = hsshpkt.SSH_PktClose(pCS)) != 0 && LastRc==0)
            LastRc = rc;
        if ((rc = hchannel.SSH_CancelSupervisorThread(pCS)) != 0 && LastRc==0)
            LastRc = rc;

        FreeConnStruc(pCS);
        return(LastRc);
    }
////end-method:SSH_ClientShutdown()

///////////////////////////////////////////////////////////////////////////////////
//
//          Set up Session & Qualified Request Channels
//

    private static int
    FormatTermModeFlagsInfo(HTRMOD pPMo, HFIFO pF, int Base, int Slot, int Bits)
    {
        // Encodes one group of terminal flags. For each of the low Bits bits that is set in mask
        // TM[Slot], it writes the opcode Base+i and a 32-bit 0 or 1 from TF[Slot]. With Base 30,
        // mask 0x5 and flags 0x4, it writes (30,0) and (32,1). Bits not in the mask are not sent.
        int Retcode = 0;
        int i, l;
        short SF, MF;
        int Bit;

        SF = pPMo.TF[Slot];
        MF = pPMo.TM[Slot];
        Bit = 1;
        for (i = 0; i < Bits; i++) 
        {
            if ((MF & Bit)!=0) 
            {
                l = (SF & Bit) != 0 ? 1 : 0;
                if ((Retcode = hsshbuf.FifoPutByte(pF, (byte)(Base + i))) != 0 ||
                    (Retcode = hsshbuf.FifoPutBit32(pF, l)) != 0)
                    {
                    return(Retcode);
                    }
            }
            Bit <<= 1;
        }
        return(0);
    }
////end-method:FormatTermModeFlagsInfo()

    private static int
    FormatTermModeInfo(HTRMOD pPMo, HFIFO pF)
    {
        // Builds the SSH encoded terminal-modes list, in which each entry is an opcode byte and a
        // 32-bit value and the list ends with a 0 byte. Only the first four control characters
        // TK[0..3] are sent, as opcodes 1 to 4. The flag groups follow with bases 30, 50, 70 and
        // 90, then the two speeds as opcodes 128 and 129.
        int Retcode = 0;
        byte[] CVb;
        int     i;

        if (pPMo==null || pF==null) return(-1);

        for (i = 0, CVb = pPMo.TK; i <= 3; i++) 
        {
            // A zero character means unset and is left out. The byte is masked to 0..255 so it is
            // not sign-extended.
            if (CVb[i] != 0) 
            {
                if ((Retcode = hsshbuf.FifoPutByte(pF, (byte)(i + 1))) != 0 ||
                    (Retcode = hsshbuf.FifoPutBit32(pF, CVb[i] & 0xFF)) != 0)
                    {
                    return(Retcode);
                    }
            }
        }

        if ((Retcode = FormatTermModeFlagsInfo( pPMo, pF, 30, 0, 12)) != 0 ||
            (Retcode = FormatTermModeFlagsInfo( pPMo, pF, 50, 1, 13)) != 0 ||
            (Retcode = FormatTermModeFlagsInfo( pPMo, pF, 70, 2, 6)) != 0 ||
            (Retcode = FormatTermModeFlagsInfo( pPMo, pF, 90, 3, 4)) != 0 )
            {
            return(Retcode);
            }

        // speed codes start at 128
        int[] pCVl = pPMo.TS;
        // Speed 0 means unset and is skipped; TS[0] becomes opcode 128 and TS[1] opcode 129.
        for (i = 0; i <= 1; i++) 
        {
            if (pCVl[i] != 0) 
            {
                if ((Retcode = hsshbuf.FifoPutByte(pF, (byte)(128 + i))) != 0 ||
                    (Retcode = hsshbuf.FifoPutBit32(pF, pCVl[i])) != 0)
                    {
                    return(Retcode);
                    }
            }
        }

        Retcode = hsshbuf.FifoPutByte(pF, (byte)0);
        return(Retcode);
    }
////end-method:FormatTermModeInfo()

    public static int
    SSH_GenSendChanPtyReqMsg(HSSHCON pCS, int LI, byte[] Term, HTRMOD pPMo, int WRF)
    {
        // Sends a "pty-req" on channel LI with want-reply flag WRF. The terminal modes are encoded
        // into a FIFO before any lock is taken. The channel is then looked up and locked, and the
        // request is built and sent under pPTS: terminal name, the four TW window values, then the
        // mode string. The channel is unlocked and the FIFO freed on every path after the lookup.
        // An unknown channel gives -1.
        HCHAN pCh;
        HFIFO pF = null;
        int Retcode = 0;
        byte[][] ppCVb = {null};
        int[]    pCVl = new int[1];

        if (pCS==null || pPMo==null) return(-1);

        if ((pF = hsshbuf.AllocFifo()) == null)
            return(-2);

        if ((Retcode = FormatTermModeInfo( pPMo, pF)) != 0)
            {
            hsshbuf.FreeFifo( pF);
            return(Retcode);
            }

        pCh = hchannel.SSHChannelLookupLock( pCS, LI);
        if (pCh==null) 
        {
            hsshbuf.FreeFifo( pF);
            return(-1);
        }

        //--//-- Start Use Channel Request Output Stream
        synchronized (pCS.pPTS)
        {
            if ((Retcode =
                    hchannel.SSHChannelRequestStart( pCS, pCh.LI,
                                      hstring.toByteArray("pty-req"),  WRF)) != 0) ;
            else if ((Retcode = hsshpkt.SSH_PktPutAsciizString( pCS, Term, 0)) != 0) ;

            else if ((Retcode = hsshpkt.SSH_PktPutBit32( pCS, pPMo.TW[0])) != 0) ;
            else if ((Retcode = hsshpkt.SSH_PktPutBit32( pCS, pPMo.TW[1])) != 0) ;
            else if ((Retcode = hsshpkt.SSH_PktPutBit32( pCS, pPMo.TW[2])) != 0) ;
            else if ((Retcode = hsshpkt.SSH_PktPutBit32( pCS, pPMo.TW[3])) != 0) ;

            else if ((Retcode = hsshbuf.FifoGetBufAndLen( pF, ppCVb, pCVl)) < 0) ;
            else if ((Retcode = hsshpkt.SSH_PktPutBinString( pCS, ppCVb[0], Retcode, pCVl[0])) != 0) ;

            else {
                Retcode = hsshpkt.SSH_PktSend( pCS);
            }
        }
        //--//-- End Use Channel Request Output Stream

        hchannel.SSHChannelUnlock( pCS, pCh); pCh = null;

        hsshbuf.FreeFifo( pF);
        return(Retcode);
    }
////end-method:SSH_GenSendChanPtyReqMsg()

    public static int
    SSH_GenSendChanX11FwdReqMsg(HSSHCON pCS, int LI)
    {
        // Sends an X11 forwarding request on channel LI. Xauthority data comes from pCS.pXF,
        // otherwise from the file named in config slot 0, or "xauth" when that slot is empty. The
        // display number comes from the X11 config, and the matching local-host entry supplies the
        // auth name and cookie. Without a usable entry, 16 random bytes are sent under
        // "MIT-MAGIC-COOKIE-1".
        int Retcode = 0;
        byte[] CFn;
        byte[] Bu;
        int     Len;
        HCHAN pCh;
        HSSHCCFC pCfS;

        int DNu;
        XauStru pX = null;
        int     DataLe = 0;
        byte[] NameBu = null, DataBu = null;
        byte[] HexDataBu = null;
        byte[] SpoofB = new byte[16];

        int[]    pBufLe = new int[1];
        byte[][] ppBu = new byte[1][];
        XauStru[] ppX = new XauStru[1];

        if (pCS==null || (pCfS = pCS.pCfS)==null) return(-1);

        Bu = pCS.pXF;
        Len = pCS.Xl;
        if (Bu==null || Len <= 0) 
        {   // Dereference Xauthority Data
            Bu = null;
            if ((CFn = pCfS.CS[0])==null)
                {CFn = hstring.toByteArray("xauth");
                }
            if (hsshmisc.SSHReadFile( CFn, 0, ppBu, pBufLe) == 0) 
            {
                Bu = ppBu[0];
                Len = pBufLe[0];
            }
        }

        if (Bu != null && Len > 0) 
        {
            // -1 is preset as the display number, so it stays -1 if the config lookup does not
            // fill it in.
            pBufLe[0] = -1;
            Retcode = hchannel.SSH_GetCfgX11DisplayInfo( pCS, null, pBufLe, null);
            DNu = pBufLe[0];
            if (Retcode == 0) {
                ppX[0] = null;
                Retcode =
                    hsshmisc.GetXauthFileEntryForLocalHost( Bu, 0, Len,
                                                                DNu, 0, ppX);
                pX = ppX[0];
            }
        }

        if (pX != null) 
        {
            NameBu = pX.pM;
            DataBu = pX.pD;
            DataLe = pX.D;
        }

        // only MIT cookie mode is supported
        if (NameBu == null || (DataBu == null) || DataLe <= 0) 
        {
            System.out.println("WARNING: No Xauth entry for X11, using pseudo data!");
            // If random generation fails, its code is returned and no request is sent.
            if ((Retcode = rn2.SecDrbgRandBytes( SpoofB, 0, 16)) != 0) 
            {
                hsshmisc.FreeXauthStruc(pX);
                return(Retcode);
            }
            NameBu = hstring.toByteArray("MIT-MAGIC-COOKIE-1");
            DataBu = SpoofB;
            DataLe = 16;
        }

        //>>> Now generate Session Request and we are done
        HexDataBu = new byte[2 * DataLe + 1];
        if (HexDataBu==null) 
        {
            hsshmisc.FreeXauthStruc(pX);
            return(-2);
        }
        hstrhlp.BinToAsciizHexStr( DataBu,0, DataLe, HexDataBu, 0, 2 * DataLe + 1);

        pCh = hchannel.SSHChannelLookupLock( pCS, LI);
        if (pCh==null) 
        {
            hsshmisc.FreeXauthStruc( pX);
            return(-1);
        }

        Retcode = hchannel.SSH_X11RequestFwdWithSpoofing( pCS, pCh.LI,
                                        NameBu, HexDataBu, 0);

        hchannel.SSHChannelUnlock( pCS, pCh); pCh = null;
        hsshmisc.FreeXauthStruc( pX);
        return(Retcode);
    }
////end-method:SSH_GenSendChanX11FwdReqMsg()

    private static int
    SSH_GenSendShellCmdSubsysReq(HSSHCON pCS, int LI, int CmdCode, byte[] pCmdParam)
    {
        // Sends the request that starts work on channel LI, built and sent under pPTS. CmdCode 1
        // is "shell" with no payload, 2 is "exec" and 3 is "subsystem", each carrying pCmdParam.
        // Only a subsystem asks for a reply. A null parameter gives -1; an empty one or an unknown
        // code gives -3.
        int Retcode = 0;
        int     pCmdParamLen = 0;
        byte[] pReqT = null;
        int WRF;

        if (pCS==null) return(-1);

        switch (CmdCode) 
        {
          case 1:     // shell request
            synchronized (pCS.pPTS)
            {
                if ((Retcode =
                            hchannel.SSHChannelRequestStart( pCS, LI,
                    hstring.toByteArray("shell"),  0)) == 0)
                    Retcode = hsshpkt.SSH_PktSend( pCS);
            }
            return(Retcode);

          case 2:     // command request
          case 3:     // subsystem request
            if (pCmdParam==null) return(-1);
            if ((pCmdParamLen = hstring.byteLength(pCmdParam, 0)) <= 0) return(-3);

            if (CmdCode == 2) 
                {pReqT = hstring.toByteArray("exec"); WRF = 0;}
            else    {pReqT = hstring.toByteArray("subsystem"); WRF = 1;}

            synchronized (pCS.pPTS)
            {
                if ((Retcode =
                            hchannel.SSHChannelRequestStart( pCS, LI,
                pReqT,  WRF)) != 0) ;

                else if ((Retcode = hsshpkt.SSH_PktPutAsciizString( pCS, pCmdParam, 0)) != 0) ;
                else    Retcode = hsshpkt.SSH_PktSend( pCS);
            }
            return(Retcode);

          default:    return(-3);
        }
    }
////end-method:SSH_GenSendShellCmdSubsysReq()

    private static int
    Ssh_Session2_Open(HSSHCON pCS, HCHAN[] ppOpenChan)
    {
        // Opens a session channel and waits until it is open. It allocates the channel and starts
        // its streams, then wakes the reception and supervisor waiters under pDS and sends the
        // open request. It polls the channel state, and on success marks the channel type bits
        // 0x70. On any failure after allocation the channel is unlinked and freed, and
        // ppOpenChan[0] is nulled. Returns -8040 when the supervisor has ended or allocation
        // fails.
        int Retcode = 0;
        HCHAN   pCh = null;
        int     LI = 0;
        int     CW;
        HSSHCCFC pCfS;

        int LWS = 0x20000, MPS = 0x8000;
        if ((pCS==null) || ppOpenChan==null || (pCfS = pCS.pCfS)==null) return(-1);
        if ((pCS.STF & 4) != 0) return(-8040);      // supervisor ended: the connection is gone

        //--//-- Allocate and Send Channel Open Command for Session Request
        if ((pCfS.Cf & 0x200000) != 0) 
        {
            // With a pty requested, the window and maximum packet sizes are halved, from 131072
            // and 32768 to 65536 and 16384.
            LWS >>= 1;
            MPS >>= 1;
        }

        if ((Retcode = hchannel.SSHChannelNew( pCS,
                                     hstring.toByteArray("session"),
                                     3,
                                     LWS, MPS,
                                     2,
                                     hstring.toByteArray("client-session"),
                                     null, null, ppOpenChan)) != 0)
            {
            return(-8040);
            }
        pCh = ppOpenChan[0];
        LI = pCh.LI;

        //--//-- Initialize channel streams
        if ((Retcode = hchanthr.SSHInitStreams( pCh)) != 0) 
        {
            hchannel.SSHUnlinkFreeChannelStruc( pCh);
            ppOpenChan[0] = null;
            return(Retcode);
        }

        //--//-- After Channel Streams are created close Initialization
        synchronized (pCS.pDS)
        {
            // REC and SVC are raised from 0 to 1 at most, and the waiters on PRW and SEW are
            // notified. The reception wake-up is skipped when PRF bit 8 is set.
            if ((pCS.PRF & 8)==0)
            synchronized (pCS.PRW) {
                if (pCS.REC==0)    pCS.REC++;
                pCS.PRW.notify();
            }
            synchronized (pCS.SEW) {
                if (pCS.SVC==0)    { pCS.SVC++; }
                pCS.SEW.notify();
            }
        }

        //--//-- Send Channel Open Request and Wait for Answer
        if ((Retcode = hchannel.SSHChannelSendOpen( pCS, ppOpenChan[0].LI)) != 0) 
        {
            hchannel.SSHUnlinkFreeChannelStruc( pCh);
            ppOpenChan[0] = null;
            return(Retcode);
        }

        // -8065 is preset, so both a failed lookup and a poll timeout return it.
        Retcode = -8065;
        if ((pCh = hchannel.SSHChannelLookupLock( pCS, LI))==null) 
        {
            ppOpenChan[0] = null;
            return(Retcode);
        }

        // poll until the channel is open, at most 20 times
        CW = 20;
        // The state is checked up to 20 times, 200 ms apart, so the open reply gets about 4
        // seconds. State 4 is taken as open.
        while (CW != 0) {
            if (pCh.CS == 4)
                {Retcode = 0;   break;}
            --CW;
            hsshmisc.SleepMillis( 200);
        }
        hchannel.SSHChannelUnlock( pCS, pCh);

        if (Retcode != 0)
            {
            //>>> Destroy Channel Connection and Return
            hchannel.SSHUnlinkFreeChannelStruc( pCh);
            ppOpenChan[0] = null;
            return(Retcode);
            }

        synchronized (pCh.pSO) {
            pCh.TT |= 0x70;
        }

        return(Retcode);
    }
////end-method:Ssh_Session2_Open()

    private static void
    SetTermFlagsFromDefStruc(HTRMOD pPMo, HTRMOD pDef, int Slot, int Bits)
    {
        // Merges default terminal flags into pPMo for one slot. A bit missing from pPMo's mask but
        // present in the default mask takes the default value and joins the mask. With mask 0x1,
        // default mask 0x3 and default flags 0x2, the result is mask 0x3 with flag 0x2 added. Bits
        // already in pPMo's mask keep their values.
        int     i;
        int DM, F, Bit;
        short BF, BM;

        F = pPMo.TF[Slot];
        DM = pPMo.TM[Slot];
        BF = pDef.TF[Slot];
        BM = pDef.TM[Slot];
        
        Bit = 1;
        for (i = 0; i < Bits; i++) 
        {
            if ((DM & Bit)==0 && (BM & Bit)!=0) 
            {
                DM |= Bit;
                F  |= (BF & Bit);
            }
            Bit <<= 1;
        }
        pPMo.TF[Slot] = (short)F;
        pPMo.TM[Slot] = (short)DM;
    }
////end-method:SetTermFlagsFromDefStruc()

    private static int
    GenLoadTermModeStruc(byte[] Bu, int Offs, int Len, HSSHCCFC pCfS, HTRMOD[] ppPMo)
    {
        // Allocates a terminal mode structure into ppPMo[0] and fills it from a packed big-endian
        // blob. The blob holds four 16-bit TW values, 18 TK bytes, four 16-bit TF, four 16-bit TM
        // and two 32-bit TS, 50 bytes in all. Then zero fields take the config defaults and flags
        // are merged. The caller must free the result; on -2 nothing was allocated.
        HTRMOD pPMo = null;
        int     i;
        HTRMOD pDef;
        byte[] CVb = null;
        short[] CVs = null;
        int     F;
        int[]    pCVl = null;

        if (pCfS==null || ppPMo==null) return(-1);

        pPMo = hsshccfg.AllocTermModeStruc();
        if (pPMo==null) return(-2);
        ppPMo[0] = pPMo;

        if (Bu!=null && Len > 0) 
        {
            for (i = 0, CVs = pPMo.TW; i < 4; i++) 
            {
                // A short blob stops this section and sets Len to 0, so all later sections read
                // nothing and keep their zero (default) values.
                if ((Len) < 2) { Len = 0; break; }
                // Two bytes read big-endian: 0x00 0x50 gives 80.
                F = (Bu[Offs] & 0xFF) << 8 | (Bu[Offs + 1] & 0xFF); Offs += 2;
                Len -= 2;
                CVs[i] = (short)F;
            }

            for (i = 0, CVb = pPMo.TK; i < 18; i++) 
            {
                if ((Len) < 1) { Len = 0; break; }
                CVb[i] = Bu[Offs++];
                Len--;
            }

            for (i = 0, CVs = pPMo.TF; i < 4; i++) 
            {
                if ((Len) < 2) { Len = 0; break; }
                F = (Bu[Offs] & 0xFF) << 8 | (Bu[Offs + 1] & 0xFF); Offs += 2;
                Len -= 2;
                CVs[i] = (short)F;
            }
            for (i = 0, CVs = pPMo.TM; i < 4; i++) 
            {
                if ((Len) < 2) { Len = 0; break; }
                F = (Bu[Offs] & 0xFF) << 8 | (Bu[Offs + 1] & 0xFF); Offs += 2;
                Len -= 2;
                CVs[i] = (short)F;
            }

            for (i = 0, pCVl = pPMo.TS; i < 2; i++) 
            {
                if (Len < 4) { i = 0; break; }
                // Four bytes read big-endian: 00 00 25 80 gives 9600.
                F = (Bu[Offs + 3] & 0xFF) | (Bu[Offs + 2] & 0xFF) << 8 | (Bu[Offs + 1] & 0xFF) << 16 | (Bu[Offs] & 0xFF) << 24;
                Offs += 4;
                Len -= 4;
                pCVl[i] = F;
            }
        }

        // take defaults out of config data and mix and match it into valid options
        pDef = pCfS.TM;

        // Terminal Window Params (0 is invalid, get defaults out of structure)
        for (i = 0, CVs = pPMo.TW; i < 4; i++) 
        {
            // Zero means not given, so the config default is used.
            if (CVs[i]==0) 
                {CVs[i] = pDef.TW[i]; }
        }

        // Terminal Characters
        for (i = 0, CVb = pPMo.TK; i < 18; i++) 
        {
            if (CVb[i]==0) 
                {CVb[i] = pDef.TK[i]; }
        }

        // Flags, merge default and config options
        SetTermFlagsFromDefStruc( pPMo, pDef, 0, 12);
        SetTermFlagsFromDefStruc( pPMo, pDef, 1, 13);
        SetTermFlagsFromDefStruc( pPMo, pDef, 2, 6);
        SetTermFlagsFromDefStruc( pPMo, pDef, 3, 4);

        // Speed Specs
        for (i = 0, pCVl = pPMo.TS; i < 2; i++) 
        {
            if (pCVl[i]==0) 
                {pCVl[i] = pDef.TS[i]; }
        }

        return(0);
    }
////end-method:GenLoadTermModeStruc()


    public static int
    SSH_ClientEstablishSession(HSSHCON pCS, byte[] TermPh, int TpL, byte[] TEnc,
                    int TEL, int SM, byte[] CmdLine, HCHAN[] ppSessCh)
    {
        // Opens a session channel on a connected pCS and starts a shell, command or subsystem
        // according to SM, optionally with a pty and X11 forwarding. On success ppSessCh[0] holds
        // the channel and interactive packet mode is on. On failure the channel, if one was
        // opened, is unlinked and freed and ppSessCh[0] is nulled. -8060 to -8062 report bad mode
        // arguments, and -8063 bad terminal mode data.
        int Retcode = 0;
        HCHAN   pWCh = null;
        int     LI = -1;
        byte[] TeBf = null, CmdBuf = null;
        HTRMOD pMo = null; // keep for term mode enc param
        HTRMOD[] ppMo = {null}; // keep for term mode enc param
        boolean WillPTY, WillExec, WillSubsys, FreeMo;
        HSSHCCFC pCfS;

        if (pCS==null || (pCfS = pCS.pCfS)==null || ppSessCh==null) return(-1);

        // WillExec: command request, WillSubsys: subsystem request, neither: shell request
        WillPTY = WillExec = WillSubsys = FreeMo = false;

//--//-- Depending on mode set flags and verify command line
        // SM 0 takes the command from config: without a command, shell; with a command and no -s,
        // exec; with -s, subsystem, with a pty unless 0x800000 is set. SM 1 is shell, 2 exec and 3
        // subsystem, the last two needing CmdLine.
        switch (SM) 
        {
        case 0:
            if ((CmdBuf = pCfS.CS[21]) == null)
            {
                WillPTY = (pCfS.Cf & 0x200000) != 0;
                break;
            }
            if ((pCfS.Cf & 0x1000000) == 0) 
            {
                WillPTY = (pCfS.Cf & 0x200000) != 0;
                WillExec = true;
                break;
            }
            if ((pCfS.Cf & 0x800000) == 0) 
                WillPTY = true;
            WillSubsys = true;
            break;

        case 1:
            WillPTY = (pCfS.Cf & 0x200000) != 0;
            break;

        case 2:
            WillExec = true;
            // Modes 2 and 3 take the command from CmdLine, which must be non-empty.
            if (CmdLine==null || hstring.byteLength(CmdLine,0) <= 0)
                return(-8060);
            CmdBuf = CmdLine;
            break;

        case 3:
            WillSubsys = true;
            if (CmdLine==null || hstring.byteLength(CmdLine,0) <= 0)
                return(-8061);
            CmdBuf = CmdLine;
            break;

        default:
            return(-8062);
        }

        if (WillPTY) 
        {
            // The terminal name is TermPh copied to TpL bytes, or config slot 20 when none is
            // given.
            if (TermPh != null && TpL > 0)
                {
                TeBf = hstrhlp.copyBoundedString(TermPh,0, TpL);
                if (TeBf==null) 
                {
                    return(-2);
                }
                }
            else    TeBf = pCfS.CS[20];
        }

        if (WillPTY) 
        {
            if (TEnc != null && TEL > 0) 
            {
                // Caller-supplied mode data is parsed into a structure of its own, which is freed
                // at the end. Otherwise the config's own TM structure is used, and it is not
                // freed.
                if (GenLoadTermModeStruc( TEnc, 0, TEL, pCfS, ppMo) != 0) return(-8063);
                FreeMo = true;
                pMo = ppMo[0];
            }
            else    {pMo = pCfS.TM;
            }
        }

//--//-- Establish Channel and Activate this Stream now
        Retcode = Ssh_Session2_Open( pCS, ppSessCh);
        if (Retcode != 0) ;
        else {
            pWCh = ppSessCh[0];
            LI = pWCh.LI;

//--//-- Establish PTY
            if (WillPTY) 
            {
                Retcode = SSH_GenSendChanPtyReqMsg( pCS, LI, TeBf, pMo, 0);
            }

//--//-- Establish X11 Forwarding
            if (Retcode != 0) ;
            else if ((pCfS.Cf & 2)==0 || pCfS.CS[19]==null)   ;
            else    Retcode = SSH_GenSendChanX11FwdReqMsg( pCS, LI);

//--//-- Execute Request
            if (Retcode != 0) ;
            else
            {
                // A subsystem takes priority over exec, which takes priority over a shell,
                // matching the flags set by the mode switch.
                if (WillSubsys)
                    Retcode = SSH_GenSendShellCmdSubsysReq( pCS, LI, 3, CmdBuf);
                else if (WillExec)
                    Retcode = SSH_GenSendShellCmdSubsysReq( pCS, LI, 2, CmdBuf);
                else
                    Retcode = SSH_GenSendShellCmdSubsysReq( pCS, LI, 1, null);

                if (Retcode == 0)
                    Retcode = hsshpkt.SSH_PktSetInteractive( pCS, 1);
            }
        }

        if (FreeMo)
            hsshccfg.FreeTermModeStruc(pMo);

        if (Retcode == 0)    return(0);

        // clean up stacked data and return
        pWCh = hchannel.SSHChannelLookup( pCS, LI);
        if (pWCh != null)
            hchannel.SSHUnlinkFreeChannelStruc( pWCh);
        ppSessCh[0] = null;
        return(Retcode);
    }
////end-method:SSH_ClientEstablishSession()
}
