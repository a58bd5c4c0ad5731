package hob.ssh;

import hob.hclib.ADDRINF;
import hob.hclib.HCS;
import hob.hclib.HSOC;
import hob.hclib.SADDRIN;
import hob.hclib.hcsock;
import hob.hclib.hstream;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;

/**
 * Helpers of the SSH client: command line split and option parsing, file read, Xauthority lookup,
 * bug flags from the server version, socket names, the connect of a forwarded channel and Base64.
 * Strings are NUL-terminated byte arrays; results are int codes, 0 = OK.
 */
public class hsshmisc {

  // server software version patterns and the bug flags they set
  private static final String[] BugPatTab = {
    "OpenSSH_2.0*,OpenSSH_2.1*,OpenSSH_2.2*",
    "OpenSSH_2.3.*,OpenSSH_2.5.0*,OpenSSH_2.5.1*,OpenSSH_2.5.2*",
    "2.2.0*,2.3.0*" };
  private static final int[] BugFlagTab = { 0x20000, 0x4000, 0x1000 };

  /**
   * getopt over argv: returns the option letter, 0 at the first operand (argIx then indexes it),
   * -8001 for an unknown letter or a missing value. A value is returned as valBuf/valOff; the
   * caller advances charIx by the value's length.
   */
  public static int GetOptions(byte[][] argv, int argc, byte[] opts, int[] argIx, int[] charIx,
                               byte[][] valBuf, int[] valOff) {
    int i, c, k;
    byte[] a;

    if (argv == null || opts == null || argIx == null || charIx == null || valBuf == null || valOff == null)
      return -1;
    i = argIx[0];
    c = charIx[0];
    for (;;) {
      if (i >= argc || (a = argv[i]) == null) return 0;
      if (c == 0) {
        if (a[0] != '-' || a[1] == 0) return 0;                   // operand or lone "-"
        if (a[1] == '-' && a[2] == 0) { argIx[0] = i + 1; return 0; }   // "--"
        c = 1;
      }
      if (a[c] != 0) break;
      i++; c = 0;                                                 // element used up
      argIx[0] = i; charIx[0] = 0;
    }
    for (k = 0; opts[k] != 0 && (opts[k] == ':' || opts[k] != a[c]); k++);
    if (opts[k] == 0) return -8001;
    if (opts[k + 1] == ':') {
      if (a[c + 1] != 0) { valBuf[0] = a; valOff[0] = c + 1; charIx[0] = c + 1; }
      else if (i + 1 < argc && argv[i + 1] != null) {
        valBuf[0] = argv[i + 1]; valOff[0] = 0; argIx[0] = i + 1; charIx[0] = 0;
      }
      else return -8001;
    }
    else charIx[0] = c + 1;
    return a[c];
  }

  /**
   * Splits cmd (up to cmdLen bytes or a NUL) at blanks, tabs, CR and LF; "..." and '...' quote.
   * argv[0] is progName, or "ssh" when null. Returns 0, -1 for null arguments, -2 for an open quote.
   */
  public static int ParseCmdLineArgs(byte[] cmd, int cmdLen, byte[] progName,
                                     byte[][][] argvOut, int[] argcOut) {
    java.util.Vector v = new java.util.Vector();
    int i = 0, n, q;
    byte b;

    if (cmd == null || argvOut == null || argcOut == null) return -1;
    if (cmdLen > cmd.length) cmdLen = cmd.length;
    byte[] t = new byte[cmdLen + 1];
    v.addElement(progName != null ? hstring.duplicateBytes(progName, 0) : hstring.toByteArray("ssh"));
    for (;;) {
      while (i < cmdLen && ((b = cmd[i]) == ' ' || b == '\t' || b == '\r' || b == '\n')) i++;
      if (i >= cmdLen || cmd[i] == 0) break;
      n = 0;
      while (i < cmdLen && (b = cmd[i]) != 0 && b != ' ' && b != '\t' && b != '\r' && b != '\n') {
        if (b == '"' || b == '\'') {
          for (q = i + 1; q < cmdLen && cmd[q] != 0 && cmd[q] != b; q++) t[n++] = cmd[q];
          if (q >= cmdLen || cmd[q] != b) return -2;
          i = q + 1;
        }
        else { t[n++] = b; i++; }
      }
      v.addElement(hstrhlp.copyBoundedString(t, 0, n));
    }
    hstring.fillBytes(t, 0, 0, t.length);
    argcOut[0] = v.size();
    argvOut[0] = new byte[v.size()][];
    v.copyInto(argvOut[0]);
    return 0;
  }

