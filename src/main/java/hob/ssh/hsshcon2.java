/*
 * Drives the client side of an SSH connection. It opens the TCP socket, with retries and an
 * optional local bind address, exchanges identification lines and checks the server host key
 * against an in-memory buffer and known-hosts files. It then builds algorithm proposals and hands
 * key exchange to other threads, and finally runs user authentication method by method. All state
 * lives in the HSSHCON passed to every public method: SSH_ClientConnect sets CSo and pHA, which
 * SSH_ClntExchangeID and the host key check read. Work is handed to other threads through the pDS,
 * PRW, SEW and DSW locks and the REC, SVC and DEC counters. User dialogs travel as HMCL structures
 * through the reflective callback pUC, with MessageDefCallback as a console implementation.
 */
package hob.ssh;

import hob.hclib.ADDRINF;
import hob.hclib.HSOC;
import hob.hclib.SADDRIN;
import hob.hclib.hcsock;
import hob.hclib.hfmtio;
import hob.hclib.hinpline;
import hob.hclib.hstream;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

/**
 * Holds only static members; every piece of per-connection state is kept in the HSSHCON, HSSHCCFC
 * and HSAUTCC objects passed in, so the methods can serve several connections at once as long as
 * each connection's objects are used by one caller at a time where no lock is taken.
 */
public class hsshcon2
{
    /******************************************************************************/
    private static String  DefKeyExchangeMethodList = "diffie-hellman-group1-sha1";
    /**
     * Default proposal lists, used by SSH_GenPrefProposals when the matching configuration string
     * is null; the cipher and MAC lists fill both direction slots, and the compression list is
     * used only when configuration flag 0x20000 is set, otherwise both compression slots get
     * "none".
     */
    private static String  DefHostKeyAlgorsList     = "ssh-rsa,ssh-dss";
    private static String  DefCipherAlgorsList      = "aes256-cbc,aes192-cbc,aes128-cbc,3des-cbc,arcfour";
    private static String  DefHMacAlgorsList        = "hmac-sha1,hmac-md5,hmac-sha1-96,hmac-md5-96";
    private static String  DefComprAlgorsList       = "zlib,none";
    /******************************************************************************/
    private static String  pAuthNameNone = "none";
    /**
     * Method names sent on the wire as the method field of each authentication request, and
     * matched against the server's list of allowed methods.
     */
    private static String  pAuthNamePasswd = "password";
    private static String  pAuthNameKbdInteract = "keyboard-interactive";
    private static String  pAuthNamePubKey     = "publickey";
    private static String  pAuthNameHostBased  = "hostbased";
    /**
     * The index of each name here is also its index in HSAUTCC.AM, in AuthStartFunctIndexArr and
     * in the AuthMasksArr pairs, so all four tables must keep the same order.
     */
    private static String  pAuthNamesArr[] =
    {
        pAuthNameNone,
        pAuthNamePasswd,
        pAuthNameKbdInteract,
        pAuthNamePubKey,
        pAuthNameHostBased
    };
    /**
     * Passed to hstrhlp.mapListItems together with pAuthNamesArr; entry i is the value associated
     * with name i, currently the identity mapping.
     */
    private static int AuthNamesToAlgorTab[]    =
    {
        0, 1, 2, 3, 4
    };
    /**
     * Copied into HSSHAM.S by SSH_AllocInitAuthStruc; SSH_UserAuthStart switches on S, so entry i
     * selects the start function for name i (0 none, 1 password, 2 keyboard-interactive, 3
     * publickey, 4 hostbased).
     */
    private static int AuthStartFunctIndexArr[] =
    {
        0, 1, 2, 3, 4
    };
    // pairs of (enable mask, disable mask) per authentication method
    private static int  AuthMasksArr[]          =
    {
        0, 0,
        32, 16384,
        2112, 16384,
        256, 0,
        1024, 0
    };
    /*#############################################################################*/
    private static int GetAdrStrucFromName(byte[] nodname, int nodoff,
        byte[] servname, int servoff, SADDRIN addrOut[], int addrTypeOut[])
    {
        // Looks up the first address of a name and copies it into a fresh SADDRIN. It returns 0 on
        // success, -1 for a null name or output array, -2 if the hints cannot be allocated, and
        // otherwise the nonzero code from getAddrInfo. addrOut[0] stays null on every failure.
        int         RetVal;
        ADDRINF     hints, result;
        ADDRINF[]   resultOut = new ADDRINF[1];

        if ((nodname == null) || (addrOut == null)) return -1;
        addrOut[0] = null;

        // These hints use family 0 and So 1, unlike SSH_ClientConnect, which takes the family from
        // the connection's I46 setting.
        if ((hints = hcsock.newAddrInfo(1)) == null) return -2;
        hints.AF = 0;
        hints.So = 1;

        RetVal = hcsock.getAddrInfo(nodname, nodoff, servname, servoff, hints, resultOut);
        // The hints are freed right after the lookup, whether or not it succeeded, so no failure
        // path below has to release them.
        hcsock.freeAddrInfo(hints);

        if (RetVal != 0)
            return RetVal;

        result = resultOut[0];
        // Copying family, length, port and address bytes lets the lookup result be freed at once;
        // the caller keeps no reference into hcsock-owned memory.
        SADDRIN saddrin = new SADDRIN();

        if (saddrin == null) {
            hcsock.freeAddrInfo(result);
            return -2;
        }

        SADDRIN firstAddr = result.pS;
        saddrin.AF = firstAddr.AF;
        saddrin.AL = firstAddr.AL;
        saddrin.Po = firstAddr.Po;

        int addrLen = firstAddr.AL;
        // Only AL bytes are copied; with AL 0 the address bytes stay as a new SADDRIN has them.
        if (addrLen != 0)   System.arraycopy(firstAddr.In, 0, saddrin.In, 0, addrLen);

        hcsock.freeAddrInfo(result);

        // The type classification is optional: with a null addrTypeOut the caller only gets the
        // address. Type 2 is reported for family 2, or for family 26 when the zero-byte scan
        // reaches index 12 or beyond. For example, 16 bytes whose first 12 are zero and byte 12 is
        // nonzero stop the scan at 12; any other family yields 0.
        if (addrTypeOut != null) {
            addrTypeOut[0] = 0;
            if ((saddrin.AF == 26) &&
                (addrLen != 0)) {
                int counter;

                // an IPv6 address with 12 leading zero bytes carries an IPv4 address
                for (counter = 0; counter < addrLen; counter++)
                    if (saddrin.In[counter] != 0)
                        break;

                // An all-zero 16-byte address ends the scan at 16 and is also classified as type
                // 2; a nonzero byte before index 12 leaves the type at 0.
                if (counter >= 12)
                    addrTypeOut[0] = 2;

            } else
            if (saddrin.AF == 2)
                addrTypeOut[0] = 2;
        }

        addrOut[0] = saddrin;
        return 0;
    }
    /*****************************************************************************************/
    /**
    *  @param      pConnStruc  Pointer to a SSHCON structure for the connection.
    *  @param      TSoc      an already connected Socket, or null
    *  @return     0 Success, otherwise an error number
    */
    public static int SSH_ClientConnect (HSSHCON pConnStruc, Object TSoc)
    {
        // connected doubles as loop control: the retry loops stop as soon as a single address
        // connects. bindType and bindAddr stay zero/null when no local bind address is configured.
        int           bindType = 0, connected = 0;
        SADDRIN       localAddr = null, cAddInf = null,
                      bindAddr = null;
        SADDRIN[]     bindAddrOut = new SADDRIN[1];
        ADDRINF[]     resultOut = new ADDRINF[1];
        HSOC[]        sockOut = new HSOC[1];
        int[]         bindTypeOut  = new int[1];
        byte[]        hostBuf  = new byte[1025];
        byte[]        servBuf  = new byte[32];

        // Both the connection and its configuration must exist; each failure path below returns a
        // distinct negative code and releases the lookup result it holds.
        if (pConnStruc == null) return -1;
        HSSHCCFC    pCfS;
        if ((pCfS = pConnStruc.pCfS) == null)
            return -1;

        int port;
        // CN[0] is the port, with 0 meaning 22; only the low 16 bits reach the service string, so
        // for example 65558 & 0xffff gives 22 and the lookup uses "22".
        if ((port = pCfS.CN[0]) == 0) port = 22;
        // Any object that is not a java.net.Socket, including null, makes the method open its own
        // connection instead of wrapping the given one.
        if (!(TSoc instanceof Socket)) TSoc = null;

        byte[] hostName;
        // The host name pHN must be set before connecting; it is also read later by the host key
        // check and copied into the authentication state.
        if ((hostName = pConnStruc.pHN) == null)
            return -8380;

        ADDRINF hints;
        if ((hints = hcsock.newAddrInfo(1)) == null) return -2;

        // the service is passed as decimal port number
        servBuf[hcsock.writePortDecimal(port & 0xffff, servBuf, 0)] = 0;
        // The address family for the lookup comes from I46 on the connection, so the caller can
        // restrict the candidates returned.
        hints.AF = pConnStruc.I46;
        hints.So = 1;

        int RetVal = hcsock.getAddrInfo(hostName, 0, servBuf, 0, hints, resultOut);
        hcsock.freeAddrInfo(hints);
        // Every lookup failure collapses into -8382; the detailed getAddrInfo code is not passed
        // on.
        if (RetVal != 0)
            return -8382;

        ADDRINF result = resultOut[0];

        // optional local address to bind to
        byte[] bindName = pCfS.CS[17];

        // CS[17] optionally names a local address. It is resolved once, up front, and its type
        // decides below whether family 2 targets can be bound from it.
        if (bindName != null) {
            if (GetAdrStrucFromName(bindName, 0, null, 0, bindAddrOut, bindTypeOut) != 0) {
                hcsock.freeAddrInfo(result);
                return -8381;
            }

            bindType = bindTypeOut[0];
            bindAddr  = bindAddrOut[0];
            // localAddr is one scratch structure reused for each candidate target address; it
            // stays null when no bind address is configured, so connectSocket then gets null.
            localAddr = new SADDRIN();

            if (localAddr == null) {
                hcsock.freeAddrInfo(result);
                return -2;
            }
        }

        // CN[1] is the number of connection rounds over the whole address list; zero or negative
        // still gives one round.
        int tries = pCfS.CN[1];
        if (tries <= 0)
            tries = 1;

        if (TSoc == null) {
            // Each round tries every address in the lookup result in list order and sleeps one
            // second if none connected. The sleep also follows the last failed round, so three
            // rounds that all fail take about three extra seconds before -8383.
            for (int attempt = 0; attempt < tries && connected == 0; attempt++) {
                for (ADDRINF ai = result; ai != null; ai = ai.pN) {
                    int family = ai.AF;

                    // Only families 2 and 26 are tried. A family 2 target is also skipped when a
                    // bind address is set whose type from GetAdrStrucFromName is 0, because such a
                    // local address cannot be mapped to the 4-byte form below.
                    if (family != 2 && family != 26 || bindAddr != null && family == 2 && bindType == 0)
                        continue;

                    // cAddInf keeps pointing at the last candidate tried; after a successful
                    // connect it is the address stored as pHA.
                    cAddInf = ai.pS;
                    // getNameInfo writes the numeric host and service into hostBuf and servBuf; an
                    // address that fails this conversion is skipped rather than aborting the
                    // attempt.
                    if (hcsock.getNameInfo(cAddInf, hostBuf, 0, 1025, servBuf, 0, 32, 10) != 0)
                        continue;

                    if (bindAddr != null) {
                        // The local address is rebuilt per candidate: 16 bytes zeroed, family and
                        // length taken from the target, port from the bind address.
                        hstring.fillBytes(localAddr.In, 0, 0, 16);
                        localAddr.AF = family;
                        localAddr.AL = cAddInf.AL;
                        localAddr.Po = bindAddr.Po;
                        int srcOff = 0;
                        int dstOff = 0;
                        // When target and bind address lengths differ, only 4 bytes move. A
                        // 16-byte target gets the 4-byte bind address at offset 12; a 4-byte
                        // target gets bytes 12..15 of a 16-byte bind address at offset 0. Equal
                        // lengths copy all bytes unchanged.
                        int copyLen = cAddInf.AL;

                        // map the local address between IPv4 and IPv6 form
                        if (copyLen != bindAddr.AL) {
                            if (copyLen == 16) {
                                dstOff = 12;
                                copyLen = 4;
                            } else {
                                srcOff = 12;
                                copyLen = 4;
                            }
                        }

                        System.arraycopy(bindAddr.In, srcOff, localAddr.In, dstOff, copyLen);
                    }

                    // A failed connect moves on to the next address; the socket handle is returned
                    // through sockOut only on success.
                    if (hcsock.connectSocket(cAddInf, localAddr, sockOut) != 0)
                        continue;

                    connected = 1;
                    break;
                }

                // This pause separates rounds; it is not applied between addresses within one
                // round.
                if (connected == 0)
                    hsshmisc.SleepMillis(1000);
            }

            // After all rounds fail the lookup result is released and -8383 returned; CSo stays
            // untouched.
            if (connected == 0) {
                hcsock.freeAddrInfo(result);
                return -8383;
            }
        } else {
            // With a caller-supplied socket, no connect happens and pHA is taken from the first
            // lookup entry, not read from the socket itself, so the host name must still resolve.
            cAddInf = result.pS;

            if (hcsock.wrapSocket((Socket)TSoc, sockOut) == 0) connected = 1;

            if (connected == 0) {
                hcsock.freeAddrInfo(result);
                return -8383;
            }
        }

        // pHA must be copied before the lookup result is freed because cAddInf points into it;
        // SSH_CheckHostKey later reads pHA to derive the IP text for known-hosts lookups.
        if ((pConnStruc.pHA = hcsock.copySockAddr(cAddInf)) == null) {
            hcsock.closeSocket(sockOut[0]);
            hcsock.freeAddrInfo(result);
            return -2;
        }
        hcsock.freeAddrInfo(result);

        // Option (3, 1, 5) is always applied, while option (2, 1, 0) is applied only when
        // configuration flag 0x8000 is set. Either failure closes the socket so no half-configured
        // socket is left behind.
        if (hcsock.setSocketOption(sockOut[0], 3, 1, 5) != 0) {
            hcsock.closeSocket(sockOut[0]);
            return -8384;
        }

        if ((pCfS.Cf & 0x8000) != 0 && hcsock.setSocketOption(sockOut[0], 2, 1, 0) != 0) {
            hcsock.closeSocket(sockOut[0]);
            return -8385;
        }

        // CSo is only set on full success, and SSH_ClntExchangeID refuses to run while it is null.
        pConnStruc.CSo = sockOut[0];
        return 0;
    }
    /****************************************************************************************/
    /**
    *   <p>
    *   Extract major and minor version numbers and the suffix
    *   from an ident string of the format SSH-&lt;major
    *   version&gt;.&lt;minor version&gt;-&lt;suffix&gt;.
    *
    *   @param      pProtVersStr  ident string to be evaluated
    *   @param      majorOut      array for major version number
    *   @param      minorOut      array for minor version number
    *   @param      suffixOut     array for suffix string
    *   @return     0 if successful, otherwise an error number
    */
    private static int ExtractServerVersionStr (byte[] pProtVersStr,
        int[] majorOut, int[] minorOut, byte[][] suffixOut)
    {
        // The string is consumed left to right while ccline counts the remaining bytes. For
        // "SSH-2.0-abc" this gives major 2, minor 0 and suffix "abc"; "SSH-1.99-x" gives 1, 99 and
        // "x". Every step requires at least one byte after it, so "SSH-2.0-" with an empty suffix
        // fails with -3.
        int pos = 0;

        if ((majorOut == null) || (minorOut == null) || (suffixOut == null)) return -1;
        int ccline;
        // The length is counted up to the first zero byte, so SSH_ClntExchangeID's replacement of
        // '\r' by 0 cuts a trailing carriage return off here.
        if ((ccline = hstring.byteLength(pProtVersStr, 0)) <= 0) return -3;
        if (hstrhlp.compareBytesToString(pProtVersStr, 0, 4, "SSH-", 0) != 0)
            return -3;
        pos    += 4;
        ccline -= 4;
        if (ccline <= 0) return -3;
        int digits;
        // parseIntegerPrefix returns the number of digit bytes consumed; zero digits, such as in
        // "SSH-x.0-y", means there is no major number and the string is rejected.
        if ((digits = hstrhlp.parseIntegerPrefix(pProtVersStr, pos, ccline, 0, majorOut)) <= 0) return -3;
        pos    += digits;
        ccline -= digits;
        if (ccline <= 0) return -3;
        if (pProtVersStr[pos] != '.') return -3;
        pos++;
        if (--ccline <= 0) return -3;
        if ((digits = hstrhlp.parseIntegerPrefix(pProtVersStr, pos, ccline, 0, minorOut)) <= 0) return -3;
        pos    += digits;
        ccline -= digits;
        if (ccline <= 0) return -3;
        if (pProtVersStr[pos] != '-') return -3;
        pos++;
        if (--ccline <= 0) return -3;
        // Returns -2 only when the suffix copy cannot be made; all format errors above share -3.
        if ((suffixOut[0] = hstrhlp.copyBoundedString(pProtVersStr, pos, ccline)) == null) return -2;
        return 0;
    }
    /****************************************************************************************/
    public static int SSH_ClntExchangeID (HSSHCON pConnStruc)
    {
        // One buffer serves both for the received line and for the line we send; 255 data bytes
        // plus a terminator fit.
        byte[]   sshidstr = new byte[256];
        int[]    bugFlags = new int[1];
        int[]    majorOut = new int[1];
        int[]    minorOut = new int[1];
        byte[][] suffixOut = new byte[1][];
        HSSHCCFC pCfS;
        HSOC     Sock;

        // Requires a connected socket in CSo, so SSH_ClientConnect must have succeeded first.
        if ((pConnStruc == null) || ((pCfS = pConnStruc.pCfS) == null) || ((Sock = pConnStruc.CSo) == null))
            return -1;

        // The socket timeout is switched with setTimeout(Sock, 0, 1) while the identification is
        // read and restored with (1, 0) afterwards; early error returns inside the loop leave it
        // in the reading setting.
        if (hcsock.setTimeout(Sock, 0, 1) != 0)
            return -8305;

        // Read lines until the server identification line arrives.
        do {
            int ccline;
            // Bytes are read one at a time so nothing after the newline is consumed; the rest of
            // the stream is left for the packet layer. '\r' is blanked in place and '\n' ends the
            // line.
            for (ccline = 0; ccline < 255; ccline++) {
                int received;
                // ReceiveWaitSock is asked for one byte with a wait argument of 30. A result of -1
                // maps to -8308, any other negative to -8306, and 0 to -8309.
                if ((received = hcsock.ReceiveWaitSock(Sock, sshidstr, ccline, 1, 30)) <= 0) {
                    if (received < 0) {
                        if (received == -1)
                            return -8308;
                        return -8306;
                    }
                    return -8309;
                }
                // Replacing the newline with 0 terminates the line where the newline was, so the
                // later comparisons and copies see only the text.
                if (sshidstr[ccline] == '\n') {
                    sshidstr[ccline] = 0;
                    break;
                }
                if (sshidstr[ccline] == '\r')
                    sshidstr[ccline] = 0;
            }

            // A line of 255 bytes without a newline is cut and terminated at index 255; the
            // remainder is read as the start of the next line.
            sshidstr[ccline] = 0;
        }
        while (hstrhlp.compareBytesToString(sshidstr, 0, 4, "SSH-", 0) != 0);

        if (hcsock.setTimeout(Sock, 1, 0) != 0)
            return -8307;

        byte[] serverVersion;
        // pSV keeps the server line as received, without line ending; it is stored before parsing,
        // so it is set even when the version is rejected.
        if ((serverVersion = hstring.duplicateBytes(sshidstr, 0)) == null)
            return -2;
        pConnStruc.pSV = serverVersion;

        // Version parsing runs on the same buffer; any format error becomes -8310.
        if (ExtractServerVersionStr(sshidstr, majorOut, minorOut, suffixOut) != 0)
            return -8310;

        int protovermajor  = majorOut[0];
        int protoverminor  = minorOut[0];
        byte[] protoversuffix = suffixOut[0];

        // The suffix determines BF, whose bits later change protocol details: 0x1000 drops AES
        // proposals, and 0x10, 0x20, 2, 0x200 and 0x10000 change how public key and hostbased
        // authentication data are built.
        hsshmisc.GetBugFlags(protoversuffix, 0, hstring.byteLength(protoversuffix, 0), bugFlags);
        pConnStruc.BF = bugFlags[0];

        /* Check if our configuration allows this protocol version */
        int allowed = pCfS.CN[4];
        int selected = 0;
        int ourMinor = 5;
        // CN[4] is a bitmask of allowed versions, and only selection 2 is ever set. A server
        // reporting 1.99 is accepted when bit 4 is set and bit 2 is clear; "SSH-2.x" needs bit 4.
        // For major 1, when bit 1 is clear or the minor is 3 or more, no version is selected and
        // -8312 follows; otherwise -8311. Example: "SSH-1.99" with CN[4] = 6 fails with -8312, and
        // "SSH-1.5" with CN[4] = 1 fails with -8311.
        switch (protovermajor) {
            case 1:
                if ((protoverminor == 99) &&
                    ((allowed & 4) != 0) &&
                    ((allowed & 2) == 0)) {
                    selected = 2;
                    break;
                }
                if (((allowed & 1) == 0) || (protoverminor >= 3))
                    break;
                return -8311;
            case 2:
                if ((allowed & 4) != 0)
                    selected = 2;
                break;
            default:
                break;
        }

        // Any server major other than 1 or 2 also ends here, since the default case selects
        // nothing.
        if (selected == 0)
            return -8312;

        int ourMajor;
        // Version 2 answers with "SSH-2.0"; ourMinor keeps its initial 5 only in the major-1
        // branch.
        if (selected == 2) {
            ourMajor = 2;
            ourMinor = 0;
        } else
            ourMajor = 1;

        // Tell them our version.
        int ccline = hstring.copyBounded(sshidstr, 0, hstring.toByteArray("SSH-"), 0, 256);
        // The line is built as "SSH-", major, '.', minor, '-', fixed software name and '\n'; each
        // step is bounded by the space left in the 256-byte buffer.
        ccline += hstrhlp.formatInt(ourMajor, 1, sshidstr, ccline, 256 - ccline);
        sshidstr[ccline++] = '.';
        ccline += hstrhlp.formatInt(ourMinor, 1, sshidstr, ccline, 256 - ccline);
        sshidstr[ccline++] = '-';
        sshidstr[ccline] = 0;

        // appendBytes returns the new total length, which is then used as the index for the
        // newline.
        ccline = hstring.appendBytes(
            sshidstr, 0,
            hstring.toByteArray("Zephyr_OpenSSHCompat_1.0"), 0, 256 - ccline);
        sshidstr[ccline++] = '\n';
        sshidstr[ccline]   = 0;

        // A short write counts as failure (-8313); the full line including '\n' must go out in one
        // send.
        if (hcsock.sendSocket(Sock, sshidstr, 0, ccline) != ccline)
            return -8313;
        // The newline is overwritten so pCV stores the line without its line ending, matching pSV.
        sshidstr[ccline - 1] = 0;

        byte[] clientVersion;
        if ((clientVersion = hstring.duplicateBytes(sshidstr, 0)) == null)
            return -2;
        pConnStruc.pCV = clientVersion;
        return 0;
    }