  /** Wipes and drops the first argc elements; null is accepted. */
  public static void FreeCmdArgsArr(byte[][] argv, int argc) {
    if (argv == null) return;
    for (int i = 0; i < argc && i < argv.length; i++) {
      if (argv[i] != null) hstring.fillBytes(argv[i], 0, 0, argv[i].length);
      argv[i] = null;
    }
  }

  /**
   * Reads the whole file into dataOut[0] (one byte more, a trailing NUL) and its length into
   * lenOut[0]. An empty file gives 0 with length 0.
   */
  public static int SSHReadFile(byte[] name, int nameOff, byte[][] dataOut, int[] lenOut) {
    HCS f;
    int n, rc = 0;
    byte[] b = null;

    if (name == null || dataOut == null || lenOut == null) return -1;
    if ((f = hstream.openFile(name, nameOff, new byte[] {'r', 0}, 0)) == null) return -2;
    if ((n = GetOpenFileSize(f)) < 0) rc = -3;
    else {
      b = new byte[n + 1];
      if (n > 0 && hstream.readBlocks(b, 0, 1, n, f) != n) rc = -4;
    }
    hstream.closeFile(f);
    if (rc != 0) return rc;
    dataOut[0] = b;
    lenOut[0] = n;
    return 0;
  }

  /** Size of an open file, -1 on error. */
  public static int GetOpenFileSize(HCS f) {
    try {
      if (f != null && f.R != null) return (int) f.R.length();
      if (f != null && f.h != null) return (int) f.h.length();
    } catch (java.io.IOException e) { }
    return -1;
  }

  /**
   * Looks in binary Xauthority data for the first entry of the local host (family 256 with the
   * local host name, 65535 wild, or a loopback address) with display number displayNo, preferring
   * MIT-MAGIC-COOKIE-1. Returns 0 with out[0] filled, else 1 with out[0] = null.
   */
  public static int GetXauthFileEntryForLocalHost(byte[] buf, int off, int len, int displayNo,
                                                  int flags, XauStru[] out) {
    int p, e, i, r, fam, found = -1;
    int[] fo = new int[4], fl = new int[4];
    byte[] hn = new byte[1025];
    byte[] dn = new byte[12];

    if (out == null) return -1;
    out[0] = null;
    if (buf == null) return -1;
    if (hcsock.getLocalHostName(hn, 0, hn.length) != 0) hn[0] = 0;
    byte[] sn;                                    // the system's own name, as xauth stores it
    try { sn = hstring.toByteArray(java.net.InetAddress.getLocalHost().getHostName()); }
    catch (java.io.IOException x) { sn = new byte[1]; }
    int dl = hstrhlp.formatInt(displayNo, 0, dn, 0, dn.length);
    e = off + len;
    for (p = off; p + 2 <= e; ) {
      r = p;
      fam = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
      p += 2;
      for (i = 0; i < 4; i++) {                   // address, number, name, data
        if (p + 2 > e) return 1;
        fl[i] = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
        fo[i] = p + 2;
        if ((p = fo[i] + fl[i]) > e) return 1;
      }
      if (!(fam == 65535
            || (fam == 256 && (XauNameEq(buf, fo[0], fl[0], hn) != 0 || XauNameEq(buf, fo[0], fl[0], sn) != 0))
            || (fam == 0 && fl[0] == 4 && buf[fo[0]] == 127))
          || fl[1] != dl || hstring.compareBytes(buf, fo[1], dn, 0, dl) != 0)
        continue;
      if (fl[2] == 18 && hstrhlp.compareBytesToString(buf, fo[2], 18, "MIT-MAGIC-COOKIE-1", 0) == 0) {
        found = r;
        break;
      }
      if (found < 0) found = r;
    }
    if (found < 0) return 1;
    p = found + 2;
    for (i = 0; i < 4; i++) {
      fl[i] = ((buf[p] & 0xff) << 8) | (buf[p + 1] & 0xff);
      fo[i] = p + 2;
      p = fo[i] + fl[i];
    }
    XauStru x = new XauStru();
    x.F = ((buf[found] & 0xff) << 8) | (buf[found + 1] & 0xff);
    x.H = found;
    x.A = fl[0]; x.pA = java.util.Arrays.copyOfRange(buf, fo[0], fo[0] + fl[0]);
    x.N = fl[1]; x.pN = java.util.Arrays.copyOfRange(buf, fo[1], fo[1] + fl[1]);
    x.M = fl[2]; x.pM = java.util.Arrays.copyOfRange(buf, fo[2], fo[2] + fl[2] + 1);
    x.pM[fl[2]] = 0;
    x.D = fl[3]; x.pD = java.util.Arrays.copyOfRange(buf, fo[3], fo[3] + fl[3]);
    out[0] = x;
    return 0;
  }

  // address equals the host name or its first label, ASCII case ignored
  private static int XauNameEq(byte[] a, int ao, int al, byte[] hn) {
    int n = hstring.byteLength(hn, 0), d = hstrhlp.indexOfByte(hn, 0, n, (byte) '.');
    if (al > 0 && (al == n || al == d) && hstrhlp.compareBytesIgnoreCase(a, ao, al, hn, 0, al) == 0) return 1;
    return 0;
  }

  /** Wipes the cookie and drops the references; null is accepted. */
  public static void FreeXauthStruc(XauStru x) {
    if (x == null) return;
    if (x.pD != null) hstring.fillBytes(x.pD, 0, 0, x.pD.length);
    x.pD = null; x.pA = null; x.pN = null; x.pM = null;
    x.D = 0;
  }

  public static void SleepMillis(int ms) {
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }

  /** flagsOut[0] = the bug flags of every BugPatTab entry the server's software version matches. */
  public static int GetBugFlags(byte[] swVersion, int off, int len, int[] flagsOut) {
    if (flagsOut == null) return -1;
    flagsOut[0] = 0;
    for (int i = 0; i < BugPatTab.length; i++) {
      byte[] pat = hstring.toByteArray(BugPatTab[i]);
      if (hstrhlp.listWildcardMatch(swVersion, off, len, pat, 0, pat.length - 1, 0) == 1)
        flagsOut[0] |= BugFlagTab[i];
    }
    return 0;
  }

  /**
   * out[0] = a new comma list of the items of list that do not start with "aes" or "rijndael".
   * Returns 0, -1 for null arguments, -3 if no item is left.
   */
  public static int SSH_RemoveAESProposalsFromList(byte[] list, byte[][] out) {
    int o = 0, l, n, r;
    int[] ip = new int[1], il = new int[1];

    if (list == null || out == null) return -1;
    l = hstring.byteLength(list, 0);
    byte[] b = new byte[l + 1];
    for (int p = 0; p < l && (r = hstrhlp.parseListItem(list, p, l - p, ip, il)) > 0; p += r) {
      if ((n = il[0]) <= 0
          || hstrhlp.compareBytesToString(list, p + ip[0], Math.min(n, 3), "aes", 1) == 0
          || hstrhlp.compareBytesToString(list, p + ip[0], Math.min(n, 8), "rijndael", 1) == 0)
        continue;
      if (o > 0) b[o++] = ',';
      System.arraycopy(list, p + ip[0], b, o, n);
      o += n;
    }
    if (o == 0) return -3;
    b[o] = 0;
    out[0] = b;
    return 0;
  }

  /** out[0] = the fully qualified local host name without a trailing dot. */
  public static int GetLclNameString(HSOC s, byte[][] out) {
    SADDRIN sa = new SADDRIN();
    byte[] n = new byte[1025];
    int l;

    if (out == null) return -1;
    if ((hcsock.getSockName(s, sa) != 0 || hcsock.getNameInfo(sa, n, 0, n.length, null, 0, 0, 4) != 0)
        && hcsock.getLocalHostName(n, 0, n.length) != 0)
      return -2;
    if ((l = hstring.byteLength(n, 0)) > 0 && n[l - 1] == '.') l--;
    if (l <= 0) return -2;
    out[0] = hstrhlp.copyBoundedString(n, 0, l);
    return 0;
  }

  /** Number of significant bits. */
  public static int GetLnumBits(BigNumBuffer n) {
    if (n == null || n.used <= 0) return 0;
    return 32 * n.used - Integer.numberOfLeadingZeros(n.words[n.used - 1]);
  }

  /**
   * Protocol value, a comma list of 1 and 2: flagsOut[0] bit 1 = SSH-1, bit 2 = SSH-1 listed
   * before 2, bit 4 = SSH-2. Returns 0, or -1 for another item.
   */
  public static int ProcessProtoCfg(byte[] v, int off, int len, int[] flagsOut) {
    int r, f = 0;
    int[] ip = new int[1], il = new int[1];

    if (v == null || flagsOut == null) return -1;
    len = hstrhlp.boundedStrlen(v, off, len);
    for (; len > 0 && (r = hstrhlp.parseListItem(v, off, len, ip, il)) > 0; off += r, len -= r) {
      if (il[0] <= 0) continue;
      if (il[0] == 1 && v[off + ip[0]] == '1') f |= ((f & 4) == 0) ? 3 : 1;
      else if (il[0] == 1 && v[off + ip[0]] == '2') f |= 4;
      else return -1;
    }
    flagsOut[0] = f;
    return 0;
  }