    /****************************************************************************************/
    public static void FreeMsgStruc(HMCL hmcl)
    {
        // Only the arrays are dropped; the counts NC and AC keep their values, so a freed
        // structure must not be passed to the callback again.
        if (hmcl == null)
            return;
        hmcl.NA = null;
        hmcl.AA = null;
    }

    public static HMCL AllocMsgStruc(int NA, int AA)
    {
        // NC and AC always match the lengths of NA and AA, and MessageDefCallback relies on them
        // to bound its reads. RS starts at -1 so a structure that never went through DoMsgCallback
        // is recognisable.
        HMCL hmcl = new HMCL();
        if (hmcl == null)
            return null;

        // A count of 0 or less leaves the array null and its count at the HMCL default; banner and
        // input messages use no numbers at all.
        if (NA > 0) {
            int[]   pNArr;
            if ((pNArr = new int[NA]) == null) {
                FreeMsgStruc(hmcl);
                return null;
            }

            hmcl.NC = NA;
            hmcl.NA = pNArr;
        }

        if (AA > 0) {
            byte[][] pAArr = new byte[AA][];
            if (pAArr == null) {
                FreeMsgStruc(hmcl);
                return null;
            }
            hmcl.AC = AA;
            hmcl.AA = pAArr;
        }
        hmcl.RS = -1;
        return hmcl;
    }

    /*############################ Message Callbacks #################################*/
    private static void SSH_UserConfirmAny(byte[] prompttext, int ptoffset)
    {
        // Shows text that only needs acknowledging; the up-to-10-byte answer is read and thrown
        // away.
        byte[]  answer   = new byte[10];
        int[]   answerLen = new int[1];
        answerLen[0] = 10;
        hinpline.showInputDialog(prompttext, ptoffset, 0, 0, answer, 0, answerLen);
    }

    /**
    * @return      1 for "yes", 0 for "no" or on input error
    */
    private static int SSH_UserConfirmYesNo(byte[] prompttext, int ptoffset, int quiet)
    {
        // Returns 1 for yes and 0 for no. It keeps asking until the answer is recognised, and any
        // dialog error counts as no.
        int     retry     = 0;
        byte[]  answer    = new byte[20];
        int[]   answerLen = new int[1];
        String  defqtext  = "Please type 'yes' or 'no': ";
        String  yesEn     = "yes";
        String  yesDe     = "ja";
        String  noEn      = "no";
        String  noDe      = "nein";
        byte[]  prompt    = prompttext;
        int     ptoff     = ptoffset;

        // Bit 0x4000 in quiet answers no without showing anything; every caller in this file
        // passes 0.
        if ((quiet & 0x4000) != 0)
            return 0;

        while (true) {
            // after a wrong answer, ask with the short default prompt
            if (retry != 0 && prompt == prompttext) {
                // After the first unrecognised answer the caller's long warning text is replaced
                // by a short question, and that short prompt stays for all further retries.
                prompt = hstring.toByteArray(defqtext);
                ptoff  = 0;
            }
            answerLen[0] = 20;
            // answerLen is reset before each dialog because showInputDialog overwrites it with the
            // length actually entered.
            if (hinpline.showInputDialog(prompt, ptoff, 0, 0, answer, 0, answerLen) != 0)
                return 0;

            int start = 0;
            int len = answerLen[0];
            if (len > 0) {
                // Leading blanks and trailing whitespace are trimmed off before matching, so "
                // Yes  " becomes the three bytes "Yes" starting at offset 2.
                int lead = hstrhlp.skipBlankChars(answer, 0, len, 0, 0);
                start += lead;
                int rest = len - lead;
                if (rest > 0) {
                    int wordLen = rest - hstrhlp.trailingWhitespaceLength(answer, start, rest);
                    if (wordLen > 0) {
                        // A single letter is lowercased and checked: 'y' or 'j' means yes, 'n'
                        // means no, and any other letter asks again.
                        if (wordLen == 1) {
                            byte b = hstrhlp.toLowerAscii(answer[start]);
                            if ((b == 'y') || (b == 'j'))
                                return 1;
                            if (b == 'n')
                                return 0;
                        }
                        else {
                            // Longer words are compared with "yes"/"ja" and "no"/"nein" using mode
                            // 1 of compareBytesToString; a word matching neither pair falls
                            // through to another round.
                            if (hstrhlp.compareBytesToString(answer, start, wordLen, yesEn, 1) == 0 ||
                                hstrhlp.compareBytesToString(answer, start, wordLen, yesDe, 1) == 0)
                                return 1;
                            if (hstrhlp.compareBytesToString(answer, start, wordLen, noEn, 1) == 0 ||
                                hstrhlp.compareBytesToString(answer, start, wordLen, noDe, 1) == 0)
                                return 0;
                        }
                    }
                }
            }

            // Reached for empty input, whitespace only or an unknown word; the loop continues with
            // the short prompt.
            retry = 1;
        }
    }

    private static void SSH_ShowPossibleSpoofingWarning(int keyStatus, int keyType,
        byte[] hostName, byte[] hostAddr, byte[] offendingFile, int offendingLine)
    {
        // The message is formatted into a fixed 1024-byte buffer and shown with
        // SSH_UserConfirmAny, so the user can only acknowledge it, not refuse.
        byte[]  msgBuf  = new byte[1024];
        Vector  fmtArgs = new Vector(4);
        String  mainFmt = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n@ WARNING: POSSIBLE DNS SPOOFING DETECTED! @\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\nThe %s host key for %s has changed,\nand the key for the according IP address %s %s. This could either mean that\nDNS SPOOFING is happening or the IP address for the host\nand its host key have changed at the same time.";
        String  fileFmt = "\nOffending key entry for IP in File %s Line %d";
        byte[]  statusText;

        // keyStatus is the result of the IP lookup: 2 means no entry, 0 a matching entry, and
        // anything else a different stored key.
        if (keyStatus == 2)
            statusText = hstring.toByteArray("is unknown");
        else if (keyStatus == 0)
            statusText = hstring.toByteArray("is unchanged");
        else
            statusText = hstring.toByteArray("has a different value");

        // The four arguments are added in the order of the %s markers in mainFmt: key type name,
        // host name, address text, status text.
        byte[] keyName = hsshkey.GetSSHKeyStdNameFromKeyID(keyType);
        fmtArgs.setSize(0);
        int argCount = 0;
        fmtArgs.addElement(keyName);
        ++argCount;
        fmtArgs.addElement(hostName);
        ++argCount;
        fmtArgs.addElement(hostAddr);
        ++argCount;
        fmtArgs.addElement(statusText);
        ++argCount;
        // The file and line sentence is appended at msgLen, right after the main text. It is
        // skipped when the IP is unknown (status 2), because then there is no offending entry.
        int msgLen = hfmtio.formatToBuffer(msgBuf, 0, 1024, hstring.toByteArray(mainFmt), 0, fmtArgs, argCount);

        if (keyStatus != 2 && offendingFile != null) {
            fmtArgs.setSize(0);
            argCount = 0;
            fmtArgs.addElement(offendingFile);
            ++argCount;
            fmtArgs.addElement(new Integer(offendingLine));
            ++argCount;
            hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(fileFmt), 0, fmtArgs, argCount);
        }

        // Arguments are added with addElement after setSize(0), so each format call sees only its
        // own arguments.
        SSH_UserConfirmAny(msgBuf, 0);
    }

    private static void SSH_ShowHostIdChangedWarning(int keyType, byte[] fingerprint,
        byte[] hostsFile, byte[] offendingFile, int offendingLine)
    {
        // Builds and shows the changed-host-key warning; like the spoofing warning it can only be
        // acknowledged.
        byte[]  msgBuf  = new byte[1024];
        Vector  fmtArgs = new Vector(4);
        String  mainFmt = "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\n@ WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED! @\n@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@\nIT IS POSSIBLE THAT SOMEONE IS DOING SOMETHING NASTY!\nSomeone could be eavesdropping on you right now (man-in-the-middle attack)!\nIt is also possible that the %s host key has just been changed.\nThe fingerprint for the %s key sent by the remote host is\n%s.\nPlease contact your system administrator.\nAdd correct host key in %.100s to get rid of this message.";
        String  fileFmt = "\nOffending key in File %s Line %d";

        // The key type name fills both the first and the second %s, the fingerprint the third, and
        // the known-hosts file name the fourth.
        byte[] keyName = hsshkey.GetSSHKeyStdNameFromKeyID(keyType);
        fmtArgs.setSize(0);
        int argCount = 0;
        fmtArgs.addElement(keyName);
        ++argCount;
        fmtArgs.addElement(keyName);
        ++argCount;
        fmtArgs.addElement(fingerprint);
        ++argCount;
        fmtArgs.addElement(hostsFile);
        ++argCount;
        // The returned length places the optional offending-entry sentence directly after the main
        // text.
        int msgLen = hfmtio.formatToBuffer(msgBuf, 0, 1024, hstring.toByteArray(mainFmt), 0, fmtArgs, argCount);

        // The offending file is the one where the changed host entry was found; it is null when
        // the entry came from the in-memory buffer.
        if (offendingFile != null) {
            fmtArgs.setSize(0);
            argCount = 0;
            fmtArgs.addElement(offendingFile);
            ++argCount;
            fmtArgs.addElement(new Integer(offendingLine));
            ++argCount;
            hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(fileFmt), 0, fmtArgs, argCount);
        }

        SSH_UserConfirmAny(msgBuf, 0);
    }

    private static byte[] SSH_FormatHostKeyDiffMsg(int keyType, byte[] hostName,
        byte[] hostAddr, byte[] ipFile, int ipLine, byte[] hostFile,
        int hostLine, int askConfirm)
    {
        // Unlike the two warnings above, this returns the text so that MessageDefCallback can
        // either just show it or ask a yes/no question with it.
        byte[]      msgBuf  = new byte[1024];
        Vector      fmtArgs = new Vector(3);
        String      mainFmt = "Warning: the %s host key for '%s' differs \nfrom the key for the IP address '%s'\n";
        String      ipFmt   = "\nOffending key for IP in File %s Line %d";
        String      hostFmt = "\nMatching host key in File %s Line %d";
        String      askFmt  = "\nAre you sure you want to continue connecting (yes/no)? ";

        byte[] keyName = hsshkey.GetSSHKeyStdNameFromKeyID(keyType);
        fmtArgs.setSize(0);
        int argCount = 0;
        fmtArgs.addElement(keyName);
        ++argCount;
        fmtArgs.addElement(hostName);
        ++argCount;
        fmtArgs.addElement(hostAddr);
        ++argCount;
        // msgLen accumulates the length of each appended part so every following part starts right
        // after the previous one.
        int msgLen = hfmtio.formatToBuffer(msgBuf, 0, 1024, hstring.toByteArray(mainFmt), 0, fmtArgs, argCount);

        // The IP and host file sentences are each optional and independent; a null file name drops
        // its sentence and its line number.
        if (ipFile != null) {
            fmtArgs.setSize(0);
            argCount = 0;
            fmtArgs.addElement(ipFile);
            ++argCount;
            fmtArgs.addElement(new Integer(ipLine));
            ++argCount;
            msgLen += hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(ipFmt), 0, fmtArgs, argCount);
        }

        if (hostFile != null) {
            fmtArgs.setSize(0);
            argCount = 0;
            fmtArgs.addElement(hostFile);
            ++argCount;
            fmtArgs.addElement(new Integer(hostLine));
            ++argCount;
            msgLen += hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(hostFmt), 0, fmtArgs, argCount);
        }

        // With askConfirm nonzero the question is appended and the caller uses
        // SSH_UserConfirmYesNo; with 0 the text is informational only.
        if (askConfirm != 0)
        {
            fmtArgs.setSize(0);
            msgLen += hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(askFmt), 0, fmtArgs, 0);
        }

        // The copy is one byte longer than the text, and the extra byte stays 0 as Java
        // initialises it, so the result is zero-terminated.
        byte[] result;
        if ((result = new byte[msgLen + 1]) == null)
            return null;
        System.arraycopy(msgBuf, 0, result, 0, msgLen);
        return result;
    }

    private static byte[] SSH_FormatNewHostKeyMsg(int keyType, byte[] fingerprint,
        byte[] hostName, byte[] hostAddr, int notStored)
    {
        // Always ends with the continue question; the notStored note is inserted before it when
        // the key will not be written to a file.
        byte[]      msgBuf  = new byte[1024];
        Vector      fmtArgs = new Vector(4);
        String      mainFmt = "The authenticity of host '%s (%s)' can't be established.\n%s key fingerprint is %s .\n";
        String      noteFmt = "\nNOTE: Key will not be stored";
        String      askFmt  = "\nAre you sure you want to continue connecting (yes/no)? ";

        byte[] keyName = hsshkey.GetSSHKeyStdNameFromKeyID(keyType);
        fmtArgs.setSize(0);
        int argCount = 0;
        fmtArgs.addElement(hostName);
        ++argCount;
        fmtArgs.addElement(hostAddr);
        ++argCount;
        fmtArgs.addElement(keyName);
        ++argCount;
        fmtArgs.addElement(fingerprint);
        ++argCount;
        int msgLen = hfmtio.formatToBuffer(msgBuf, 0, 1024, hstring.toByteArray(mainFmt), 0, fmtArgs, argCount);

        // notStored is set by SSH_CheckHostKey when the key came from the buffer check, which
        // never stores keys.
        if (notStored != 0)
        {
            fmtArgs.setSize(0);
            msgLen += hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(noteFmt), 0, fmtArgs, 0);
        }

        fmtArgs.setSize(0);
        // totalLen covers the whole text; the copy below takes totalLen + 1 bytes so the
        // terminator byte from the zero-initialised msgBuf comes along.
        int totalLen = msgLen + hfmtio.formatToBuffer(msgBuf, msgLen, 1024 - msgLen, hstring.toByteArray(askFmt), 0, fmtArgs, 0);

        byte[] result;
        if ((result = new byte[totalLen + 1]) == null)
            return null;
        System.arraycopy(msgBuf, 0, result, 0, totalLen + 1);
        return result;
    }

    /**
    * Default console handler for the message callback.
    * @param pMsgDlgParam an HMCL structure
    * @param pFrame the caller's frame (unused)
    */
    public static int MessageDefCallback(Object pMsgDlgParam, Object pFrame)
    {
        // Returns 1 when the message was handled and -3 when its type is unknown or its layout
        // does not fit. Line numbers default to -1 and file names to null when the optional slots
        // are absent.
        int     offendingLine = -1, hostLine = -1;
        byte[]  offendingFile = null, hostFile = null;
        int[]   inputLen      = new int[1];
        HMCL    hmcl = (HMCL)pMsgDlgParam;

        if (hmcl == null)
            return -1;
        int     cInts       = hmcl.NC;
        int     cArrays     = hmcl.AC;
        int[]   numberarray = hmcl.NA;
        byte[][] stringarray = hmcl.AA;

        // Layouts by MT: 1 spoofing warning, 2 changed key, 3 host/IP key difference, 4 new key
        // question, 5 plain text, 6 text input. Each case first checks NC and AC, because indexes
        // past them would not exist.
        switch (hmcl.MT) {
            case 1:
            {
                // For MT 1: NA[0] key type, NA[1] IP key status, optional NA[2] line; AA[0] host
                // name, AA[1] IP text, optional AA[2] file. RS is set to 0 because there is no
                // decision to report.
                if ((cInts < 2) || (cArrays < 2)) return -3;
                if (cInts > 2) offendingLine = numberarray[2];
                if (cArrays > 2)  offendingFile = stringarray[2];
                SSH_ShowPossibleSpoofingWarning(numberarray[1], numberarray[0],
                    stringarray[0], stringarray[1], offendingFile, offendingLine);
                hmcl.RS = 0;
            }
            break;
            case 2:
            {
                // For MT 2: NA[0] key type, optional NA[1] line; AA[0] fingerprint, AA[1]
                // known-hosts file for the advice text, optional AA[2] file holding the offending
                // entry.
                if ((cInts < 1) || (cArrays < 2)) return -3;
                if (cInts > 1) offendingLine = numberarray[1];
                if (cArrays > 2)
                    offendingFile = stringarray[2];
                SSH_ShowHostIdChangedWarning(numberarray[0],
                    stringarray[0], stringarray[1], offendingFile, offendingLine);
                hmcl.RS = 0;
            }
            break;
            case 3:
            {
                // For MT 3: NA[0] key type, NA[1] nonzero to ask, NA[2] IP line, NA[3] host line;
                // AA holds host, IP text, IP file and host file. The two trailing numbers and
                // files are each optional.
                if ((cInts < 2) || (cArrays < 2)) return -3;
                if (cInts > 2)
                    offendingLine = numberarray[2];
                if (cInts > 3) hostLine = numberarray[3];
                if (cArrays > 2)
                    offendingFile = stringarray[2];
                if (cArrays > 3)
                    hostFile = stringarray[3];
                byte[] msg = SSH_FormatHostKeyDiffMsg(numberarray[0], stringarray[0],
                        stringarray[1], offendingFile, offendingLine,
                        hostFile, hostLine,
                        numberarray[1]);

                // Without a question RS becomes 0; with a question RS is 1 for yes and 2 for no,
                // which is what SSH_CheckHostKey tests.
                if (numberarray[1] == 0) {
                    SSH_UserConfirmAny(msg, 0);
                    hmcl.RS = 0;
                }
                else {
                    if (SSH_UserConfirmYesNo(msg, 0, 0) == 0)
                        hmcl.RS = 2;
                    else
                        hmcl.RS = 1;
                }
            }
            break;
            case 4:
            {
                // MT 4 needs exactly two numbers and three arrays: key type and not-stored flag,
                // then host name, IP text and fingerprint. RS is 1 to accept the key and 2 to
                // refuse it.
                if ((cInts != 2) || (cArrays != 3)) return -3;
                if (SSH_UserConfirmYesNo(SSH_FormatNewHostKeyMsg(numberarray[0],
                            stringarray[2],
                            stringarray[0],
                            stringarray[1],
                            numberarray[1]), 0, 0) == 0)
                    hmcl.RS = 2;
                else
                    hmcl.RS = 1;
            }
            break;
            case 5:
            {
                // MT 5 shows exactly one text, such as the authentication banner, and always
                // reports RS 0.
                if (cArrays != 1) return -3;
                SSH_UserConfirmAny(stringarray[0], 0);
                hmcl.RS = 0;
            }
            break;
            case 6:
            {
                // MT 6 is an input request. RL carries the buffer capacity in and the entered
                // length out, RM and RE are passed through to the dialog, and RB receives the
                // answer.
                if (cArrays != 1) return -3;
                inputLen[0] = hmcl.RL;
                // A failed dialog reports RS 3 and RL 0; callers treat any nonzero RS as "no
                // answer" and stop prompting.
                if (hinpline.showInputDialog(stringarray[0], 0, hmcl.RM, hmcl.RE, hmcl.RB, 0, inputLen) != 0)
                {
                    hmcl.RS = 3;
                    hmcl.RL = 0;
                }
                else
                {
                    hmcl.RS = 0;
                    hmcl.RL = inputLen[0];
                }
            }
            break;
            // Unknown message types return -3, which DoMsgCallback hands back unchanged to its
            // caller.
            default:
            return -3;
        }
        return 1;
    }

    public static int DoMsgCallback(HSSHCON pConnStruc, HMCL msg)
    {
        int     RetVal;
        Method  callback;

        // Returns 0 when the callback handled the message, -8375 when it returned 0, -8374 when it
        // returned -6, and other negative results unchanged; invocation exceptions map to -8371 to
        // -8373.
        if ((pConnStruc == null) || (msg == null))
            return -1;

        // RS is preset to 3 so that callers checking RS for 0 or 1 see "no answer" when there is
        // no callback or it fails before setting RS.
        msg.RS = 3;

        // With no callback installed the call counts as success (0) while RS stays 3.
        // Confirmations are therefore refused and input requests get no input.
        if ((callback = pConnStruc.pUC) == null)
            return 0;

        try {
            // The callback is invoked as a static method with the message and the caller's frame
            // object pCbFrm; MessageDefCallback has the required shape.
            RetVal = ((Integer)callback.invoke(null, msg, pConnStruc.pCbFrm)).intValue();

            // Any positive result counts as handled; MessageDefCallback returns 1, which becomes 0
            // here.
            if (RetVal > 0)
                RetVal = 0;
            else if (RetVal == 0)
                RetVal = -8375;
            else if (RetVal == -6)
                RetVal = -8374;

        } catch (IllegalAccessException e) {
            // Reflection failures are kept apart by code: access (-8371), argument mismatch
            // (-8372), and an exception thrown inside the callback (-8373).
            RetVal = -8371;
        } catch (IllegalArgumentException e) {
            RetVal = -8372;
        } catch (InvocationTargetException e) {
            RetVal = -8373;
        }

        return RetVal;
    }
    /****************************************************************************************/
    /**
    * @return  0 key matches, 1 key differs, 2 host not found
    */
    private static int SSH_CheckBufAndFilesForHostkey(
        byte[]  hostsBuf, int bufOffset, int bufLen,
        byte[]  firstFile, byte[] secondFile,
        byte[]  host, HSSHKY serverKey, HSSHKY foundKey,
        int[]   lineOut, byte[][] fileOut)
    {
        int     RetVal;

        // Checks the buffer first, then the first file, then the second. The first source that
        // yields 0 (match) or 1 (differs) wins, and 2 is returned when none knows the host.
        if (serverKey == null) return -1;

        if (fileOut != null)
            fileOut[0] = null;
        if (lineOut != null)
            lineOut[0] = 0;
        // A hit in the buffer leaves fileOut[0] null, which callers use to tell a buffer hit from
        // a file hit.
        if ((hostsBuf != null) && (bufLen > 0)) {
            RetVal = hsshkey.CheckHostInHostfileData(hostsBuf, bufOffset, bufLen,
                    host, 0, serverKey,
                    foundKey, lineOut);

            // Results of 2 or more and negative results both fall through to the next source, so a
            // read error in one source does not stop the search.
            if ((RetVal >= 0) && (RetVal < 2))
                return RetVal;
        }

        // The file that produced the hit is reported so warnings can name it; lineOut holds the
        // line from the same search.
        if (firstFile != null) {
            RetVal = hsshkey.CheckHostInHostfile(firstFile, 0, host, 0, serverKey,
                    foundKey, lineOut);

            if ((RetVal >= 0) && (RetVal < 2)) {
                if (fileOut != null)
                    fileOut[0] = firstFile;
                return RetVal;
            }
        }

        if (secondFile != null) {
            RetVal = hsshkey.CheckHostInHostfile(secondFile, 0, host, 0, serverKey,
                    foundKey, lineOut);

            if ((RetVal >= 0) && (RetVal < 2)) {
                if (fileOut != null)
                    fileOut[0] = secondFile;
                return RetVal;
            }
        }

        // Also reached when every source returned an error, so errors look like an unknown host to
        // the caller.
        return 2;
    }

    /**
    * @param noStore    nonzero: an unknown key is only confirmed, not stored
    * @param keySource  0: host key buffer, 1 or other: known hosts files
    */
    private static int SSH_CheckHostKey(HSSHCON pConnStruc, int noStore,
        int keySource)
    {
        // Returns 0 when the key is accepted, possibly after storing it, and a negative code
        // otherwise. noStore makes an unknown key only confirmable, and keySource selects the
        // buffer or one of two file pairs. checkIp adds a second lookup by IP text so mismatches
        // between the name entry and the IP entry can be reported.
        int      checkIp       = 0;
        int      ipLine        = 0;
        int      ipKeyMismatch = 0;
        int[]    lineOut       = new int[1];
        byte[]   hostIp        = new byte[1025];
        byte[]   hostAndIp     = new byte[1025];
        byte[][] strOut           = new byte[1][];
        byte[]   hostsBuf      = null;
        byte[]   secondaryHostsFile = null;
        byte[]   primaryHostsFile   = null;
        byte[]   ipFile        = null;
        HSSHCCFC pCfS = pConnStruc.pCfS;
        byte[]   hostName;
        SADDRIN  hostAddr;
        HSSHKY   serverKey;

        // Needs the host name, the peer address stored by SSH_ClientConnect and the server host
        // key pHy; any of them missing gives -1.
        if (((hostName = pConnStruc.pHN) == null) || ((hostAddr = pConnStruc.pHA) == null)
                || ((serverKey = pConnStruc.pHy) == null))
            return -1;

        // Flag 0x10000 requests the IP check; it can be switched off below for a local-type
        // address, a proxy setup or a host name that already is the IP text.
        int flags = pCfS.Cf;
        byte[][] cfgStrings = pCfS.CS;
        if ((flags & 0x10000) != 0) checkIp = 1;
        // When classifyAddressType returns 1, the IP check is dropped. With flag 0x80000 set and
        // no alias in CS[3], the whole check is skipped and the key is accepted.
        if (hcsock.classifyAddressType(hostAddr.In, hostAddr.AL) == 1) {
            checkIp = 0;
            if (((flags & 0x80000) != 0) && (cfgStrings[3] == null))
                return 0;
        }

        // With CS[4] set, the peer address is not used; a fixed placeholder replaces the IP text
        // and the IP check is turned off.
        if (cfgStrings[4] == null) {
            if (hcsock.getNameInfo(hostAddr, hostIp, 0, 1025, null, 0, 0, 2) != 0) return -8360;
        } else {
            hstring.copyBounded(hostIp, 0, hstring.toByteArray("<no hostip for proxy command>"), 0, 1025);
            checkIp = 0;
        }

        // When the host name already equals the numeric IP text, a second lookup would just repeat
        // the first, so it is skipped.
        if ((checkIp != 0) && (hstring.compareStrings(hostName, 0, hostIp, 0) == 0))
            checkIp = 0;
        // a configured alias replaces the host name
        if (cfgStrings[3] != null)
            hostName = cfgStrings[3];

        // foundKey receives the stored key from the host-name lookup; it is needed to compare
        // against the IP entry's stored key.
        HSSHKY foundKey;
        if ((foundKey = hsshkey.AllocSSHKeyStruc(pConnStruc.HK)) == null)
            return -2;

        // keySource 0 checks only the pHFB buffer at offset HFO for HFL bytes. 1 uses files CS[13]
        // (primary) and CS[12], and any other value uses CS[11] and CS[10]. With keySource 0 no
        // primary file exists, so new keys cannot be stored.
        if (keySource == 0) {
            hostsBuf = pConnStruc.pHFB;
        } else if (keySource == 1) {
            secondaryHostsFile = cfgStrings[12];
            primaryHostsFile   = cfgStrings[13];
        } else {
            secondaryHostsFile = cfgStrings[10];
            primaryHostsFile   = cfgStrings[11];
        }

        // The primary file is searched before the secondary one; hostMatchFile and hostLine
        // describe where the name entry was found.
        int hostStatus = SSH_CheckBufAndFilesForHostkey(hostsBuf, pConnStruc.HFO, pConnStruc.HFL,
            primaryHostsFile, secondaryHostsFile, hostName, serverKey, foundKey, lineOut, strOut);
        byte[] hostMatchFile = strOut[0];
        int hostLine = lineOut[0];
        int ipStatus;
        // The IP lookup uses its own key structure, since foundKey must stay intact for the
        // comparison below.
        if (checkIp != 0) {
            HSSHKY ipKey;
            if ((ipKey = hsshkey.AllocSSHKeyStruc(pConnStruc.HK)) == null) {
                hsshkey.FreeSSHKeyStruc(foundKey);
                return -2;
            }
            ipStatus = SSH_CheckBufAndFilesForHostkey(hostsBuf, pConnStruc.HFO, pConnStruc.HFL,
                primaryHostsFile, secondaryHostsFile, hostIp, serverKey, ipKey, lineOut, strOut);
            ipFile = strOut[0];
            ipLine = lineOut[0];
            // A mismatch is flagged only when the name entry differs from the server key and
            // either the IP entry does not also differ, or CmpSSHKeyStrucPubvalues of the two
            // stored keys returns nonzero.
            if (hostStatus == 1 && (ipStatus != 1 || hsshkey.CmpSSHKeyStrucPubvalues(foundKey, ipKey) != 0))
                ipKeyMismatch = 1;
            hsshkey.FreeSSHKeyStruc(ipKey);
        } else {
            // Copying hostStatus means the IP-specific check after the switch can never trigger,
            // since it needs hostStatus != 1 together with ipStatus == 1.
            ipStatus = hostStatus;
        }
        hsshkey.FreeSSHKeyStruc(foundKey);

        // RetVal stays 0 for a known, matching host and for any status outside 0..2.
        int RetVal = 0;
        switch (hostStatus) {
            // A known host whose IP is not yet recorded gets an IP-only entry in the primary file,
            // but only when storing is allowed and a primary file exists.
            case 0:
                if (checkIp != 0 && ipStatus == 2 && noStore == 0 && primaryHostsFile != null)
                    RetVal = hsshkey.AddHostToHostFile(primaryHostsFile, 0, hostIp, 0, serverKey);
                break;
            // Changed key: the user is warned with MT 1 (only on an IP mismatch) and then MT 2,
            // unless NMF suppresses messages. The warnings cannot stop the connection; only CN[6]
            // decides.
            case 1:
            {
                HMCL hmcl;
                // The structure sizes match the MT 1 layout MessageDefCallback checks: three
                // numbers and three arrays.
                if (checkIp != 0 && ipKeyMismatch != 0 && pConnStruc.NMF == 0 && (hmcl = AllocMsgStruc(3, 3)) != null) {
                    hmcl.MT = 1;
                    hmcl.NA[0] = pConnStruc.HK;
                    hmcl.NA[1] = ipStatus;
                    hmcl.NA[2] = ipLine;
                    hmcl.AA[0] = hostName;
                    hmcl.AA[1] = hostIp;
                    hmcl.AA[2] = ipFile;
                    DoMsgCallback(pConnStruc, hmcl);
                    FreeMsgStruc(hmcl);
                }
                if (pConnStruc.NMF == 0) {
                    hmcl = AllocMsgStruc(2, 3);
                    if (hmcl != null) {
                        // The fingerprint goes into strOut[0], which is free to reuse because
                        // ipFile was copied out of it above.
                        hsshkey.GenSSH_KeyFingerPrint(serverKey, 1, 0, strOut, null);
                        hmcl.MT = 2;
                        hmcl.NA[0] = pConnStruc.HK;
                        hmcl.NA[1] = hostLine;
                        hmcl.AA[0] = strOut[0];
                        hmcl.AA[1] = primaryHostsFile;
                        hmcl.AA[2] = hostMatchFile;
                        DoMsgCallback(pConnStruc, hmcl);
                        FreeMsgStruc(hmcl);
                    }
                }
                // A nonzero CN[6] refuses a changed key outright with -8365; with 0 the connection
                // continues with reduced options.
                if (pCfS.CN[6] != 0) {
                    RetVal = -8365;
                    break;
                }
                // changed host key accepted: clear option flags 0x20, 1, 2 and drop all forwardings
                if ((flags & 0x20) != 0)
                    flags &= ~0x20;
                // Clearing the bits only when set gives the same result as masking them
                // unconditionally; the updated flags are written back to the configuration, so
                // they persist for this connection.
                if ((flags & 1) != 0)
                    flags &= ~1;
                if ((flags & 2) != 0)
                    flags &= ~2;
                pCfS.Cf = flags;
                // Both forwarding lists are freed and their counts zeroed only if at least one of
                // them is non-empty.
                if (pCfS.LC == 0 && pCfS.RC == 0)
                    break;
                hsshccfg.FreeFwdArray(pCfS.LF, pCfS.LC);
                hsshccfg.FreeFwdArray(pCfS.RF, pCfS.RC);
                pCfS.LC = 0;
                pCfS.RC = 0;
                break;
            }
            case 2:
            {
                // Unknown host. CN[6] decides: 1 rejects, 2 asks the user, and other values accept
                // without asking.
                int strictMode = pCfS.CN[6];
                // With noStore the key is never written. Mode 1 fails with -8361, mode 2 asks with
                // the not-stored note and fails with -8362 unless RS is 1, and other modes accept
                // silently.
                if (noStore != 0) {
                    if (strictMode != 2) {
                        if (strictMode == 1)
                            RetVal = -8361;
                        break;
                    }
                    // With NMF set no question can be asked, so accepted stays 0 and mode 2 fails.
                    int accepted = 0;
                    if (pConnStruc.NMF == 0) {
                        HMCL hmcl = AllocMsgStruc(2, 3);
                        if (hmcl != null) {
                            hsshkey.GenSSH_KeyFingerPrint(serverKey, 1, 0, strOut, null);
                            hmcl.MT = 4;
                            hmcl.NA[0] = pConnStruc.HK;
                            hmcl.NA[1] = 1;
                            hmcl.AA[0] = hostName;
                            hmcl.AA[1] = hostIp;
                            hmcl.AA[2] = strOut[0];
                            DoMsgCallback(pConnStruc, hmcl);
                            if (hmcl.RS == 1)
                                accepted = 1;
                            FreeMsgStruc(hmcl);
                        }
                    }
                    if (accepted == 0)
                        RetVal = -8362;
                    break;
                }
                // This branch is entered for modes other than 1, except mode 2 with messages
                // suppressed. Mode 1, and mode 2 with NMF set, fall to -8363 below.
                if (strictMode != 1 && (strictMode != 2 || pConnStruc.NMF == 0)) {
                    // Mode 2 asks with MT 4 and a not-stored flag of 0; anything but RS 1,
                    // including a missing callback (RS 3), rejects with -8364.
                    if (strictMode == 2) {
                        int accepted = 0;
                        HMCL hmcl = AllocMsgStruc(2, 3);
                        if (hmcl != null) {
                            hsshkey.GenSSH_KeyFingerPrint(serverKey, 1, 0, strOut, null);
                            hmcl.MT = 4;
                            hmcl.NA[0] = pConnStruc.HK;
                            hmcl.NA[1] = 0;
                            hmcl.AA[0] = hostName;
                            hmcl.AA[1] = hostIp;
                            hmcl.AA[2] = strOut[0];
                            DoMsgCallback(pConnStruc, hmcl);
                            if (hmcl.RS == 1)
                                accepted = 1;
                            FreeMsgStruc(hmcl);
                        }
                        if (accepted == 0) {
                            RetVal = -8364;
                            break;
                        }
                    }
                    byte[] hostEntry;
                    // When the IP check is active and the IP is also unknown, one entry covering
                    // both name and IP text is stored; otherwise only the name (or alias) is
                    // stored.
                    if (checkIp != 0 && ipStatus == 2) {
                        // store the entry as "host,ip"
                        int len = hstring.copyBounded(hostAndIp, 0, hostName, 0, 1023);
                        // The name is copied with a 1023-byte limit, so the comma and terminator
                        // still fit; the IP text is then appended within the remaining 1025-byte
                        // space.
                        hostAndIp[len++] = ',';
                        hostAndIp[len] = 0;
                        hostAndIp[hstring.appendBytes(hostAndIp, 0, hostIp, 0, 1025 - len - 1)] = 0;
                        hostEntry = hostAndIp;
                    } else {
                        hostEntry = hostName;
                    }
                    // Without a primary file the key is accepted but not stored, and RetVal stays
                    // 0.
                    if (primaryHostsFile != null)
                        RetVal = hsshkey.AddHostToHostFile(primaryHostsFile, 0, hostEntry, 0, serverKey);
                    break;
                }
                RetVal = -8363;
                break;
            }
            default:
                break;
        }

        // Any failure from the switch is final; the IP mismatch handling below runs only after a
        // successful host result.
        if (RetVal != 0)
            return RetVal;

        // The name entry matched or was new, but the IP entry holds a different key.
        if (checkIp != 0 && hostStatus != 1 && ipStatus == 1) {
            int strictMode = pCfS.CN[6];
            byte[] hostFile = null;
            // The condition always holds in this block, so hostFile is the file where the name
            // entry matched, or null for a buffer hit or a new host.
            if (hostStatus != 1)
                hostFile = hostMatchFile;
            // Mode 2 asks with MT 3 and its ask flag set, and refusal gives -8367. Another nonzero
            // mode rejects with -8366 without asking, and mode 0 accepts.
            if (strictMode == 2 && pConnStruc.NMF == 0) {
                int accepted = 0;
                HMCL hmcl = AllocMsgStruc(4, 4);
                if (hmcl != null) {
                    hmcl.MT = 3;
                    hmcl.NA[0] = pConnStruc.HK;
                    hmcl.NA[1] = 1;
                    hmcl.NA[2] = ipLine;
                    hmcl.NA[3] = hostLine;
                    hmcl.AA[0] = hostName;
                    hmcl.AA[1] = hostIp;
                    hmcl.AA[2] = ipFile;
                    hmcl.AA[3] = hostFile;
                    DoMsgCallback(pConnStruc, hmcl);
                    if (hmcl.RS == 1)
                        accepted = 1;
                    FreeMsgStruc(hmcl);
                }
                if (accepted == 0)
                    RetVal = -8367;
            } else if (strictMode != 0) {
                RetVal = -8366;
            }
        }

        return RetVal;
    }
    /****************************************************************************************/
    public static int SSH_VerifyHostKey(HSSHCON pConnStruc)
    {
        // Returns 0 as soon as one source accepts the key, otherwise -8370. Every specific failure
        // code from SSH_CheckHostKey, for example -8365 for a changed key, is replaced by -8370.
        if (pConnStruc == null) return -1;
        HSSHCCFC pCfS;
        if ((pCfS = pConnStruc.pCfS) == null) return -1;

        int     RetVal;

        // The buffer is checked first with noStore 1, so a key found only there is never written
        // to a file. A rejection here still lets the files decide.
        if (pConnStruc.pHFB != null && (RetVal = SSH_CheckHostKey(pConnStruc, 1, 0)) == 0)
            return RetVal;

        // The files are consulted only if at least one of CS[12] and CS[13] passes checkAccess
        // with mode 4; then the check runs with keySource 1, which allows storing.
        byte[] firstFile  = pCfS.CS[12];
        byte[] secondFile = pCfS.CS[13];
        if ((secondFile != null && hstream.checkAccess(secondFile, 0, 4) == 0
                || firstFile != null && hstream.checkAccess(firstFile, 0, 4) == 0)
                && (RetVal = SSH_CheckHostKey(pConnStruc, 0, 1)) == 0)
            return RetVal;

        return -8370;
    }

    public static int SSH_VerifyHostKeyCb(HSSHCON pConnStruc)
    {
        // Has the signature of a callback taking only the connection and adds no behaviour of its
        // own.
        return SSH_VerifyHostKey(pConnStruc);
    }
    /*############################## Authentication Section #######################################*/
    public static void SSH_FreePrefProposals(HSSHCON pConnStruc)
    {
        if (pConnStruc == null) return;
        // Clears exactly ten slots, so PPA must have at least ten entries; a null connection is
        // ignored.
        byte[][] proposals = pConnStruc.PPA;

        for (int ix = 0; ix < 10; ix++) proposals[ix] = null;
    }

    private static byte[] GetCanonPropList(byte[] propList)
    {
        byte[][] listOut = new byte[1][];

        // Returns null both for a null list and when GenCanonicList fails, and
        // SSH_GenPrefProposals treats either case as an allocation failure.
        if (propList == null) return null;

        if (hstrhlp.GenCanonicList(propList, 0,
                hstring.byteLength(propList, 0),
                listOut, null) != 0)
            return null;

        return listOut[0];
    }

    private static int SSH_GenPrefProposals(HSSHCON pConnStruc)
    {
        // Fills PPA slots: 0 key exchange (always the default), 1 host key algorithms, 2/3
        // ciphers, 4/5 MACs and 6/7 compression, one slot per direction. Slots 8 and 9 are not
        // touched here.
        HSSHCCFC      pCfS;

        if (pConnStruc == null) return -1;
        if ((pCfS = pConnStruc.pCfS) == null) return -1;

        // Configured lists are CS[16] for host keys, CS[6] for ciphers and CS[7] for MACs; a null
        // entry selects the class default.
        byte[][]  cfgStrings  = pCfS.CS;
        byte[][]  proposals  = pConnStruc.PPA;

        // The chain short-circuits at the first null result, so later slots stay as they were. All
        // ten are then cleared and -2 returned, which leaves no partial proposal set.
        if (((proposals[0] = hstrhlp.JStrdup(DefKeyExchangeMethodList)) == null) ||
            ( (cfgStrings[16] == null) ?
              ((proposals[1] = hstrhlp.JStrdup(DefHostKeyAlgorsList)) == null) :
              ((proposals[1] = GetCanonPropList(cfgStrings[16])) == null)) ||
            ( (cfgStrings[6] == null) ?
              (((proposals[2] = hstrhlp.JStrdup(DefCipherAlgorsList)) == null) ||
              ((proposals[3] = hstrhlp.JStrdup(DefCipherAlgorsList)) == null)) :
              (((proposals[2] = GetCanonPropList(cfgStrings[6])) == null) ||
              ((proposals[3] = GetCanonPropList(cfgStrings[6])) == null))) ||
            ( (cfgStrings[7] == null) ?
              (((proposals[4] = hstrhlp.JStrdup(DefHMacAlgorsList)) == null) ||
              ((proposals[5] = hstrhlp.JStrdup(DefHMacAlgorsList)) == null)) :
              (((proposals[4] = GetCanonPropList(cfgStrings[7])) == null) ||
              ((proposals[5] = GetCanonPropList(cfgStrings[7])) == null))) ||
            ( ((pCfS.Cf & 0x20000) != 0) ?
              (((proposals[6] = hstrhlp.JStrdup(DefComprAlgorsList)) == null) ||
              ((proposals[7] = hstrhlp.JStrdup(DefComprAlgorsList)) == null)) :
              (((proposals[6] = hstrhlp.JStrdup("none")) == null) ||
                ((proposals[7] = hstrhlp.JStrdup("none")) == null)) ) ) {
            SSH_FreePrefProposals(pConnStruc);
            return -2;
        }

        return 0;
    }
    /*--- V2 Process fn -----------------------------------------------*/
    public static int SSH_ProcessV2KeyExchange(HSSHCON pConnStruc)
    {
        // Proposals are built first because SSH_KexSetup reads PPA; on any failure they are freed
        // again before returning.
        int         RetVal;
        byte[][]    listOut = new byte[1][];

        if (pConnStruc == null)
            return -1;

        HSSHCCFC    pCfS;
        if ((pCfS = pConnStruc.pCfS) == null)
            return -1;

        if ((RetVal = SSH_GenPrefProposals(pConnStruc)) != 0) return RetVal;

        kex: {
            // BF bit 0x1000 from the server's version suffix removes AES entries from both cipher
            // lists, and each cleaned list replaces its slot.
            if ((pConnStruc.BF & 0x1000) != 0) {
                byte[][] proposals = pConnStruc.PPA;
                if ((RetVal = hsshmisc.SSH_RemoveAESProposalsFromList(proposals[2], listOut)) != 0)
                    break kex;
                proposals[2] = listOut[0];
                if ((RetVal = hsshmisc.SSH_RemoveAESProposalsFromList(proposals[3], listOut)) != 0)
                    break kex;
                proposals[3] = listOut[0];
            }

            // After setup, the exchange itself runs on the threads woken below; this method only
            // waits for their result.
            if ((RetVal = hsshkex.SSH_KexSetup(pConnStruc)) != 0)
                break kex;

            // HKV and KC are set before the threads are woken, so the waiting loop can later read
            // KC as the other side's outcome.
            pConnStruc.HKV       = 1;
            pConnStruc.KC        = 0;
            // Under pDS the mode DM becomes 1 and the result fields are reset before the worker
            // threads are woken. The counters REC and SVC are raised only from 0 to 1, so repeated
            // wakeups never stack up.
            synchronized (pConnStruc.pDS) {
                pConnStruc.DM       = 1;
                pConnStruc.DRe      = 0;
                pConnStruc.DEC      = 0;
                pConnStruc.DEF     |= 1;

                // PRF bit 8 suppresses waking the PRW thread; the SEW thread is woken regardless.
                if ((pConnStruc.PRF & 8) == 0) {
                    synchronized (pConnStruc.PRW) {
                        if (pConnStruc.REC == 0) pConnStruc.REC++;
                        pConnStruc.PRW.notify();
                    }
                }

                synchronized (pConnStruc.SEW) {
                    if (pConnStruc.SVC == 0) pConnStruc.SVC++;
                    pConnStruc.SEW.notify();
                }
            }

            // wait until the receiving thread has finished the key exchange
            while (true) {
                // DEC is polled under DSW with 200 ms waits, so a missed notify delays this loop
                // by at most one interval. Interrupts are swallowed and the wait simply continues.
                synchronized (pConnStruc.DSW) {
                    if (pConnStruc.DEC == 0) {
                        try { pConnStruc.DSW.wait(200L); }
                        catch (InterruptedException e) { }
                        continue;
                    }
                    // One completion signal is consumed, and the snapshot below resets DEC to 0 in
                    // any case.
                    pConnStruc.DEC--;
                }
                int done;
                // The mode goes back to 0 and DRe and DD are read in one pDS block, so the result
                // fields cannot change between the two reads.
                synchronized (pConnStruc.pDS) {
                    pConnStruc.DM        = 0;
                    pConnStruc.ARe       = 0;
                    RetVal             = pConnStruc.DRe;
                    done               = pConnStruc.DD;
                    pConnStruc.DEC       = 0;
                    pConnStruc.DEF      &= ~1;
                }
                // A nonzero DRe from the worker side wins over the DD/KC interpretation below.
                if (RetVal != 0)
                    break;
                // DD 0 means the exchange did not finish: -8320 when KC is nonzero, -8321
                // otherwise. DD set but KC still 0 gives -8322.
                if (done == 0) {
                    if (pConnStruc.KC != 0) {
                        RetVal = -8320;
                        break;
                    }
                    RetVal = -8321;
                    break;
                }
                if (pConnStruc.KC == 0)
                    RetVal = -8322;
                break;
            }
        }

        // On success PPA keeps the proposals for later use; only failures release them here.
        if (RetVal != 0) SSH_FreePrefProposals(pConnStruc);
        return RetVal;
    }
    /****************************************************************************************/
    public static int CheckAuthAlgorList(byte[] list, int off, int len)
    {
        // Checks a comma-separated list against the five method names, passing 1 and 5 as further
        // bounds; the result is whatever mapListItems reports.
        return hstrhlp.mapListItems(list, off, len,
            pAuthNamesArr, AuthNamesToAlgorTab, 1, 5,
            0, null, null);
    }

    public static void SSH_FreeAuthStruc(HSAUTCC pAuthStruc)
    {
        // Releases every reference the authentication state holds and resets the public key fields
        // to the values SSH_AllocInitAuthStruc sets, so the structure is back to its start state.
        if (pAuthStruc == null) return;
        pAuthStruc.pSU = null;
        pAuthStruc.pLU = null;
        pAuthStruc.pDS = null;
        pAuthStruc.pSN = null;
        pAuthStruc.pPL = null;
        pAuthStruc.pAC = null;
        pAuthStruc.pAS = null;

        // Dropping the method entries means the E masks zeroed by SSH_UserAuthStart do not carry
        // over to a new structure.
        for (int ix = 0; ix < 5; ix++)
        {
            if (pAuthStruc.AM[ix] != null) {
                pAuthStruc.AM[ix] = null;
            }
        }

        // pCK is the same array as the connection's pCH, since SSH_UserAuthV2Processor assigns it
        // directly. Freeing and nulling its first KC entries therefore empties those slots in the
        // connection too.
        HSSHKY[] clientKeys = pAuthStruc.pCK;
        if (clientKeys != null)
        {
            int elecount;
            if ((elecount = pAuthStruc.KC) > 0) {
                for (int ix = 0; ix < elecount; ix++) {
                    hsshkey.FreeSSHKeyStruc(clientKeys[ix]);
                    clientKeys[ix] = null;
                }
            }
            pAuthStruc.KC = 0;
        }
        pAuthStruc.pAM = null;

        // pAP is freed only when AIH is -1; keys with AIH 0 or above belong to the configuration's
        // PK array and stay alive.
        if (pAuthStruc.AIH == -1)        hsshkey.FreeSSHKeyStruc(pAuthStruc.pAP);

        pAuthStruc.pAP = null;
        pAuthStruc.FI  = -1;
        pAuthStruc.AIH = -2;
    }

    private static HSAUTCC SSH_AllocInitAuthStruc()
    {
        // FI -1 means no public key query is pending, and AIH -2 means no identity index is bound.
        HSAUTCC  pAuthStruc = new HSAUTCC();
        if (pAuthStruc == null) return null;
        pAuthStruc.FI  = -1;
        pAuthStruc.AIH = -2;
        int RetVal = 0;

      // All five method entries are built from the static tables. Any failure frees what was built
      // and returns null, so a non-null result always has all five entries.
      validloop: for (int ix = 0; ix < 5; ix++) {
            HSSHAM hsshams;

            if ((hsshams = new HSSHAM()) == null) {
                RetVal = -2;
                break validloop;
            }

            if ((hsshams.A = hstrhlp.JStrdup(
                pAuthNamesArr[ix])) == null) {
                RetVal = -2;
                break validloop;
            }
            // For example, index 2 (keyboard-interactive) gets S 2, enable mask 2112 and disable
            // mask 16384. Index 0 (none) gets E 0 and therefore never passes
            // SSH_CheckAuthMethodUsable.
            hsshams.S = AuthStartFunctIndexArr[ix];
            hsshams.E = AuthMasksArr[ix * 2];
            hsshams.D = AuthMasksArr[ix * 2 + 1];
            pAuthStruc.AM[ix] = hsshams;
        }

        // The labelled break jumps here with RetVal -2, and the partly built structure is
        // released.
        if (RetVal != 0) {
            SSH_FreeAuthStruc(pAuthStruc);
            pAuthStruc = null;
        }

        return pAuthStruc;
    }

    /**
    * Clears the state of a pending public key authentication.
    */
    private static void SSH_ClearPubAuthState(HSAUTCC pAuthStruc)
    {
        // Called after every server reply to a public key attempt, so a stale pending key cannot
        // be matched by a later PK_OK-style reply.
        if (pAuthStruc == null) return;

        // the key is owned here only when AIH is -1
        if ((pAuthStruc.pAP != null) && (pAuthStruc.AIH == -1))
            hsshkey.FreeSSHKeyStruc(pAuthStruc.pAP);
        // With FI -1, SSH_AuthPubkeyOkCb will not sign until SSH_SendPubkeyTest records a new
        // pending key.
        pAuthStruc.pAP = null;
        pAuthStruc.AIH = -2;
        pAuthStruc.FI  = -1;
    }

    /**
    * Builds the comma separated list of authentication methods enabled by the configuration.
    */
    private static int SSH_GenPrefAuthMethodsList(HSSHCCFC pCfS,
        HSAUTCC pAuthStruc)
    {
        // Builds pPL, the client's preference list, from the AM table order and the configuration
        // flags; it is used when CS[15] does not supply a list.
        byte[][] listBuf = new byte[1][];
        int cfgFlags = pCfS.Cf;
        HFIFO hFifo;

        // The names are collected in a FIFO buffer, which is copied into a byte array at the end
        // and freed on every path.
        if ((hFifo = hsshbuf.AllocFifo()) == null) return -2;

        int RetVal = 0;
        for (int ix = 0; ix < 5; ix++) {
            HSSHAM hsshams = pAuthStruc.AM[ix];
            byte[] name;

            // A method is included when E is nonzero, E shares a bit with Cf, and D does not share
            // a bit with Cf. For example, Cf = 32 | 256 gives "password,publickey", since
            // keyboard-interactive's 2112 and hostbased's 1024 share no bits with it.
            if ((hsshams == null) || ((name = hsshams.A) == null) || (hsshams.E == 0)
                    || ((hsshams.E & cfgFlags) == 0)
                    || (hsshams.D != 0) && ((hsshams.D & cfgFlags) != 0))
                continue;
            // The current data count decides whether a comma separator is needed, so the first
            // name gets none.
            if ((RetVal = hsshbuf.FifoGetDataCnt(hFifo)) < 0)
                break;
            if ((RetVal > 0) && ((RetVal = hsshbuf.FifoPutByte(hFifo, (byte)',')) != 0))
                break;
            if ((RetVal = hsshbuf.FifoAppendData(hFifo, name, 0, hstring.byteLength(name, 0))) != 0)
                break;
        }

        // A zero byte terminates the list. With no method enabled the list is just that
        // terminator, an empty string, and GetNextUsableAuthMethod then finds nothing.
        if ((RetVal == 0) && ((RetVal = hsshbuf.FifoPutByte(hFifo, (byte)0)) == 0) &&
                ((RetVal = hsshbuf.FifoGetBuffer(hFifo, listBuf)) >= 0)) {
            byte[] list;
            if ((list = hstring.duplicateBytes(listBuf[0], RetVal)) == null)
                RetVal = -2;
            else {
                // An older list is simply replaced; the structure holds only this one preference
                // list.
                if (pAuthStruc.pPL != null) pAuthStruc.pPL = null;
                pAuthStruc.pPL = list;
            }
        }

        hsshbuf.FreeFifo(hFifo);
        return RetVal;
    }

    private static HSSHAM FindAuthMethodByName(
        HSAUTCC pAuthStruc, byte[] name, int nameOff, int nameLen)
    {
        // Returns the first AM entry whose name compares equal over nameLen bytes at nameOff, or
        // null when nothing matches or an argument is null.
        if ((pAuthStruc == null) || (name == null)) return null;
        HSSHAM hsshams;

        // Entries dropped by SSH_FreeAuthStruc are null and skipped, so the search stays valid on
        // a partially released structure.
        for (int ix = 0; ix < 5; ix++)
            if (((hsshams = pAuthStruc.AM[ix]) != null) &&
                (hsshams.A != null) &&
                (hstring.compareBounded(name, nameOff, hsshams.A,
                                0, nameLen) == 0))
                return hsshams;

        return null;
    }

    /**
    * @return      0 not usable, 1 usable, -1 invalid arguments
    */
    private static int SSH_CheckAuthMethodUsable(HSSHCCFC pCfS,
        HSSHAM hsshams)
    {
        // Uses the same rule as SSH_GenPrefAuthMethodsList. Setting E to 0 makes a method unusable
        // for the rest of this authentication, whatever Cf holds.
        if ((pCfS == null) || (hsshams == null)) return -1;
        int mask;

        if ((mask = hsshams.E) == 0) return 0;
        if ((pCfS.Cf & mask) == 0) return 0;

        // A disable mask of 0 means no flag can veto the method.
        if ((mask = hsshams.D) == 0) return 1;
        if ((pCfS.Cf & mask) != 0) return 0;

        return 1;
    }

    public static int SSH_UserAuthV2Processor(HSSHCON pConnStruc)
    {
        // Requests the user authentication service, prepares the authentication state, sends the
        // "none" request and then waits for the worker threads to report success or failure.
        byte[][] strOut = new byte[1][];

        if (pConnStruc == null) return -1;
        HSSHCCFC pCfS;
        if ((pCfS = pConnStruc.pCfS) == null) return -1;
        byte[][] cfgStrings = pCfS.CS;

        // Resets the shared dispatch state before the service request, so a result left from key
        // exchange cannot be taken as this phase's answer.
        synchronized (pConnStruc.pDS) {
            pConnStruc.DM  = 0;
            pConnStruc.ARe = 0;
            pConnStruc.DD  = 0;
            pConnStruc.DEC = 0;
            pConnStruc.DEF |= 1;
        }

        int RetVal;
        // pPTS guards packet building, so no other thread can interleave fields into this packet;
        // the same lock is taken around every send in this file.
        synchronized (pConnStruc.pPTS) {
            if ((RetVal = hsshpkt.SSH_PktStart(pConnStruc, 5)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, hstring.toByteArray("ssh-userauth"), 0)) == 0)
                RetVal = hsshpkt.SSH_PktSend(pConnStruc);
        }
        if (RetVal != 0) return RetVal;

        if ((RetVal = hsshpkt.SSH_PktWriteWait(pConnStruc)) != 0) return RetVal;

        // The reply must be message type 6: a negative read passes through, 0 gives -8351 and any
        // other type -8352.
        int msgType = hsshpkt.SSH_PktRead(pConnStruc);
        if (msgType < 0) return msgType;
        if (msgType == 0) return -8351;
        if (msgType != 6) return -8352;

        int remaining;
        // The reply may carry one service name string; anything after it is rejected with -8353,
        // and a negative remaining count is returned as the error.
        if ((remaining = hsshpkt.SSH_PktRemaining(pConnStruc)) < 0) return remaining;
        if (remaining > 0) {
            if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return RetVal;
            if ((remaining = hsshpkt.SSH_PktRemaining(pConnStruc)) != 0) {
                if (remaining > 0)
                    remaining = -8353;
                return remaining;
            }
        }

        HSAUTCC pAuthStruc;
        if ((pAuthStruc = SSH_AllocInitAuthStruc()) == null) return -2;

        // Flag 0x800 also sets 0x40; both bits lie in keyboard-interactive's enable mask 2112, so
        // either one enables that method.
        if ((pCfS.Cf & 0x800) != 0)
            pCfS.Cf |= 0x40;

        auth: {
            // CS[15] replaces the generated preference list entirely; it is copied as given,
            // without the mask filtering.
            if (cfgStrings[15] != null) {
                if ((pAuthStruc.pPL = hstring.duplicateBytes(cfgStrings[15], 0)) == null) {
                    RetVal = -2;
                    break auth;
                }
            } else if ((RetVal = SSH_GenPrefAuthMethodsList(pCfS, pAuthStruc)) != 0) {
                break auth;
            }

            // RetVal is preset to -2 so that any failed duplicate in the chain below returns an
            // allocation error.
            RetVal = -2;
            if ((pAuthStruc.pSU = hstring.duplicateBytes(pCfS.CS[8], 0)) != null
                    && (pAuthStruc.pLU = hstring.duplicateBytes(pCfS.CS[9], 0)) != null
                    && (pAuthStruc.pDS = hstring.duplicateBytes(pConnStruc.pHN, 0)) != null) {
                // pDS is the lowercased host name; it is used in the password prompt as user@host.
                hstring.Strlower(pAuthStruc.pDS, 0);
                if ((pAuthStruc.pSN = hstrhlp.JStrdup("ssh-connection")) != null) {
                    // The connection's client host keys are shared, not copied;
                    // SSH_StartAuthHostbased takes keys out of this array and frees them.
                    pAuthStruc.pCK = pConnStruc.pCH;
                    pAuthStruc.KC  = pConnStruc.CHC;
                    // The "none" entry starts the exchange; its result and the server's reply
                    // drive all further methods through the callbacks.
                    if ((pAuthStruc.pAM = FindAuthMethodByName(pAuthStruc, hstring.toByteArray("none"), 0, 4)) == null) {
                        RetVal = -8354;
                    } else {
                        // pASt is published before sending so the reply callbacks running on other
                        // threads find the authentication state.
                        pConnStruc.pASt = pAuthStruc;
                        if (SSH_StartUserAuthNone(pConnStruc) == 0) {
                            // As in key exchange, mode DM 2 is set and both worker threads are
                            // woken, with REC and SVC raised only from 0.
                            synchronized (pConnStruc.pDS) {
                                pConnStruc.DM  = 2;
                                pConnStruc.DRe = 0;
                                pConnStruc.DEC = 0;
                                pConnStruc.DEF |= 1;

                                if ((pConnStruc.PRF & 8) == 0) {
                                    synchronized (pConnStruc.PRW) {
                                        if (pConnStruc.REC == 0) pConnStruc.REC++;
                                        pConnStruc.PRW.notify();
                                    }
                                }

                                synchronized (pConnStruc.SEW) {
                                    if (pConnStruc.SVC == 0) pConnStruc.SVC++;
                                    pConnStruc.SEW.notify();
                                }
                            }

                            // wait until the receiving thread has finished the authentication
                            while (true) {
                                // Same polling scheme as key exchange: wait on DSW in 200 ms steps
                                // until a completion is signalled, then take a snapshot under pDS.
                                synchronized (pConnStruc.DSW) {
                                    if (pConnStruc.DEC == 0) {
                                        try { pConnStruc.DSW.wait(200L); }
                                        catch (InterruptedException e) { }
                                        continue;
                                    }
                                    pConnStruc.DEC--;
                                }
                                int done;
                                synchronized (pConnStruc.pDS) {
                                    pConnStruc.DM  = 0;
                                    pConnStruc.ARe = 0;
                                    RetVal       = pConnStruc.DRe;
                                    done         = pConnStruc.DD;
                                    pConnStruc.DEC = 0;
                                    pConnStruc.DEF &= ~1;
                                }
                                // DD is set by SSH_AuthSuccessCb together with AS 1. DD 0 gives
                                // -8356 if AS is nonzero and -8357 otherwise, and DD without AS
                                // gives -8358.
                                if (RetVal != 0)
                                    break;
                                if (done == 0) {
                                    if (pAuthStruc.AS != 0) {
                                        RetVal = -8356;
                                        break;
                                    }
                                    RetVal = -8357;
                                    break;
                                }
                                if (pAuthStruc.AS == 0)
                                    RetVal = -8358;
                                break;
                            }
                        } else {
                            RetVal = -8355;
                        }
                    }
                }
            }
        }

        // pASt is cleared before freeing, so a late callback finds no state and returns -1 instead
        // of using released data.
        pConnStruc.pASt = null;
        SSH_FreeAuthStruc(pAuthStruc);
        return RetVal;
    }

    public static int SSH_DispAuthMsgIDErrCb(HSSHCON pConnStruc)
    {
        // Returned for an authentication message that arrives where it does not fit; the fixed
        // code tells the caller which phase rejected it.
        return -8328;
    }

    public static int SSH_DispAuthBannerCb(HSSHCON pConnStruc)
    {
        byte[][] strOut = new byte[1][];
        int RetVal;

        // Both strings must be read so the packet is consumed fully; the language tag is read and
        // dropped.
        if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return RetVal;
        byte[] banner = strOut[0];
        // language tag
        if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return RetVal;

        // Only banners with at least one non-blank character are shown, as MT 5. The callback's
        // result is ignored, so a failing dialog does not end authentication.
        int len = hstring.byteLength(banner, 0);
        // show the banner unless it consists of whitespace only
        if (len > 0 && hstrhlp.skipBlankChars(banner, 0, len, 1, 0) != len) {
            HMCL hmcl;
            if ((hmcl = AllocMsgStruc(0, 1)) == null) return -2;
            hmcl.MT = 5;
            hmcl.AA[0] = banner;
            DoMsgCallback(pConnStruc, hmcl);
            FreeMsgStruc(hmcl);
        }
        return 0;
    }

    public static int SSH_AuthSuccessCb(HSSHCON pConnStruc)
    {
        // Clears any pending public key state, then sets AS and DD; the processor's wait loop
        // reads DD as done and AS as success.
        if (pConnStruc == null) return -1;
        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;

        SSH_ClearPubAuthState(pAuthStruc);
        pAuthStruc.AS    = 1;
        pConnStruc.DD     = 1;
        return 0;
    }

    public static int SSH_AuthFailCb(HSSHCON pConnStruc)
    {
        byte[][] strOut = new byte[1][];

        if (pConnStruc == null) return -1;

        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;

        int RetVal;
        // The reply carries the methods the server still allows and a partial-success byte. The
        // byte is read only so the packet is consumed, and its value does not affect what happens
        // next.
        if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return RetVal;
        byte[] methods = strOut[0];

        // partial success flag
        if ((RetVal = hsshpkt.SSH_PktGetByte(pConnStruc)) < 0) return RetVal;

        // Extra data after these fields is treated as a malformed reply (-8327).
        if (hsshpkt.SSH_PktRemaining(pConnStruc) != 0) return -8327;

        // A non-null list makes SSH_UserAuthStart discard the stored list, so candidate selection
        // restarts from the full preference list. Methods whose E was zeroed remain skipped.
        SSH_ClearPubAuthState(pAuthStruc);
        return SSH_UserAuthStart(pConnStruc, methods);
    }

    public static int SSH_AuthPubkeyOkCb(HSSHCON pConnStruc)
    {
        // Handles the server's answer to a public key query. If it names the key recorded by
        // SSH_SendPubkeyTest, a signed request is sent; otherwise the next key or method is tried.
        int      sent        = 0;
        byte[]   keyAlgName  = null;
        HFIFO    hFifo       = null;
        HSSHKY   offeredKey  = null;
        int[]    lenOut     = new int[1];
        byte[][] strOut     = new byte[1][];
        HSSHKY[] keyOut      = new HSSHKY[1];

        if (pConnStruc == null) return -1;

        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;

        // ARe is cleared at once, because the pending query this flag marks is being answered now.
        synchronized (pConnStruc.pDS) {
            pConnStruc.ARe  = 0;
        }

        int RetVal;
        // With BF bit 0x200 the reply carries only the key blob, so the algorithm name is taken
        // from the blob's first string instead.
        if ((pConnStruc.BF & 0x200) == 0) {
            if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0)
                return RetVal;
            keyAlgName = strOut[0];
        }

        if ((RetVal = hsshpkt.SSH_PktGetString(pConnStruc, strOut, lenOut)) != 0) return RetVal;
        byte[] keyBlob = strOut[0];
        int blobLen = lenOut[0];

        // The reply must end after the blob; trailing data gives -8332 and keeps the pending state
        // for now.
        if (hsshpkt.SSH_PktRemaining(pConnStruc) != 0)
            return -8332;

        int error = 0;
        check: {
            if (keyAlgName == null) {
                // take the algorithm name from the key blob
                if ((hFifo = hsshbuf.AllocFifo()) == null) {
                    error = -2;
                    break check;
                }
                if ((error = hsshbuf.FifoAppendData(hFifo, keyBlob, 0, blobLen)) != 0
                        || (error = hsshbuf.FifoGetString(hFifo, strOut, null)) != 0)
                    break check;
                keyAlgName = strOut[0];
                hsshbuf.FreeFifo(hFifo);
                hFifo = null;
            }

            // Signing needs a pending key (pAP) and a sign method (FI 0 or above). Only key types
            // 1 and 2 are handled, and the server's key must have the same type and matching
            // public values.
            if (pAuthStruc.pAP != null && pAuthStruc.FI >= 0) {
                int keyType = hsshkey.GetSSHKeyTypeIDFromName(keyAlgName, 0);
                if ((keyType == 1 || keyType == 2) && hsshkey.SSH_V2BlobToPubKey(keyBlob, 0, blobLen, keyOut) == 0) {
                    offeredKey = keyOut[0];
                    // FI doubles as the sign method: SSH_SendPubkeyTest records 0 there, so
                    // signing uses the identity index AIH.
                    if (offeredKey.keyType == keyType && hsshkey.CmpSSHKeyStrucPubvalues(offeredKey, pAuthStruc.pAP) == 1) {
                        sent = SSH_SignAndSendPubkey(pConnStruc, offeredKey, pAuthStruc.FI);
                        error = 0;
                    }
                }
            }
        }

        // Cleanup runs on every path past the packet checks: the FIFO, the parsed key and the
        // pending state are released even when an error is returned.
        hsshbuf.FreeFifo(hFifo);
        hsshkey.FreeSSHKeyStruc(offeredKey);
        SSH_ClearPubAuthState(pAuthStruc);
        // A reply that does not match the pending key falls back to SSH_UserAuthStart with a null
        // list, which continues with the stored candidates and the next key.
        if (error != 0)
            return error;
        if (sent != 0)
            return 0;
        return SSH_UserAuthStart(pConnStruc, null);
    }
    /*-----------------------------------------------------------------------------------*/
    private static int SSH_AuthInteractInfoProc(HSSHCON pConnStruc)
    {
        // Answers a keyboard-interactive info request by building the response packet while
        // reading the prompts. The caller must hold pPTS, because the packet stays open across the
        // whole loop.
        int         rc;
        byte[][]    strOut = new byte[1][];
        byte[]      response = new byte[1024];
        int[]       countOut = new int[1];

        if (pConnStruc == null) return -1;
        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;
        // AR records that the server sent an info request; SSH_StartKbdInteractAuth gives up a
        // second attempt if this never happened.
        pAuthStruc.AR = 1;

        // name, instruction and language tag
        if ((rc = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return rc;
        if ((rc = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return rc;
        if ((rc = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) return rc;

        // The prompt count must be between 0 and 32; otherwise -8329 is returned before any
        // response is started.
        if ((rc = hsshpkt.SSH_PktGetBit32(pConnStruc, countOut)) != 0) return rc;

        if (countOut[0] < 0 || countOut[0] > 32)
            return -8329;

        int numPrompts = countOut[0];

        // The response packet is opened with the same count the server sent, so exactly that many
        // answers must follow.
        if ((rc = hsshpkt.SSH_PktStart(pConnStruc, 61)) != 0)
            return rc;

        if ((rc = hsshpkt.SSH_PktPutBit32(pConnStruc, numPrompts)) != 0)
            return rc;

        int answered = 0;

        // With NMF set no dialog is shown and every prompt gets the filler answers below. The
        // prompts themselves are then left unread, and the remaining-data check is skipped unless
        // the count is 0.
        if (pConnStruc.NMF == 0) {
            HMCL hmcl;
            if ((hmcl = AllocMsgStruc(0, 1)) == null)
                return -2;
            hmcl.MT = 6;
            hmcl.RB = response;
            // One HMCL is reused for all prompts; RB points at the local response buffer, and RE
            // 42 and RM are passed through to the input dialog.
            hmcl.RE = 42;

            for (answered = 0; answered < numPrompts; answered++) {
                if ((rc = hsshpkt.SSH_PktGetString(pConnStruc, strOut, null)) != 0) {
                    FreeMsgStruc(hmcl);
                    return rc;
                }
                byte[] prompt = strOut[0];

                // The echo byte from the server selects RM: 0 when the answer may be shown, 1 when
                // it should be hidden.
                int echo;
                if ((echo = hsshpkt.SSH_PktGetByte(pConnStruc)) < 0) {
                    FreeMsgStruc(hmcl);
                    return echo;
                }

                // RL is reset for every prompt because the callback overwrites it with the length
                // entered; 1023 leaves room for the terminator.
                hmcl.RL = 1023;
                // The configured password is used as a preset only when it is shorter than RL, so
                // the copy and its terminator always fit.
                if (echo != 0)
                    hmcl.RM = 0;
                else
                    hmcl.RM = 1;
                hmcl.AA[0] = prompt;
                hmcl.RB[0] = 0;
                // preset the answer with the configured password
                if ((pConnStruc.pCP != null) && (pConnStruc.PL < hmcl.RL)) {
                    System.arraycopy(pConnStruc.pCP, pConnStruc.POf, hmcl.RB, 0, pConnStruc.PL);
                    hmcl.RB[pConnStruc.PL] = 0;
                }

                // A failing callback aborts with its code, and the half-built response packet is
                // never sent.
                if ((rc = DoMsgCallback(pConnStruc, hmcl)) != 0) {
                    FreeMsgStruc(hmcl);
                    return rc;
                }
                // A nonzero RS (cancel or error) stops asking; the prompts not yet answered are
                // filled in by the loop below.
                if (hmcl.RS != 0)
                    break;

                // The answer is terminated at the returned length and put into the packet, and the
                // buffer is wiped right after, whether or not the put succeeded.
                response[hmcl.RL] = 0;
                rc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, response, 0);
                hstring.fillBytes(response, 0, 0, 1024);
                if (rc != 0) {
                    FreeMsgStruc(hmcl);
                    return rc;
                }
            }
            FreeMsgStruc(hmcl);
        }

        // Extra data is checked only when every prompt was read; after an early stop the unread
        // prompts are still in the packet.
        if (answered < numPrompts)
        {
            // send empty answers for the remaining prompts
            for (; answered < numPrompts; answered++) {
                if ((rc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, response, 0)) != 0)
                    return rc;
            }
        } else
        if (hsshpkt.SSH_PktRemaining(pConnStruc) != 0)
        {
            return -8330;
        }

        // Extra padding is requested before sending the response, as for the password request.
        hsshpkt.SSH_SetExtraPadding(pConnStruc, 64);
        return hsshpkt.SSH_PktSend(pConnStruc);
    }

    public static int SSH_AuthInteractInfoCb(HSSHCON pConnStruc)
    {
        int rc;

        if (pConnStruc == null)
            return -1;
        // Holding pPTS for the whole procedure keeps other senders from building packets while the
        // response is open.
        synchronized (pConnStruc.pPTS) {
            rc = SSH_AuthInteractInfoProc(pConnStruc);
        }
        return rc;
    }
    /*-----------------------------------------------------------------------------------*/
    private static int SSH_IdentitySignCb_Method(HSSHCON pConnStruc, HSSHKY key, byte[] data, int dataOff, int dataLen,
        byte[][] sigbuf, int[] siglen)
    {
        // Signs with the identity chosen by AIH. A key marked with bit 1 in F signs directly;
        // otherwise the private key is loaded from the matching PN file for this one signature and
        // freed again.
        HSSHKY[] keyOut = new HSSHKY[1];

        if (pConnStruc == null) return -1;
        HSAUTCC  pAuthStruc;
        HSSHCCFC pCfS;

        if (((pAuthStruc = pConnStruc.pASt) == null) || ((pCfS = pConnStruc.pCfS) == null)) return -1;

        int keyIndex;
        // A negative AIH means no identity is bound, such as after SSH_ClearPubAuthState, and
        // gives -8345.
        if ((keyIndex = pAuthStruc.AIH) < 0) return -8345;
        HSSHKY identKey = pCfS.PK[keyIndex];
        if ((identKey.F & 1) != 0)
            return hsshkey.SSH_SignV2(identKey,
                data, dataOff, dataLen, sigbuf, siglen);

        int RetVal;
        // Loading can ask for a passphrase through the message callback; a load error is returned
        // as is.
        if ((RetVal = SSH_LoadIdentityFile(pConnStruc,
                pCfS.PN[keyIndex], 0, keyOut)) != 0)
            return RetVal;

        HSSHKY loadedKey = keyOut[0];
        RetVal = hsshkey.SSH_SignV2(loadedKey,
            data, dataOff, dataLen, sigbuf, siglen);

        hsshkey.FreeSSHKeyStruc(loadedKey);

        return RetVal;
    }

    private static int SSH_KeySignCb_Method(HSSHCON pConnStruc, HSSHKY key,
    byte[] data, int dataOff, int dataLen, byte[][] sigbuf, int[] siglen)
    {
        // Used when the caller already holds the private key, as with keys loaded directly in
        // SSH_StartAuthPublickey.
        return hsshkey.SSH_SignV2(key, data, dataOff, dataLen, sigbuf, siglen);
    }
    /*-----------------------------------------------------------------------------------*/
    public static int SSH_StartUserAuthNone(HSSHCON pConnStruc)
    {
        HSAUTCC pAuthStruc;

        // Sends a request with user, service and method name only. pAM must already point at the
        // "none" entry, which SSH_UserAuthV2Processor ensures; 0 means sent.
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;
        int RetVal;
        // The request is built and sent under pPTS, so its fields cannot mix with another packet.
        synchronized (pConnStruc.pPTS) {
            if ((RetVal = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSU, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSN, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pAM.A, 0)) == 0)
                RetVal = hsshpkt.SSH_PktSend(pConnStruc);
        }
        return RetVal;
    }

    /**
    * @return 1 request sent, 0 method not applicable, negative on error
    */
    public static int SSH_StartAuthPassword(HSSHCON pConnStruc)
    {
        // Returns 1 when a request went out and 0 when the method should be given up. For example,
        // with CN[2] = 3 attempts 1 to 3 send requests and the fourth returns 0, so
        // SSH_UserAuthStart disables password.
        int         prefixLen = 0;
        byte[]      password  = new byte[256];
        byte[]      prompt    = new byte[1024];
        HSAUTCC     pAuthStruc;
        HSSHCCFC    pCfS;

        if (((pAuthStruc = pConnStruc.pASt) == null) || ((pCfS = pConnStruc.pCfS) == null))
            return -1;

        // APA counts attempts across server replies because the same HSAUTCC persists for the
        // whole authentication.
        pAuthStruc.APA++;
        if (pAuthStruc.APA > pCfS.CN[2]) return 0;
        prompt[0] = 0;

        int pwLen;
        // The first attempt uses the configured password when its length is 1 to 255 and skips the
        // dialog. The 256-byte buffer keeps room for the terminator.
        if ((pAuthStruc.APA == 1) && (pConnStruc.pCP != null) && ((pwLen = pConnStruc.PL) > 0) && (pwLen < 256)) {
            // first try uses the configured password
            System.arraycopy(pConnStruc.pCP, pConnStruc.POf, password, 0, pwLen);
            password[pwLen] = 0;
        }
        else {
            // With messages suppressed there is no way to get a password, so the method is given
            // up.
            if (pConnStruc.NMF != 0) return 0;
            // From the second attempt on, the prompt starts with the failure notice; the target is
            // always "Enter password for: user@host", built from pSU and pDS.
            if (pAuthStruc.APA != 1)
                prefixLen = hstring.copyBounded(prompt, 0, hstring.toByteArray("Permission denied, please try again.\n"), 0, 1024);
            int len = hstring.appendBytes(prompt, 0, hstring.toByteArray("Enter password for: "), 0, 1024 - prefixLen);
            len = hstring.appendBytes(prompt, 0, pAuthStruc.pSU, 0, 1024 - len);
            prompt[len++] = '@';
            prompt[len] = 0;
            hstring.appendBytes(prompt, 0, pAuthStruc.pDS, 0, 1024 - len);

            // An unanswered or failed dialog, including a missing callback that leaves RS at 3,
            // still sends a request, but with an empty password.
            int gotInput = 0;
            HMCL hmcl = AllocMsgStruc(0, 1);
            if (hmcl != null) {
                hmcl.MT    = 6;
                hmcl.AA[0] = prompt;
                hmcl.RB    = password;
                hmcl.RL    = 256;
                hmcl.RM    = 1;
                hmcl.RE    = 42;
                DoMsgCallback(pConnStruc, hmcl);
                if (hmcl.RS == 0)
                    gotInput = 1;
                FreeMsgStruc(hmcl);
            }
            if (gotInput == 0) {
                password[0] = 0;
            }
        }

        int RetVal;
        // The method name comes from pAM, then a zero byte and the password; the local copy is
        // wiped as soon as it sits in the packet.
        synchronized (pConnStruc.pPTS) {
            if ((RetVal = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSU, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSN, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pAM.A, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutByte(pConnStruc, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, password, 0)) == 0) {
                /* clear out local copy of password */
                hstring.fillBytes(password, 0, 0, 256);
                // Extra padding is requested before a packet that carries a secret.
                hsshpkt.SSH_SetExtraPadding(pConnStruc, 64);
                RetVal = hsshpkt.SSH_PktSend(pConnStruc);
            }
        }

        // A packet error is returned as negative; success is 1, not 0, since SSH_UserAuthStart
        // reads 0 as "method not applicable".
        if (RetVal != 0) return RetVal;
        return 1;
    }

    /**
    * Signs the public key authentication request and sends it.
    * @param signMethod 0: sign with the identity selected by AIH, 1: sign with the given key
    * @return 1 request sent, 0 not sent, negative on error after signing
    */
    private static int SSH_SignAndSendPubkey (HSSHCON pConnStruc,
        HSSHKY  key, int signMethod)
    {
        // dataStart counts the leading bytes that are signed but not sent, that is the session-id
        // part plus the message byte, so they can be skipped before transmission.
        int       dataStart = 0;
        int       sigLen    = 0;
        int       signed    = 0;
        byte[]    keyAlgName = null;
        byte[]    signature = null;
        byte[][]  bufOut   = new byte[1][];
        int[]     lenOut   = new int[1];
        HSAUTCC   pAuthStruc;

        if ((pAuthStruc = pConnStruc.pASt) == null)
            return -1;

        // A key that cannot be encoded as a blob is not an error here; returning 0 lets the caller
        // move on to another key.
        if (hsshkey.SSHPubKeyToV2Blob(key, bufOut, lenOut) != 0)
            return 0;
        byte[] keyBlob = bufOut[0];
        int blobLen = lenOut[0];

        HFIFO hFifo;
        if ((hFifo = hsshbuf.AllocFifo()) == null)  return -2;

        int RetVal;
        // The signed data is the session id, then byte 50, user, service, method name, byte 1,
        // algorithm name and blob. BF bits 0x10, 2 and 0x20 alter this layout to match servers
        // with these quirks.
        build: {
            // With BF 0x10 the session id is written raw, without its length prefix. With a
            // 20-byte id dataStart becomes 20, or 4 + 20 = 24 with the prefix, and adding the
            // message byte gives 21 or 25.
            if ((pConnStruc.BF & 0x10) != 0)
            {
                // session id without length prefix
                if ((RetVal = hsshbuf.FifoAppendData(hFifo, pConnStruc.pSI, 0, pConnStruc.SL)) != 0)
                    break build;
                dataStart = pConnStruc.SL;
            } else {
                if ((RetVal = hsshbuf.FifoPutBinStr(hFifo, pConnStruc.pSI, 0, pConnStruc.SL)) != 0)
                    break build;
                if ((dataStart = hsshbuf.FifoGetDataCnt(hFifo)) < 0) {
                    RetVal = dataStart;
                    break build;
                }
            }
            // dataStart is raised past the message byte because SSH_PktStart(50) writes that byte
            // itself when the packet is built.
            if ((RetVal = hsshbuf.FifoPutByte(hFifo, (byte)50)) == 0) {
                dataStart++;
                if ((RetVal = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pSU, 0)) == 0) {
                    byte[] serviceName = pAuthStruc.pSN;
                    // With BF 2 the signed data names "ssh-userauth" as service, so the packet
                    // must be rebuilt later with the real service name.
                    if ((pConnStruc.BF & 2) != 0)
                        serviceName = hstring.toByteArray("ssh-userauth");

                    // BF 0x20 omits both the method name and the algorithm name from the signed
                    // data. The byte 1 marks that a signature follows.
                    if ((RetVal = hsshbuf.FifoPutAsciizStr(hFifo, serviceName, 0)) == 0
                            && ((pConnStruc.BF & 0x20) != 0
                                || (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pAM.A, 0)) == 0)
                            && (RetVal = hsshbuf.FifoPutByte(hFifo, (byte)1)) == 0) {
                        if ((pConnStruc.BF & 0x20) == 0) {
                            if ((keyAlgName = hsshkey.GetSSHKeyNewNameFromKeyID(key.keyType)) == null) {
                                RetVal = -8341;
                                break build;
                            }
                            RetVal = hsshbuf.FifoPutAsciizStr(hFifo, keyAlgName, 0);
                            if (RetVal != 0)
                                break build;
                        }
                        // The signature covers everything built so far, and FifoGetBufAndLen
                        // returns the start offset of the readable data.
                        if ((RetVal = hsshbuf.FifoPutBinStr(hFifo, keyBlob, 0, blobLen)) == 0) {
                            int offset;
                            if ((offset = hsshbuf.FifoGetBufAndLen(hFifo, bufOut, lenOut)) < 0) {
                                RetVal = offset;
                            } else {
                                byte[] data = bufOut[0];
                                int dataLen = lenOut[0];
                                // signMethod 0 signs with the identity bound via AIH, and 1 with
                                // the key given here; any other value gives -8340.
                                switch (signMethod) {
                                    case 0:
                                        if ((RetVal = SSH_IdentitySignCb_Method(pConnStruc, key, data, offset, dataLen, bufOut, lenOut)) == 0) {
                                            signature = bufOut[0];
                                            sigLen = lenOut[0];
                                        }
                                        break;
                                    case 1:
                                        if ((RetVal = SSH_KeySignCb_Method(pConnStruc, key, data, offset, dataLen, bufOut, lenOut)) == 0) {
                                            signature = bufOut[0];
                                            sigLen = lenOut[0];
                                        }
                                        break;
                                    default:
                                        RetVal = -8340;
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any failure while building or signing returns 0, so the caller tries the next key or
        // method rather than aborting.
        if (RetVal != 0) {
            hsshbuf.FreeFifo(hFifo);
            return 0;
        }

        int sendRc;
        // Sending happens under pPTS, after the signature is computed, so the lock is not held
        // during signing.
        synchronized (pConnStruc.pPTS) {
            send: {
                // For BF 2 the buffer is reset and refilled without the session id and message
                // byte, so dataStart is 0 and nothing needs skipping. A failure in this rebuild
                // returns 0 because signed is still 0.
                if ((pConnStruc.BF & 2) != 0) {
                    // rebuild the request with the real service name
                    dataStart = 0;
                    hsshbuf.ResetFifo(hFifo);
                    if ((sendRc = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pSU, 0)) != 0
                            || (sendRc = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pSN, 0)) != 0
                            || (sendRc = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pAM.A, 0)) != 0
                            || (sendRc = hsshbuf.FifoPutByte(hFifo, (byte)1)) != 0
                            || (pConnStruc.BF & 0x20) == 0 && (sendRc = hsshbuf.FifoPutAsciizStr(hFifo, keyAlgName, 0)) != 0
                            || (sendRc = hsshbuf.FifoPutBinStr(hFifo, keyBlob, 0, blobLen)) != 0)
                        break send;
                }
                // From here on a failure is reported as its error code, not as "not sent", because
                // the signed request has been committed.
                signed = 1;
                if ((sendRc = hsshbuf.FifoPutBinStr(hFifo, signature, 0, sigLen)) == 0) {
                    // The session-id part is skipped, leaving user, service and the remaining
                    // fields, followed by the signature, as the packet body; a buffer shorter than
                    // dataStart gives -8342.
                    if (dataStart != 0) {
                        // skip the session id that was only needed for signing
                        int count;
                        if ((count = hsshbuf.FifoGetDataCnt(hFifo)) < 0) {
                            sendRc = count;
                            break send;
                        }
                        if (count < dataStart) {
                            sendRc = -8342;
                            break send;
                        }
                        hsshbuf.FifoStartSkipData(hFifo, dataStart);
                    }
                    if ((sendRc = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0) {
                        int offset;
                        if ((offset = hsshbuf.FifoGetBufAndLen(hFifo, bufOut, lenOut)) < 0)
                            sendRc = offset;
                        else if ((sendRc = hsshpkt.SSH_PktPutRaw(pConnStruc, bufOut[0], offset, lenOut[0])) == 0)
                            sendRc = hsshpkt.SSH_PktSend(pConnStruc);
                    }
                }
            }
        }

        // Returns 1 after a successful send; the FIFO is released on every path.
        hsshbuf.FreeFifo(hFifo);
        if (sendRc == 0)
            return 1;
        if (signed == 0)
            return 0;
        return sendRc;
    }

    /**
    * Asks the server whether it would accept the given public key.
    * @return 1 query sent, 0 not sent, negative on error
    */
    private static int SSH_SendPubkeyTest(HSSHCON pConnStruc, HSSHKY key, int signMethod, int keyIndex)
    {
        // Sends a query without a signature asking whether the server accepts this key. On success
        // it records the key as pending for SSH_AuthPubkeyOkCb.
        int[]    lenOut = new int[1];
        byte[][] blobOut   = new byte[1][];
        HSAUTCC  pAuthStruc;

        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;

        // DM and ARe are cleared before sending and set again after, so the worker threads see the
        // new pending state only once the query is out.
        synchronized (pConnStruc.pDS) {
            pConnStruc.DM  = 0;
            pConnStruc.ARe = 0;
        }

        // A key that cannot be encoded returns 0 so SSH_StartAuthPublickey moves on to the next
        // identity.
        if (hsshkey.SSHPubKeyToV2Blob(key, blobOut, lenOut) != 0) return 0;
        byte[] keyBlob = blobOut[0];
        int blobLen = lenOut[0];

        int RetVal;
        // The byte 0 after the method name marks a request without a signature; BF 0x20 again
        // omits the algorithm name.
        synchronized (pConnStruc.pPTS) {
            send: {
                if ((RetVal = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0
                        && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSU, 0)) == 0
                        && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSN, 0)) == 0
                        && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pAM.A, 0)) == 0
                        && (RetVal = hsshpkt.SSH_PktPutByte(pConnStruc, 0)) == 0) {
                    if ((pConnStruc.BF & 0x20) == 0) {
                        byte[] keyAlgName;
                        if ((keyAlgName = hsshkey.GetSSHKeyNewNameFromKeyID(key.keyType)) == null) {
                            RetVal = -8331;
                            break send;
                        }
                        RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, keyAlgName, 0);
                        if (RetVal != 0)
                            break send;
                    }
                    if ((RetVal = hsshpkt.SSH_PktPutBinString(pConnStruc, keyBlob, 0, blobLen)) == 0)
                        RetVal = hsshpkt.SSH_PktSend(pConnStruc);
                }
            }
        }

        // On a send failure the pending state is left unchanged.
        if (RetVal != 0)
            return RetVal;

        // A previous pending key is freed only if this structure owned it (AIH -1). The new key
        // comes from the configuration, recorded with AIH keyIndex, so it will never be freed
        // here.
        if ((pAuthStruc.pAP != null) && (pAuthStruc.AIH == -1))
            hsshkey.FreeSSHKeyStruc(pAuthStruc.pAP);
        pAuthStruc.pAP = key;
        pAuthStruc.AIH = keyIndex;
        pAuthStruc.FI  = signMethod;

        // ARe 1 marks an outstanding public key query. Unlike the other wakeup sites, PRW is
        // notified here without checking PRF bit 8.
        synchronized (pConnStruc.pDS) {
            pConnStruc.DM  = 2;
            pConnStruc.ARe = 1;
            pConnStruc.DRe = 0;

            synchronized (pConnStruc.PRW) {
                if (pConnStruc.REC == 0) pConnStruc.REC++;
                pConnStruc.PRW.notify();
            }

            synchronized (pConnStruc.SEW) {
                if (pConnStruc.SVC == 0) pConnStruc.SVC++;
                pConnStruc.SEW.notify();
            }
        }
        return 1;
    }

    /**
    * Loads a private key file; the key is returned in keyOut[0], or null if it could not be loaded.
    */
    private static int SSH_LoadIdentityFile (HSSHCON pConnStruc,
        byte[] fileName, int fileOffset, HSSHKY[] keyOut)
    {
        // Returns -1 only for invalid arguments and 0 otherwise; success is shown only by a
        // non-null keyOut[0]. Callers must therefore check the key, not the return value.
        int[]    needsPass = new int[1];
        HSSHCCFC pCfS;

        if ((pConnStruc == null) ||
            ((pCfS = pConnStruc.pCfS) == null) ||
            (fileName == null) ||
            (keyOut == null))
            return -1;
        // keyOut[0] is cleared first, so an unreadable file (checkAccess with mode 4 failing)
        // reports "no key" via null.
        keyOut[0] = null;

        if (hstream.checkAccess(fileName, fileOffset, 4) != 0) return 0;

        // first try without passphrase
        if (hsshkey.LoadPrivKeyEx(fileName, fileOffset, null, 0,
                0, 0, 1, keyOut, needsPass, pConnStruc.pUC) == 0) return 0;

        // The first attempt passes no passphrase and 1 for no prompting. A zero result ends the
        // method at once, and so does a key delivered despite a nonzero result.
        if (keyOut[0] != null)  return 0;

        // The passphrase retries are made only when the loader reported that a passphrase is
        // needed.
        if (needsPass[0] == 0) return 0;

        // Flag 0x4000 allows only the configured password as passphrase, with prompting off;
        // without a configured password the key stays null.
        if ((pCfS.Cf & 0x4000) != 0) {
            if (pConnStruc.pCP == null) return 0;
            hsshkey.LoadPrivKeyEx(fileName, fileOffset,
                pConnStruc.pCP,
                pConnStruc.POf,
                pConnStruc.PL, 0, 1, keyOut, null, pConnStruc.pUC);
            return 0;
        }

        // Otherwise the configured password is offered with prompting allowed, unless NMF
        // suppresses messages.
        int noPrompt = 0;
        if (pConnStruc.NMF != 0)
            noPrompt = 1;

        // The loader's result is ignored; keyOut[0] alone tells the caller whether loading worked.
        hsshkey.LoadPrivKeyEx(fileName, fileOffset,
            pConnStruc.pCP,
            pConnStruc.POf,
            pConnStruc.PL, 0, noPrompt, keyOut, null, pConnStruc.pUC);

        return 0;
    }

    public static int SSH_StartAuthPublickey (HSSHCON pConnStruc)
    {
        // Resumes at identity AI and stops at the first one that sends a request, returning 1 (or
        // a negative error). It returns 0 once all FC identities are used up, and
        // SSH_UserAuthStart then disables publickey.
        HSSHKY[]  keyOut = new HSSHKY[1];
        HSSHCCFC  pCfS = pConnStruc.pCfS;
        HSAUTCC   pAuthStruc = pConnStruc.pASt;
        int       keyIndex  = pAuthStruc.AI;
        int       keyCount  = pCfS.FC;

        // For example, with FC = 2 the first call tests identity 0 and leaves AI at 1. After a
        // rejection the next call tests identity 1, and the call after that returns 0.
        while (keyIndex < keyCount) {
            HSSHKY  key      = pCfS.PK[keyIndex];
            byte[]  keyFile  = pCfS.PN[keyIndex];
            // AI is advanced before the attempt, so a key that fails or is rejected is never tried
            // again.
            keyIndex++;
            pAuthStruc.AI = keyIndex;

            // Without a stored public key there is nothing to query, so the private key is loaded
            // and a signed request is sent at once with sign method 1; the loaded key is freed
            // right after.
            if (key == null) {
                // no public key known: load the private key and sign directly
                if ((SSH_LoadIdentityFile(pConnStruc, keyFile, 0, keyOut) == 0) &&
                     (keyOut[0] != null)) {
                    int RetVal = SSH_SignAndSendPubkey(pConnStruc, keyOut[0], 1);
                    hsshkey.FreeSSHKeyStruc(keyOut[0]);
                    if (RetVal != 0)
                        return RetVal;
                }
                continue;
            }

            // Only key types 1 and 2 are queried; other types are skipped without a request.
            if ((key.keyType != 1) && (key.keyType != 2))
                continue;

            // Keys with F bit 1 also get bit 2 set before the query.
            if ((key.F & 1) != 0)
                key.F |= 2;

            // keyIndex - 1 is the index just consumed; it becomes AIH, which
            // SSH_IdentitySignCb_Method later uses to find the key for signing.
            int RetVal = SSH_SendPubkeyTest(pConnStruc, key, 0, keyIndex - 1);
            if (RetVal != 0)
                return RetVal;
        }
        return 0;
    }

    public static int SSH_StartKbdInteractAuth (HSSHCON pConnStruc)
    {
        // empty is a zero-terminated empty string, sent for the language field and, without CS[1],
        // for the submethods field.
        byte[]   empty = {0};
        HSAUTCC  pAuthStruc;
        HSSHCCFC pCfS;

        if (((pAuthStruc = pConnStruc.pASt) == null) || ((pCfS = pConnStruc.pCfS) == null))
            return -1;

        // AIC counts attempts, bounded by the same CN[2] as password attempts; returning 0 makes
        // SSH_UserAuthStart disable the method.
        pAuthStruc.AIC++;
        if (pAuthStruc.AIC > pCfS.CN[2])
            return 0;

        // no info request was received for the previous attempt
        if ((pAuthStruc.AIC > 1) && (pAuthStruc.AR == 0))
        {
            // If the previous attempt never received an info request (AR still 0), the server is
            // not using this method, so it is abandoned and ARe cleared.
            synchronized (pConnStruc.pDS) {
                pConnStruc.ARe = 0;
            }
            return 0;
        }
        // ARe 2 marks a keyboard-interactive request as outstanding before it is sent.
        synchronized (pConnStruc.pDS) {
            pConnStruc.ARe = 2;
        }

        int RetVal;
        synchronized (pConnStruc.pPTS) {
            if ((RetVal = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSU, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSN, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pAM.A, 0)) == 0
                    && (RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, empty, 0)) == 0) {
                // CS[1] optionally names the submethods to request; 1 is returned once the request
                // is sent.
                byte[] devices;
                if ((devices = pCfS.CS[1]) == null)
                    devices = empty;
                if ((RetVal = hsshpkt.SSH_PktPutAsciizString(pConnStruc, devices, 0)) == 0)
                    RetVal = hsshpkt.SSH_PktSend(pConnStruc);
            }
        }
        if (RetVal != 0) return RetVal;
        return 1;
    }

    private static int SSH_StartAuthHostbased(HSSHCON pConnStruc)
    {
        // Uses the first client host key of type 1 or 2. It returns 0 to skip the method when none
        // exists or building or signing fails, -2 for allocation failures and 1 when sent.
        int        sigLen    = 0;
        int        found     = 0;
        byte[]     signature = null;
        HSSHKY     hostKey = null;
        byte[][]   bufOut   = new byte[1][];
        int[]      lenOut   = new int[1];

        if (pConnStruc == null) return -1;
        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null) return -1;

        // The chosen key is removed from pCK (and so from the connection's pCH) and freed at the
        // end. A second hostbased attempt would then use the next suitable key, if any.
        for (int ix = 0; ix < pAuthStruc.KC; ix++) {
            hostKey = pAuthStruc.pCK[ix];
            if ((hostKey != null) && ((hostKey.keyType == 1) || (hostKey.keyType == 2))) {
                found = 1;
                pAuthStruc.pCK[ix] = null;
                break;
            }
        }

        if (found == 0) return 0;

        if (hsshkey.SSHPubKeyToV2Blob(hostKey, bufOut, lenOut) != 0) {
            hsshkey.FreeSSHKeyStruc(hostKey);
            return 0;
        }
        byte[] clientpubkey = bufOut[0];
        int keyLen = lenOut[0];

        // The local host name comes from the connected socket; failing to get it skips the method.
        if (hsshmisc.GetLclNameString(pConnStruc.CSo, bufOut) != 0) {
            hsshkey.FreeSSHKeyStruc(hostKey);
            return 0;
        }

        // The name is copied into a buffer two bytes longer and given a trailing dot and a
        // terminator; for example, a 2-byte name "ws" becomes "ws." in a 4-byte array.
        int nameLen = hstring.byteLength(bufOut[0], 0);
        byte[] localHost;
        if ((localHost = new byte[nameLen + 2]) == null) {
            hsshkey.FreeSSHKeyStruc(hostKey);
            return -2;
        }
        hstring.copyBounded(localHost, 0, bufOut[0], 0, nameLen + 2);
        // the client host name is sent with a trailing dot
        localHost[nameLen] = '.';
        localHost[nameLen + 1] = 0;

        // BF 0x10000 puts "ssh-userauth" into the signed data only; the packet below always
        // carries the real service name.
        byte[] serviceName = pAuthStruc.pSN;
        if ((pConnStruc.BF & 0x10000) != 0)
            serviceName = hstring.toByteArray("ssh-userauth");

        byte[] keyAlgName;
        if ((keyAlgName = hsshkey.GetSSHKeyNewNameFromKeyID(hostKey.keyType)) == null) {
            hsshkey.FreeSSHKeyStruc(hostKey);
            return -2;
        }

        HFIFO hFifo;
        int RetVal;
        // The signed data is the session id as a length-prefixed string, then byte 50, user,
        // service, method, algorithm, blob, local host and local user; the packet repeats these
        // fields after the message byte and adds the signature.
        if ((hFifo = hsshbuf.AllocFifo()) == null) {
            RetVal = -2;
        } else if ((RetVal = hsshbuf.FifoPutBinStr(hFifo, pConnStruc.pSI, 0, pConnStruc.SL)) == 0
                && (RetVal = hsshbuf.FifoPutByte(hFifo, (byte)50)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pSU, 0)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, serviceName, 0)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pAM.A, 0)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, keyAlgName, 0)) == 0
                && (RetVal = hsshbuf.FifoPutBinStr(hFifo, clientpubkey, 0, keyLen)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, localHost, 0)) == 0
                && (RetVal = hsshbuf.FifoPutAsciizStr(hFifo, pAuthStruc.pLU, 0)) == 0) {
            int offset;
            if ((offset = hsshbuf.FifoGetBufAndLen(hFifo, bufOut, lenOut)) < 0) {
                RetVal = offset;
            } else if ((RetVal = hsshkey.SSH_SignV2(hostKey, bufOut[0], offset, lenOut[0], bufOut, lenOut)) == 0) {
                signature = bufOut[0];
                sigLen = lenOut[0];
            }
        }

        hsshbuf.FreeFifo(hFifo);
        hsshkey.FreeSSHKeyStruc(hostKey);

        // On any build or sign failure the signature, if one was produced, is wiped and 0 returned
        // so the next method can be tried.
        if (RetVal != 0) {
            if (signature != null)
                hstring.fillBytes(signature, 0, 0, sigLen);
            return 0;
        }

        // The signature is wiped after sending, whether the send succeeded or not.
        int sendRc;
        synchronized (pConnStruc.pPTS) {
            if ((sendRc = hsshpkt.SSH_PktStart(pConnStruc, 50)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSU, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pSN, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pAM.A, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, keyAlgName, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutBinString(pConnStruc, clientpubkey, 0, keyLen)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, localHost, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutAsciizString(pConnStruc, pAuthStruc.pLU, 0)) == 0
                    && (sendRc = hsshpkt.SSH_PktPutBinString(pConnStruc, signature, 0, sigLen)) == 0)
                sendRc = hsshpkt.SSH_PktSend(pConnStruc);
        }
        hstring.fillBytes(signature, 0, 0, sigLen);

        if (sendRc != 0) return sendRc;
        return 1;
    }

    /**
    * Finds the next method that the server allows and our configuration enables.
    * The method is returned in methodOut[0], or null if none is left.
    */
    private static int GetNextUsableAuthMethod(HSSHCON pConnStruc,
        byte[] serverMethods, HSSHAM[] methodOut)
    {
        // Returns 0 with the next method, or with null when the lists have no usable method in
        // common, and a negative code on error. It keeps state in pAS (allowed list), pAC
        // (remaining candidates) and pAM (current method) between calls.
        int[]    matchPos = new int[1];
        int[]    matchLen = new int[1];
        HSAUTCC  pAuthStruc;
        HSSHCCFC pCfS;

        if ((methodOut == null) || ((pAuthStruc = pConnStruc.pASt) == null) || ((pCfS = pConnStruc.pCfS) == null))
            return -1;
        methodOut[0] = null;

        // A null or empty server list means the client's own preference list, copied, stands in as
        // the allowed list.
        byte[] serverList = serverMethods;
        if ((serverMethods == null) || (hstring.byteLength(serverMethods, 0) == 0)) {
            byte[] copy;
            if ((copy = hstring.duplicateBytes(pAuthStruc.pPL, 0)) == null) return -2;
            serverList = copy;
        }

        // Only an identical allowed list keeps the remaining candidates and the current method.
        // Any other list restarts from a fresh copy of pPL with no current method.
        if ((pAuthStruc.pAS != null) &&
            (hstring.compareStrings(pAuthStruc.pAS, 0, serverList, 0) == 0)) {
            // same list as before: continue with the remaining candidates
        } else {
            pAuthStruc.pAS = null;
            pAuthStruc.pAS = serverList;

            byte[] copy;
            if ((copy = hstring.duplicateBytes(pAuthStruc.pPL, 0)) == null) return -2;

            pAuthStruc.pAC = null;
            pAuthStruc.pAC = copy;
            pAuthStruc.pAM = null;
        }

        // A current method that is still usable is returned again. This lets password and
        // keyboard-interactive retry, and lets publickey try its next key, until they zero their E
        // mask.
        HSSHAM current = pAuthStruc.pAM;
        if ((current != null) && (SSH_CheckAuthMethodUsable(pCfS, current) > 0)) {
            methodOut[0] = current;
            return 0;
        }
        pAuthStruc.pAM = null;

        // Each round finds a candidate that also appears in the allowed list, then cuts the
        // candidates after it. It repeats until the match names a usable method or no match
        // remains.
        HSSHAM hsshams;
        do {
            byte[] allowed    = pAuthStruc.pAS;
            byte[] candidates = pAuthStruc.pAC;
            int allowedLen = hstring.byteLength(allowed, 0);
            // findListMatch returns 0 with the match position and length within the candidates, a
            // positive value when nothing matches (0 is returned with null), and a negative value
            // on error.
            int RetVal = hstrhlp.findListMatch(candidates, 0, hstring.byteLength(candidates, 0),
                    allowed, 0, allowedLen, 0,
                    matchPos, matchLen);

            if (RetVal < 0)         return RetVal;
            if (RetVal > 0)         return 0;

            // The remainder starts after the matched name and its comma. For example, candidates
            // "password,publickey" matching "password" at 0 with length 8 leave "publickey".
            int next = matchPos[0] + matchLen[0];
            if (candidates[next] == ',') next++;

            byte[] rest;
            if ((rest = hstring.duplicateBytes(candidates, next)) == null)
                return -2;

            // pAC is shortened before the usability test, so a matched but unusable name is never
            // considered again for this allowed list.
            pAuthStruc.pAC = rest;
            hsshams = FindAuthMethodByName(pAuthStruc, candidates, matchPos[0], matchLen[0]);
        } while ((hsshams == null) || (SSH_CheckAuthMethodUsable(pCfS, hsshams) <= 0));

        methodOut[0] = hsshams;
        return 0;
    }

    /**
    * Starts the next usable authentication method.
    * @param serverMethods   list of methods allowed by the server, or null to use the stored one
    * @return       0 request sent, negative on error
    */
    public static int SSH_UserAuthStart(HSSHCON pConnStruc, byte[] serverMethods)
    {
        // Picks methods one after another until one sends a request. Returns 0 when a request is
        // out, -8350 when no method is left, -8325 for an unknown start index and negative codes
        // from the start functions.
        HSSHAM[] methodOut = new HSSHAM[1];

        if (pConnStruc == null)
            return -1;
        HSAUTCC pAuthStruc;
        if ((pAuthStruc = pConnStruc.pASt) == null)
            return -1;

        // A null list continues with the stored allowed list. Because it is identical to pAS,
        // GetNextUsableAuthMethod keeps the remaining candidates and the current method.
        byte[] allowedMethods;
        if (serverMethods == null)
            allowedMethods = pAuthStruc.pAS;
        else {
            // A new server list clears pAS, so GetNextUsableAuthMethod always restarts candidate
            // selection from the full preference list, even if the server sent the same list as
            // before.
            if (pAuthStruc.pAS != null)
                pAuthStruc.pAS = null;
            allowedMethods = serverMethods;
        }

        while (true) {
            methodOut[0] = null;
            int RetVal;
            if ((RetVal = GetNextUsableAuthMethod(pConnStruc, allowedMethods, methodOut)) != 0)
                return RetVal;

            HSSHAM method = methodOut[0];
            // pAM is set before starting so each start function reads the method name for its
            // request from it.
            if (method == null) return -8350;
            pAuthStruc.pAM = method;

            // S comes from AuthStartFunctIndexArr, so the switch order must follow pAuthNamesArr.
            switch (method.S) {
                case 0:
                    RetVal = SSH_StartUserAuthNone(pConnStruc);
                    break;
                case 1:
                    RetVal = SSH_StartAuthPassword(pConnStruc);
                    break;
                case 2:
                    RetVal = SSH_StartKbdInteractAuth(pConnStruc);
                    break;
                case 3:
                    RetVal = SSH_StartAuthPublickey(pConnStruc);
                    break;
                case 4:
                    RetVal = SSH_StartAuthHostbased(pConnStruc);
                    break;
                default:
                    return -8325;
            }

            // Start functions return a negative value for errors, a positive value for a sent
            // request and 0 for "not applicable".
            if (RetVal < 0) return RetVal;
            if (RetVal > 0) return 0;
            // Zeroing E makes SSH_CheckAuthMethodUsable reject the method from now on, so the loop
            // picks the next one, and later calls skip this method as well.
            method.E = 0;         /* never try method again */
        }
    }
}