  public static int GetPeerPortNum(HSOC s, int[] portOut) {
    SADDRIN sa = new SADDRIN();

    if (portOut == null || hcsock.getPeerName(s, sa) != 0) return -1;
    portOut[0] = sa.Po;
    return 0;
  }

  /** out[0] = the peer's numeric IP address. */
  public static int GetRemoteIpAdrStr(HSOC s, byte[][] out) {
    SADDRIN sa = new SADDRIN();
    byte[] n = new byte[64];

    if (out == null || hcsock.getPeerName(s, sa) != 0
        || hcsock.getNameInfo(sa, n, 0, n.length, null, 0, 0, 2) != 0)
      return -1;
    out[0] = hstrhlp.copyBoundedString(n, 0, n.length);
    return 0;
  }

  /**
   * Connects to host:port (address family af, 0 = the connection's) and stores the socket in
   * ch.FS. Returns 0, 1 host not resolved, 2 connect failed, 3 setup failed, -1 bad arguments.
   * tmo and bind are not used.
   */
  public static int SSH_Connect(HSSHCON cs, int af, int tmo, byte[] host, int port, Object bind,
                                HCHAN ch) {
    byte[] po = new byte[16];
    ADDRINF hints, ra, rp;
    ADDRINF[] pRes = new ADDRINF[1];
    HSOC[] pS = new HSOC[1];
    int ok = 0;

    if (cs == null || host == null || ch == null) return -1;
    hstrhlp.formatInt(port, 0, po, 0, po.length);
    if ((hints = hcsock.newAddrInfo(1)) == null) return 3;
    hints.AF = (af != 0) ? af : cs.I46;
    hints.So = 1;
    int ret = hcsock.getAddrInfo(host, 0, po, 0, hints, pRes);
    hcsock.freeAddrInfo(hints);
    if (ret != 0) return 1;
    rp = pRes[0];
    for (ra = rp; ra != null && ok == 0; ra = ra.pN)
      if ((ra.AF == 2 || ra.AF == 26) && hcsock.connectSocket(ra.pS, null, pS) == 0) ok = 1;
    hcsock.freeAddrInfo(rp);
    if (ok == 0) return 2;
    ch.FS = pS[0];
    return 0;
  }

  private static int IsB64(byte b) {
    if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/') return 1;
    return 0;
  }

  /**
   * Base64 text (up to the first non-Base64 byte) to binary at dst[dof]; may work in place.
   * lenInOut[0]: in = room in dst, out = bytes written. Returns 0, -2 bad text, -3 no room.
   */
  public static int ConvStoreB64ToHex(byte[] src, int so, int sl, byte[] dst, int dof, int[] lenInOut) {
    int n = 0;
    byte[] t;

    if (src == null || dst == null || lenInOut == null) return -1;
    while (n < sl && IsB64(src[so + n]) != 0) n++;
    try { t = java.util.Base64.getDecoder().decode(java.util.Arrays.copyOfRange(src, so, so + n)); }
    catch (IllegalArgumentException e) { return -2; }
    if (t.length > lenInOut[0]) return -3;
    System.arraycopy(t, 0, dst, dof, t.length);
    lenInOut[0] = t.length;
    return 0;
  }

  /**
   * Binary to Base64 at dst[dof]; mode 1 writes lines of 64 characters, each ended by CR LF, any
   * other mode one run. roomInOut[0]: in = room in dst, out = room left. Returns 0, -3 no room.
   */
  public static int ConvStoreHexToB64(byte[] src, int so, int sl, int mode, byte[] dst, int dof,
                                      int[] roomInOut) {
    int i, k, o = dof;

    if (src == null || dst == null || roomInOut == null || sl < 0) return -1;
    byte[] t = java.util.Base64.getEncoder().encode(java.util.Arrays.copyOfRange(src, so, so + sl));
    int need = t.length + ((mode == 1) ? 2 * ((t.length + 63) / 64) : 0);
    if (need > roomInOut[0]) return -3;
    for (i = 0; i < t.length; i += k) {
      k = (mode == 1) ? Math.min(64, t.length - i) : t.length;
      System.arraycopy(t, i, dst, o, k);
      o += k;
      if (mode == 1) { dst[o++] = 13; dst[o++] = 10; }
    }
    roomInOut[0] -= need;
    return 0;
  }
}
