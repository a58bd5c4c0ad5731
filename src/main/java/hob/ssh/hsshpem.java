package hob.ssh;

import hob.hclib.HCS;
import hob.hclib.hinpline;
import hob.hclib.hstream;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.DsaNumbers;
import hob.ssl.hd;
import hob.ssl.BigNumBuffer;
import hob.ssl.lnum32;
import hob.ssl.RsaNumbers;
import hob.ssl.DrbgRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Public functions for managing RSA or DSA keys in PEM format.
 * The function PemGetPrivatekey can be used to read a private key
 * from memory which was previously read in from file. The function
 * PemReadPrivatekey can be used to read a private key directly
 * from a file. Both functions can parse files in either RSA or
 * DSA format. The type of the private key found in the data stream
 * is returned in a given parameter. The decrypted private key is
 * saved to the RSA or DSA structure provided.
 * The function PemWritePrivkeyData can be used to write a given
 * RSA or DSA private key to a file either in unencrypted or in
 * encrypted format.
 */

public class hsshpem {
    /*
     * Defines needed for the PEM private key file format.
     */
    private static String PemDefaultPrompt = "Enter Passphrase for Private key";
    private static String PemExtendPrompt = " for file ";
    private static String PemProctypeEncryptedStr = "Proc-Type: 4,ENCRYPTED";
    private static String PemDEKInfoStr = "DEK-Info: ";
    private static String PemEnc3DesStr = "DES-EDE3-CBC";
    private static String PemBlkStartStr = "-----BEGIN ";
    private static String PemBlkEndStr = "-----END ";
    private static String PemBlkDelimStr = "-----";
    private static String PemRsaPrivKeyNameStr = "RSA PRIVATE KEY";
    private static String PemDsaPrivKeyNameStr = "DSA PRIVATE KEY";

    /*
     * PemGetAsn1ObjLen parses an Asn1 object header and
     * tests whether the received object length is plausible.
     * This function supports length values up to 0x7fff only.
     */
    private static int PemGetAsn1ObjLen (byte[] pbd, int idx, int rem, int[] iolen) {
        byte tb1;
        int objlen, objllen;
        if (rem < 1)
            return -1;
        tb1 = pbd[idx];
        if (tb1 < 0) {
            objllen = tb1 & 0x7f;
            if (objllen == 0)               // indefinite length is not allowed
                return -1;
            rem -= (objllen + 1);
            if (objllen > 2 || rem < 0)     // >>> support for long length 2 == 0x7fff only
                return -1;
            iolen[0] = objllen + 1;
            objlen = pbd[idx+1] & 0xff;
            if (objllen == 2)
                objlen = (objlen << 8) | (pbd[idx+2] & 0xff);
            if (objlen >= 0x7fff  ||  rem < objlen)
                return -1;
        } else {
            if (rem < tb1+1)                // if short length, test whether length fits in description limits
                return -1;
            objlen = tb1;
            iolen[0] = 1;
        }
        return objlen;
    }

    /*
     * After PemAsn1IntToBit16 has returned the OK return value,
     * the decoded value is at addr iolen[0].
     */
    private static int PemAsn1IntToBit16 (byte[] pbd, int idx, int rem, int[] iolen) {
        int intlen, len, idx0;
        int[] hdrlen = new int[1];
        if (pbd == null  ||  rem < 2)
            return -1;
        idx0 = idx;
        if (pbd[idx] != 2)
            return -2;
        idx++; rem--;
        intlen = PemGetAsn1ObjLen (pbd, idx, rem, hdrlen);
        if (intlen == -1)
            return -3;
        idx += hdrlen[0]; rem -= hdrlen[0];
        if (intlen == 0  ||  intlen > 2)
            return -4;
        len = pbd[idx++] & 0xff;
        if (intlen == 2)
            len = (len << 8) | (pbd[idx++] & 0xff);
        iolen[0] = len;
        return idx - idx0;
    }

    /*
     * PemAsn1IntToLnum parses an Asn1 integer and stores the value
     * into a BigNumBuffer instance.
     * After PemAsn1IntToLnum has returned the OK return value,
     * the decoded value is in BigNumBuffer instance num.
     */
    private static int PemAsn1IntToLnum (byte[] pbd, int idx, int rem, BigNumBuffer num) {
        int intlen, rc;
        int[] iolen = new int[1];
        int idx0;
        if (pbd == null  ||  rem < 2)
            return -1;
        idx0 = idx;
        if (pbd[idx] != 2)
            return -2;
        idx++; rem--;
        intlen = PemGetAsn1ObjLen (pbd, idx, rem, iolen);
        if (intlen == -1)
            return -3;
        if (intlen == 0)
            return -4;
        idx += iolen[0]; rem -= iolen[0];
        rc = lnum32.fromBytes (num, pbd, idx, intlen);
        if (rc != 0)
            return -1;
        return idx + intlen - idx0;
    }

    /*
     * PemGetAsn1SeqHdr parses an Asn1 sequence and stores the
     * sequence length into element pseqlen[0].
     * After PemGetAsn1SeqHdr is called, the caller can either
     * parse the sequence or skip it by advancing an own index
     * by the return value and a length of pseqlen[0].
     */
    private static int PemGetAsn1SeqHdr (byte[] pbd, int idx, int rem, int[] pseqlen) {
        int seqlen;
        int[] iolen = new int[1];
        if (pbd == null  ||  rem < 2)
            return -1;
        if (pbd[idx] != 48)         // '0'
            return -2;
        idx++; rem--;
        seqlen = PemGetAsn1ObjLen (pbd, idx, rem, iolen);
        if (seqlen == -1)
            return -3;
        if (seqlen == 0)
            return -4;
        pseqlen[0] = seqlen;
        return iolen[0] + 1;
    }

    /*
     * PemSetAsn1ObjLen stores a 2-byte length value into an ASN1 object
     * length in the output buffer, or it only calculates the number of
     * bytes needed for this function.
     * If the output pointer pbd is not NULL, the bytes needed are stored
     * in the output buffer at the specified offset.
     * The return value is the number of bytes needed in the buffer, or
     * one of the following error codes:
     *   -1     precondition not satisfied
     */
    private static int PemSetAsn1ObjLen (byte[] pbd, int idx, int rem, int len) {
        int idx0 = idx;

        if ((len & 0xffff) > 0x7fff)
            return -1;
        if (pbd != null) {
            // the buffer must hold the length bytes and the content
            if ((len > 255  &&  rem < len+3)  ||
                (len > 127  &&  rem < len+2)  ||
                (len <= 127  &&  rem < len+1))
                return -1;
        }
        if (len <= 127) {
            if (pbd != null)
                pbd[idx] = (byte) len;
            idx++;
        } else if (len <= 255) {
            if (pbd != null) {        // fill 2 bytes
                pbd[idx] = (byte) 0x81;
                pbd[idx+1] = (byte) len;
            }
            idx += 2;
        } else {
            if (pbd != null) {
                pbd[idx] = (byte) 0x82;
                pbd[idx+1] = (byte) (len >> 8);
                pbd[idx+2] = (byte) len;
            }
            idx += 3;
        }
        return idx - idx0;
    }

    /*
     * PemLnumToAsn1Int stores a BigNumBuffer instance as ASN1 integer
     * into the output buffer, or it only calculates the number of
     * bytes needed for this function.
     * If the output pointer pbd is not NULL, the bytes needed are stored
     * in the output buffer.
     * The return value is the number of bytes needed in the buffer, or
     * one of the following error codes:
     *   -1 precondition not satisfied
     */
    private static int PemLnumToAsn1Int (byte[] pbd, int idx, int rem, BigNumBuffer num) {
        int intlen, rc, idx0;
        int[] iolen = new int[1];

        idx0 = idx;
        if (num == null  ||  (pbd != null  &&  rem < 3))
            return -1;
        intlen = lnum32.getByteLength (num);
        if (intlen == 0)
            intlen = 1;
        else {
            int lword = num.words[num.used-1];
            // a leading 0 byte keeps the integer positive
            if ((lword & (0x80 << ((lnum32.wordByteLength(lword)-1)*8))) != 0)
                intlen++;
        }
        if (pbd != null)
            pbd[idx] = (byte) 0x02;
        idx++; rem--;
        rc = PemSetAsn1ObjLen (pbd, idx, rem, intlen);
        if (rc == -1)
            return -1;
        idx += rc; rem -= rc;
        if (pbd != null) {
            iolen[0] = rem;
            rc = lnum32.toByteArray (pbd, idx, iolen, num, 1);
            if (rc != 0)
                return -1;
            if (iolen[0] != intlen)
                return -1;
        }
        return idx + intlen - idx0;
    }

    /*
     * PemBit16ToAsn1Int stores the value specified as ASN1 integer
     * into the output buffer, or it only calculates the number of
     * bytes needed for this function.
     * If the output pointer pbd is not NULL, the bytes needed are stored
     * in the output buffer at the specified offset.
     * The return value is the number of bytes needed in the buffer, or
     * one of the following error codes:
     *   -1     precondition not satisfied
     */
    private static int PemBit16ToAsn1Int (byte[] pbd, int idx, int rem, int val) {
        int intlen, rc, idx0;
        idx0 = idx;

        if (pbd != null  &&  rem < 3)
            return -1;
        if ((val & ~0x7f) == 0)
            intlen = 1;
        else if ((val & ~0xff) == 0  ||  (val & ~0x7fff) == 0)
            intlen = 2;
        else
            intlen = 3;
        if (pbd != null)
            pbd[idx] = (byte) 0x02;
        idx++; rem--;
        rc = PemSetAsn1ObjLen (pbd, idx, rem, intlen);
        if (rc == -1)
            return -1;
        idx += rc; rem -= rc;
        if (pbd != null) {
            if ((val & ~0x7f) == 0)
                pbd[idx] = (byte) val;
            else if ((val & ~0xff) == 0) {
                pbd[idx] = 0;
                pbd[idx+1] = (byte) val;
            } else if ((val & ~0x7fff) == 0) {
                pbd[idx] = (byte) (val >> 8);
                pbd[idx+1] = (byte) val;
            } else {
                pbd[idx] = 0;
                pbd[idx+1] = (byte) (val >> 8);
                pbd[idx+2] = (byte) val;
            }
        }
        return idx + intlen - idx0;
    }

    /*
     * PemSetAsn1SeqHdr does:
     * It stores the ASN1 sequence length specified into the
     * output buffer, or it only calculates the number of
     * bytes needed for this function.
     * If the output pointer pbd is not NULL, the bytes needed are stored
     * in the output buffer at the specified offset.
     * The return value is the number of bytes needed in the buffer, or
     * one of the following error codes:
     *   -1     precondition not satisfied
     */
    private static int PemSetAsn1SeqHdr (byte[] pbd, int idx, int rem, int seqlen) {
        int rc, idx0;
        idx0 = idx;

        if (pbd != null  &&  rem < 3)
            return -1;
        if (pbd != null)
            pbd[idx] = (byte) '0';
        idx++; rem--;
        rc = PemSetAsn1ObjLen (pbd, idx, rem, seqlen);
        if (rc == -1)
            return -1;
        return idx + rc - idx0;
    }

    /*
     * PemEncodeRSAStrucToAsn1 encodes the RSA private key as ASN1
     * sequence (version 0, n, e, d, p, q, dP, dQ, qInv). The buffer
     * returned in ppbd[0] has pllen[0] bytes more room than the
     * encoded data needs; pllen[0] is increased by the encoded length.
     * Return values:
     *    0     OK
     *   -1     at least one argument is NULL
     *   -2     no Memory
     * -8860    modulus or exponents missing
     * -8861    integer encoding failed
     * -8862    version encoding failed
     * -8863    sequence header encoding failed
     * -8864    encoded length mismatch
     */
    private static int PemEncodeRSAStrucToAsn1 (RsaNumbers prsa, byte[][] ppbd, int[] pllen) {
        byte[] ucbdret;
        BigNumBuffer[] npar = new BigNumBuffer[8];
        int ll, alllen, seqlen, idxret, rc;

        if (prsa == null  ||  ppbd == null  ||  pllen == null)
            return -1;
        if (prsa.modulus == null  ||  prsa.modulus.used == 0  ||  prsa.publicExponent == null  ||
            prsa.publicExponent.used == 0  ||  prsa.privateExponent == null  ||  prsa.privateExponent.used == 0)
            return -8860;
        // prepare the sequence items
        npar[0] = prsa.modulus;
        npar[1] = prsa.publicExponent;
        npar[2] = prsa.privateExponent;
        npar[3] = prsa.prime1;
        npar[4] = prsa.prime2;
        npar[5] = prsa.exponent1;
        npar[6] = prsa.exponent2;
        npar[7] = prsa.coefficient;
        // calculate the needed length
        alllen = 0;
        for (ll = 0;  ll < 8;  ll++) {
            rc = PemLnumToAsn1Int (null, 0, 0, npar[ll]);
            if (rc <= 0)
                return -8861;
            alllen += rc;
        }
        rc = PemBit16ToAsn1Int (null, 0, 0, 0);             // version == 0
        if (rc <= 0)
            return -8862;
        alllen += rc;
        seqlen = alllen;
        rc = PemSetAsn1SeqHdr (null, 0, 0, alllen);
        if (rc <= 0)
            return -8863;
        alllen += rc;
        // allocate memory
        ucbdret = new byte[alllen + pllen[0]];
        if (ucbdret == null)
            return -2;
        pllen[0] += alllen;
        // store into memory
        rc = PemSetAsn1SeqHdr (ucbdret, 0, alllen, seqlen);
        if (rc <= 0)
            return -8863;
        idxret = rc; alllen -= rc;
        rc = PemBit16ToAsn1Int (ucbdret, idxret, alllen, 0);
        if (rc <= 0)
            return -8862;
        idxret += rc; alllen -= rc;
        for (ll = 0;  ll < 8;  ll++) {
            rc = PemLnumToAsn1Int (ucbdret, idxret, alllen, npar[ll]);
            if (rc <= 0)
                return -8861;
            idxret += rc; alllen -= rc;
        }
        if (alllen != 0)
            return -8864;
        // return the encoded data
        ppbd[0] = ucbdret;
        return 0;
    }

    /*
     * PemEncodeDSAStrucToAsn1 encodes the DSA private key as ASN1
     * sequence (version 0, p, q, g, y, x). The buffer returned in
     * ppbd[0] has pllen[0] bytes more room than the encoded data
     * needs; pllen[0] is increased by the encoded length.
     * Return values:
     *    0     OK
     *   -1     at least one argument is NULL
     *   -2     no Memory
     * -8870    key values missing
     * -8871    integer encoding failed
     * -8872    version encoding failed
     * -8873    sequence header encoding failed
     * -8874    encoded length mismatch
     */
    private static int PemEncodeDSAStrucToAsn1 (DsaNumbers pdsa, byte[][] ppbd, int[] pllen) {
        byte[] ucbdret;
        BigNumBuffer[] npar = new BigNumBuffer[5];
        int ll, alllen, seqlen, idxret, rc;

        if (pdsa == null  ||  ppbd == null  ||  pllen == null)
            return -1;
        if (pdsa.p == null  ||  pdsa.p.used == 0  ||  pdsa.q == null  ||  pdsa.q.used == 0  ||
            pdsa.g == null  ||  pdsa.g.used == 0  ||  pdsa.y == null  ||  pdsa.y.used == 0  ||
            pdsa.x == null  ||  pdsa.x.used == 0)
            return -8870;
        // prepare the sequence items
        npar[0] = pdsa.p;
        npar[1] = pdsa.q;
        npar[2] = pdsa.g;
        npar[3] = pdsa.y;
        npar[4] = pdsa.x;
        // calculate the needed length
        alllen = 0;
        for (ll = 0;  ll < 5;  ll++) {
            rc = PemLnumToAsn1Int (null, 0, 0, npar[ll]);
            if (rc <= 0)
                return -8871;
            alllen += rc;
        }
        rc = PemBit16ToAsn1Int (null, 0, 0, 0);             // version == 0
        if (rc <= 0)
            return -8872;
        alllen += rc;
        seqlen = alllen;
        rc = PemSetAsn1SeqHdr (null, 0, 0, alllen);
        if (rc <= 0)
            return -8873;
        alllen += rc;
        // allocate memory
        ucbdret = new byte[alllen + pllen[0]];
        if (ucbdret == null)
            return -2;
        pllen[0] += alllen;
        // store into memory
        rc = PemSetAsn1SeqHdr (ucbdret, 0, alllen, seqlen);
        if (rc <= 0)
            return -8873;
        idxret = rc; alllen -= rc;
        rc = PemBit16ToAsn1Int (ucbdret, idxret, alllen, 0);
        if (rc <= 0)
            return -8872;
        idxret += rc; alllen -= rc;
        for (ll = 0;  ll < 5;  ll++) {
            rc = PemLnumToAsn1Int (ucbdret, idxret, alllen, npar[ll]);
            if (rc <= 0)
                return -8871;
            idxret += rc; alllen -= rc;
        }
        if (alllen != 0)
            return -8874;
        // return the encoded data
        ppbd[0] = ucbdret;
        return 0;
    }

    /*
     * PemDecodeAsn1ToRSAStruc converts a memory buffer pbd with
     * ASN1 format into a RSA structure.
     * The return value is the number of bytes used from the memory
     * buffer. In case of errors, one of following function result
     * codes is returned:
     *   -1     at least one argument is NULL
     * -8880    no sequence header
     * -8881    sequence length mismatch
     * -8882    missing or nonzero version
     * -8883    integer decoding failed
     * -8884    modulus or exponents missing
     */
    private static int PemDecodeAsn1ToRSAStruc (RsaNumbers prsa, byte[] pbd, int idx, int rem) {
        int ll, alllen, rc, idx0;
        int[] iolen = new int[1];
        BigNumBuffer[] npar = new BigNumBuffer[8];

        if (prsa == null  ||  pbd == null)
            return -1;
        idx0 = idx;
        npar[0] = prsa.modulus;
        npar[1] = prsa.publicExponent;
        npar[2] = prsa.privateExponent;
        npar[3] = prsa.prime1;
        npar[4] = prsa.prime2;
        npar[5] = prsa.exponent1;
        npar[6] = prsa.exponent2;
        npar[7] = prsa.coefficient;
        // get the sequence header
        rc = PemGetAsn1SeqHdr (pbd, idx, rem, iolen);
        if (rc <= 0)
            return -8880;
        alllen = iolen[0];
        idx += rc; rem -= rc;
        // parse the sequence items
        rc = PemAsn1IntToBit16 (pbd, idx, rem, iolen);      // remove the version scalar
        if (rc <= 0)
            return -8882;
        if (iolen[0] != 0)
            return -8882;
        idx += rc; rem -= rc;
        for (ll = 0;  ll < 8;  ll++) {
            alllen -= rc;
            if (alllen <= 0)
                return -8881;
            rc = PemAsn1IntToLnum (pbd, idx, rem, npar[ll]);// parse the value into the BigNumber
            if (rc <= 0)
                return -8883;
            idx += rc; rem -= rc;
        }
        alllen -= rc;
        if (alllen != 0)
            return -8881;
        if (prsa.modulus == null  ||  prsa.modulus.used == 0  ||  prsa.publicExponent == null  ||
            prsa.publicExponent.used == 0  ||  prsa.privateExponent == null  ||  prsa.privateExponent.used == 0)
            return -8884;
        return idx - idx0;
    }

    /*
     * PemDecodeAsn1ToDSAStruc converts a memory buffer pbd with
     * ASN1 format into a DSA structure.
     * The return value is the number of bytes used from the memory
     * buffer. In case of errors, one of following function result
     * codes is returned:
     *   -1     at least one argument is NULL
     * -8890    no sequence header
     * -8891    sequence length mismatch
     * -8892    missing or nonzero version
     * -8893    integer decoding failed
     * -8894    key values missing
     */
    private static int PemDecodeAsn1ToDSAStruc (DsaNumbers pdsa, byte[] pbd, int idx, int rem) {
        int ll, alllen, rc, idx0;
        int[] iolen = new int[1];
        BigNumBuffer[] npar = new BigNumBuffer[5];

        if (pdsa == null  ||  pbd == null)
            return -1;
        idx0 = idx;
        npar[0] = pdsa.p;
        npar[1] = pdsa.q;
        npar[2] = pdsa.g;
        npar[3] = pdsa.y;
        npar[4] = pdsa.x;
        // get the sequence header
        rc = PemGetAsn1SeqHdr (pbd, idx, rem, iolen);
        if (rc <= 0)
            return -8890;
        alllen = iolen[0];
        idx += rc; rem -= rc;
        // parse the sequence items
        rc = PemAsn1IntToBit16 (pbd, idx, rem, iolen);      // remove the version scalar
        if (rc <= 0)
            return -8892;
        if (iolen[0] != 0)
            return -8892;
        idx += rc; rem -= rc;
        for (ll = 0;  ll < 5;  ll++) {
            alllen -= rc;
            if (alllen <= 0)
                return -8891;
            rc = PemAsn1IntToLnum (pbd, idx, rem, npar[ll]);// parse the value into the BigNumber
            if (rc <= 0)
                return -8893;
            idx += rc; rem -= rc;
        }
        alllen -= rc;
        if (alllen != 0)
            return -8891;
        if (pdsa.p == null  ||  pdsa.p.used == 0  ||  pdsa.q == null  ||  pdsa.q.used == 0  ||
            pdsa.g == null  ||  pdsa.g.used == 0  ||  pdsa.y == null  ||  pdsa.y.used == 0  ||
            pdsa.x == null  ||  pdsa.x.used == 0)
            return -8894;
        return idx - idx0;
    }

    /*
     * SSHPhraseToKey derives a cipher key and an IV from a passphrase
     * and an optional salt. Each round hashes the digest of the
     * previous round (from the second round on), the passphrase and
     * 8 salt bytes; the digest is hashed again itrcnt-1 times. The
     * digest bytes fill the key first, then the IV.
     * Parameter:
     * [in]  sp        passphrase bytes
     *       dlen      passphrase length in bytes, dlen > 0
     * [in]  dslt      salt bytes, or NULL
     *       slen      salt length, at least 8 if dslt is given; 8 bytes are used
     * [in]  itrcnt    repetition count of the hash loop
     * [in]  alg       selection of the hash algorithm:
     *                   0: MD5 (16-byte digest)
     *                   1: SHA-1 (20-byte digest)
     * [out] sk        resulting key bytes, NULL if no key is needed
     *       klen      key length in bytes
     * [out] scr       resulting IV bytes, NULL if no IV is needed
     *       ilen      IV length in bytes
     * Return: int fcn result:
     *      0   success
     *     -1   passphrase or both outputs NULL
     *     -3   at least one of the input parameters is wrong
     */
    public static int SSHPhraseToKey (byte[] sp, int spIdx,
                                      int dlen, byte[] dslt, int dsltIdx,
                                      int slen, int itrcnt, int alg,
                                      byte[] sk, int skIdx,
                                      int klen, byte[] scr, int scrIdx, int ilen) {
        int n, idx;
        byte[] csbuf;
        int[] bsbuf;
        int cnt;
        int RLen;

        bsbuf = new int[24];
        csbuf = new byte[20];
        if (sp == null  ||  (sk == null  &&  scr == null))
            return -1;
        if (dlen <= 0  ||  (klen <= 0  &&  ilen <= 0)  ||
            (sk != null  &&  klen <= 0)  ||  (scr != null  &&  ilen <= 0)  ||
            (dslt != null  &&  slen < 8))
            return -3;
        switch (alg) {
        case 0:
            RLen = 16;
            break;
        case 1:
            RLen = 20;
            break;
        default:
            return -3;
        }
        cnt = 0;
        while (klen > 0  ||  ilen > 0) {
            hsshclib.SSH_HashInit (alg, bsbuf);
            if (cnt != 0)               // chain the digest of the previous round
                hsshclib.SSH_HashUpdate (alg, bsbuf, csbuf, 0, RLen);
            hsshclib.SSH_HashUpdate (alg, bsbuf, sp, spIdx, dlen);
            if (dslt != null)
                hsshclib.SSH_HashUpdate (alg, bsbuf, dslt, dsltIdx, 8);    // use only 8 bytes!
            hsshclib.SSH_HashFinal (alg, bsbuf, csbuf, 0);
            for (n = 1;  n < itrcnt;  n++) {
                hsshclib.SSH_HashInit (alg, bsbuf);
                hsshclib.SSH_HashUpdate (alg, bsbuf, csbuf, 0, RLen);
                hsshclib.SSH_HashFinal (alg, bsbuf, csbuf, 0);
            }
            idx = 0;
            // distribute the digest to key and IV
            for (;  klen > 0  &&  idx < RLen;  klen--, idx++)
                if (sk != null)
                    sk[skIdx++] = csbuf[idx];
            for (;  ilen > 0  &&  idx < RLen;  ilen--, idx++)
                if (scr != null)
                    scr[scrIdx++] = csbuf[idx];
            cnt = 1;
        }
        // clear the hash state and the digest
        hsshclib.ClearBit32Array (bsbuf, 0, 24);
        hstring.fillBytes (csbuf, 0, 0, RLen);
        return 0;
    }

    /*
     * LclFreeMsgStruc does:
     * Free a previously allocated structure of type HMCL.
     */
    private static void LclFreeMsgStruc (HMCL lpsp) {
        if (lpsp == null)
            return;
        lpsp.NA = null;
        lpsp.AA = null;
        lpsp = null;
    }

    /*
     * LclAllocMsgStruc does:
     * Allocate a structure of type HMCL.
     * numl or rsnuml should be greater than 0.
     */
    private static HMCL LclAllocMsgStruc (int numl, int rsnuml) {
        HMCL lpsp;
        int[] lpsn;
        byte[][] lpsr;

        lpsp = new HMCL ();
        if (lpsp == null)
            return null;
        if (numl > 0) {     //  allocate mem for numl Uint's
            lpsn = new int[numl];
            if (lpsn == null) {
                LclFreeMsgStruc (lpsp);
                return null;
            }
            lpsp.NC = numl;
            lpsp.NA = lpsn;
        }
        if (rsnuml > 0) {   //  allocate mem for rsnuml structures
            lpsr = new byte[rsnuml][];
            if (lpsr == null) {
                LclFreeMsgStruc (lpsp);
                return null;
            }
            lpsp.AC = rsnuml;
            lpsp.AA = lpsr;
        }
        lpsp.RS = -1;
        return lpsp;
    }

    /*
     * GetPemPrivkeyPassphrase queries the user for the encryption
     * Passphrase used to encrypt or decrypt the private key data
     * in a PEM format file. The user is asked again while the
     * entered passphrase is shorter than 4 bytes.
     * Parameter:
     * [in]  idStr     file name to name the private key in the prompt
     * [out] pkPass    the Passphrase buffer
     * [in,out] piSize on call the size of the Passphrase buffer,
     *                 on return the Passphrase length
     * [in]  msgdlgFcn dialog method, NULL to use the input line
     * Return: int result, 0 if ok
     */
    private static int GetPemPrivkeyPassphrase (byte[] idStr, int idIdx,
                                                byte[] pkPass, int pkPassIdx, int[] piSize,
                                                Method msgdlgFcn) {
        HMCL lpsp = null;
        int idlen, promptlen, maxlen, rc;
        byte[] pszPrompt, pszPromptRet;

        if (pkPass == null  ||  piSize == null)
            return -1;
        maxlen = piSize[0];
        if (maxlen <= 4)                    // check output buffer size
            return -3;
        idlen = hstring.byteLength (idStr, idIdx);
        promptlen = PemDefaultPrompt.length ()+
                    PemExtendPrompt.length ()+idlen;
        pszPrompt = new byte[promptlen + 1];
        if (pszPrompt == null)
            return -2;
        // create the prompt for the passphrase access
        hstring.copyBounded (pszPrompt, 0,
                             hstring.toByteArray (PemDefaultPrompt), 0, promptlen);
        if (idlen != 0) {
            hstring.appendBytes (pszPrompt, 0,
                                 hstring.toByteArray (PemExtendPrompt), 0, promptlen);
            hstring.appendBytes (pszPrompt, 0,
                                 idStr, idIdx, promptlen);
        }
        pszPromptRet = null;
        pkPass[0] = 0;
        piSize[0] = 0;
        lpsp = LclAllocMsgStruc (0, 1);
        if (lpsp == null)
            return -2;
        lpsp.MT = 6;
        lpsp.AA[0] = pszPrompt;
        lpsp.RB = pkPass;                                   // destination from user input
        lpsp.RL = maxlen;                   // user data input length, max.input allowed
        lpsp.RM = 1;
        lpsp.RE = 42;               // 42 == '*'   echo char
        rc = 0;
        for (;;) {
            if (pszPromptRet == null)
                lpsp.AA[0] = pszPrompt;
            else
                lpsp.AA[0] = pszPromptRet;
            lpsp.RL = maxlen;                   // user data input length, max.input allowed
            if (msgdlgFcn == null) {
                piSize[0] = maxlen;
                if (hinpline.showInputDialog (pszPrompt, 0, 1, 0,
                                              pkPass, pkPassIdx, piSize) != 0) {
                    piSize[0] = 0;
                    pkPass[0] = 0;
                    lpsp.RL = 0;                // user data input length
                    lpsp.RS = 3;                // input failed
                } else {
                    lpsp.RS = 0;
                    lpsp.RL = piSize[0];                // user data input length
                }
                rc = 0;
            } else {
                try {
                    rc = ((Integer) msgdlgFcn.invoke (null,
                                                      new Object[] {lpsp, null}))
                                        .intValue ();
                } catch (IllegalAccessException e) {
                        rc = -8371;
                } catch (IllegalArgumentException e) {
                        rc = -8372;
                } catch (InvocationTargetException e) {
                        rc = -8373;
                }
                if (rc == 0) {
                    rc = -8375;
                    break;
                }
                if (rc < 0) {
                    if (rc == -6)
                        rc = -8374;
                    break;                  // error
                }
                rc = 0;
            }
            if (lpsp.RS != 0) {
                rc = -8900;                 // Operation aborted
                break;
            }
            if (lpsp.RL >= 4) {         // minimum password length is 4
                piSize[0] = lpsp.RL;
                break;
            }
            if (pszPromptRet == null) {
                pszPromptRet = new byte[promptlen + 128];
                idlen = hstring.copyBounded (pszPromptRet, 0,
                                             hstring.toByteArray ("Password too short, please try again.\n"), 0,
                                             promptlen + 128);
                hstring.appendBytes (pszPromptRet, 0, pszPrompt, 0,
                                     promptlen + 128 - idlen);
            }
        }
        LclFreeMsgStruc (lpsp);
        return rc;
    }

    /*
     * PemGenProctypeEncryptedLine generates the Proc-Type PEM file line
     * for an encrypted key. This function can be used
     * to write the Proc-Type line after all cipher parameters
     * are known.
     * This function returns some errorcodes:
     *   -1     pbd == NULL
     *   -3     ucstolen <= 0
     * -8905    not enough room in output buffer
     */
    private static int PemGenProctypeEncryptedLine (byte[] pbd, int pbdoff, int ucstolen) {
        int len;
        byte[] pctypbd;

        if (pbd == null)
            return -1;
        if (ucstolen <= 0)
            return -3;
        pctypbd = hstring.toByteArray (PemProctypeEncryptedStr);
        len = hstring.byteLength (pctypbd, 0);
        if (ucstolen < len + 3)                 // 3 for cr,ln,\Nul
            return -8905;           // not enough room in output buffer
        System.arraycopy (pctypbd /* rsrc */, 0,
                          pbd /* dest */, pbdoff, len);
        // put the carriage return line feed to the output, too
        pbd[pbdoff+len] = (byte) 13;
        pbd[pbdoff+len+1] = (byte) 10;
        pbd[pbdoff+len+2] = (byte) 0;
        return len + 2;
    }

    /*
     * PemGenDEKInfoLine generates the DEK Info PEM file line with
     * the parameter values entered. With the Encryption IV usually
     * 64 bits are passed.
     * This function returns some errorcodes:
     *   -1     at least one parameter == NULL
     *   -3     empty cipher name, InIvLen <= 0  ||  ucstolen <= 0
     * -8910    not enough room in output buffer
     * -8911    convertion of IV to Hex String failed
     */
    public static int PemGenDEKInfoLine (
        byte[] pbdCiphName, int pbdCiphNameIdx,
        byte[] pbdEncrIV, int pbdEncrIVIdx,
        int InIvLen,
        byte[] pbd, int pbdoff, int ucstolen) {
        int len, len0, rc;

        if (pbdCiphName == null  ||  pbdEncrIV == null  ||  pbd == null)
            return -1;
        len = hstring.byteLength (pbdCiphName, pbdCiphNameIdx);
        if (len <= 0  ||  InIvLen <= 0  ||  ucstolen <= 0)
            return -3;
        len0 = hstring.copyBounded (pbd, pbdoff,
                                    hstring.toByteArray (PemDEKInfoStr), 0,
                                    ucstolen);
        ucstolen -= len0;
        if (ucstolen <= len)
            return -8910;           // not enough room in output buffer
        System.arraycopy (pbdCiphName /* rsrc */, pbdCiphNameIdx,
                          pbd /* dest */, pbdoff+len0, len);
        len0 += len;    ucstolen -= len;
        if (ucstolen <= 2)
            return -8910;           // comma, cr, ln
        pbd[pbdoff+len0] = (byte) ',';
        len0 += 1;      ucstolen -= 1;
        rc = hstrhlp.BinToAsciizHexStr (pbdEncrIV, pbdEncrIVIdx, InIvLen,
                                        pbd, pbdoff+len0, ucstolen);
        if (rc <= 0)
            return -8911;           // conversion of IV to Hex String failed
        len0 += rc;     ucstolen -= rc;
        if (ucstolen < 3)
            return -8910;           // \Nul, cr, lf
        // put the carriage return line feed to the output
        pbd[pbdoff+len0] = (byte) 13;
        pbd[pbdoff+len0+1] = (byte) 10;
        pbd[pbdoff+len0+2] = (byte) 0;
        return len0 + 2;
    }

    /*
     * PemGetCipherInfo parses the Proc-Type and the DEK-Info header
     * lines of an encrypted PEM block and returns the key length
     * and the IV of the cipher.
     * This function returns some errorcodes:
     *   -1     at least one parameter == NULL
     *   -3     IV buffer size < 20
     * -8925    no Proc-Type line
     * -8926    Proc-Type line is not "Proc-Type: 4,ENCRYPTED"
     * -8927    DEK-Info line not found
     * -8928    no cipher name
     * -8929    unknown cipher name
     * -8930    no IV after the cipher name
     * -8931    Encryption IV data not found
     * -8932    IV length != 8
     */
    private static int PemGetCipherInfo (byte[] pbdIn, int pbdInIdx, int inlen,
                                         int[] iCiphEncrKeyLen,
                                         byte[] pbdEncrIV, int pbdEncrIVIdx,
                                         int[] iEncrIVLen) {
        int firstlinelen, lineIdx, pos, rem, nameIdx, len, len0, rc;
        int[] linelen = new int[1];

        // preconditions
        if (pbdIn == null  ||  iCiphEncrKeyLen == null  ||
            pbdEncrIV == null  ||  iEncrIVLen == null)
            return -1;
        if (iEncrIVLen[0] < 20)
            return -3;
        // first line is expected to be "Proc-Type: 4,ENCRYPTED"
        len = hstrhlp.readLine (pbdIn, pbdInIdx, inlen, linelen);
        if (len <= 0)
            return -8925;
        firstlinelen = linelen[0];
        len0 = hstrhlp.skipBlankChars (pbdIn, pbdInIdx, len, 0, 0);
        rc = hstrhlp.compareBytesToString (pbdIn, pbdInIdx+len0, len-len0,
                                           PemProctypeEncryptedStr, 0);
        if (rc != 0)
            return -8926;   // Proc-Type: ...
        // second line is expected to be "DEK-Info: <Cipher Name>,<IV-hex-data>"
        lineIdx = pbdInIdx + firstlinelen;
        len = hstrhlp.readLine (pbdIn, lineIdx, inlen-firstlinelen, linelen);
        if (len <= 0)
            return -8927;
        len0 = hstrhlp.skipBlankChars (pbdIn, lineIdx, len, 0, 0);
        pos = lineIdx + len0;
        rem = len - len0;
        if (rem < 10  ||  hstrhlp.compareBytesToString (pbdIn, pos,
                                                        10, PemDEKInfoStr, 0) != 0)
            return -8927;
        pos += 10;
        rem -= 10;
        len0 = hstrhlp.skipBlankChars (pbdIn, pos, rem, 0, 0);
        pos += len0;
        rem -= len0;

        // now the cipher name, made of letters, digits and '-'
        nameIdx = pos;
        for (;  rem > 0;  rem--) {
            rc = pbdIn[pos] & 0xff;
            if (hstring.isAlnum (rc) == 0  &&  rc != '-')
                break;
            pos++;
        }
        len = pos - nameIdx;
        if (len <= 0)
            return -8928;   // no cipher name
        if (hstrhlp.compareBytesToString (pbdIn, nameIdx, len,
                                          PemEnc3DesStr, 0) != 0)
            return -8929;   // unknown Encrytion type string
        // be here we found a valid Encryption type
        iCiphEncrKeyLen[0] = 24;    // key length of the Encryption key
        // now the IV data hex string
        rc = hstrhlp.indexOfByte (pbdIn, pos, rem, (byte) ',');
        if (rc < 0)
            return -8930;   // no IV after the cipher name
        rc++;
        pos += rc;
        rem -= rc;
        len0 = hstrhlp.skipBlankChars (pbdIn, pos, rem, 0, 0);
        len = hstrhlp.HexAsciizToBinStr (pbdIn, pos+len0, rem-len0,
                                         pbdEncrIV, pbdEncrIVIdx, iEncrIVLen[0], null);
        if (len <= 0)
            return -8931;   // Encryption IV data Not found
        iEncrIVLen[0] = len;        // real IV length in bytes
        if (len != 8)
            return -8932;   // IV length != 8
        // now we are through with parsing the Encrytion parameters
        return 0;
    }

    /*
     * GetNextPemBlock searches the next PEM block beginning at
     * pbdFCIdx and returns the Base64 decoded block data in a newly
     * allocated buffer in UserData[0]. On call DataLen[0] holds the
     * number of extra bytes to allocate, on return the length of the
     * decoded data. The Offsets elements are set to:
     *   Offsets[0]   offset of the block name in pbdFC
     *   Offsets[1]   length of the block name
     *   Offsets[2]   offset of the header lines, -1 if there are none
     *   Offsets[3]   length of the header lines, 0 if there are none
     * The return value is the number of bytes used from pbdFC; if no
     * BEGIN line is found, the whole length is returned and no data
     * is stored. If this function fails, it returns one of these
     * values:
     *   -2     out of memory
     * -8915    line read error when searching the BEGIN line
     * -8916    file end reached after the BEGIN line
     * -8917    no END line found
     * -8918    line read error in the header lines
     * -8919    line read error in the data lines
     * -8920    no data in the block
     * -8921    Base64 to Binary conversion failed
     */
    private static int GetNextPemBlock (
        byte[] pbdFC, int pbdFCIdx, int pbdFClen,
        int[] Offsets,
        byte[][] UserData,
        int[] DataLen) {

        int idx0, rc, len, linelen, pos, rem, lineIdx, nextIdx, endFound;
        int nameIdx, nameLen, dataIdx, hdrEnd, hdrLen, blockIdx, blockLen, datalen;
        byte[] wbdData;
        int[] iolen = new int[1];

        idx0 = pbdFCIdx;
        endFound = 0;
        linelen = 0;
        // search for the BEGIN line
        for (;;) {
            pbdFCIdx += linelen;
            pbdFClen -= linelen;
            if (pbdFClen <= 0)
                return pbdFCIdx - idx0;
            rc = hstrhlp.readLine (pbdFC, pbdFCIdx, pbdFClen, iolen);
            if (rc < 0)
                return -8915;
            linelen = iolen[0];
            if (rc == 0)
                continue;
            len = hstrhlp.skipBlankChars (pbdFC, pbdFCIdx, rc, 0, 0);
            lineIdx = pbdFCIdx + len;
            rc -= len;
            if (rc <= 0)
                continue;
            rc -= hstrhlp.trailingWhitespaceLength (pbdFC, lineIdx, rc);
            if (rc < 11  ||
                hstrhlp.compareBytesToString (pbdFC, lineIdx, 11, PemBlkStartStr, 0) != 0)
                continue;           // not a BEGIN line
            lineIdx += 11;  rc -= 11;
            if (rc <= 0)
                continue;
            nameIdx = lineIdx;
            nameLen = hstrhlp.indexOfByte (pbdFC, lineIdx, rc, (byte) '-');
            if (rc - nameLen >= 5  &&
                hstrhlp.compareBytesToString (pbdFC, lineIdx+nameLen, 5,
                                              PemBlkDelimStr, 0) == 0)
                break;
        }
        pos = pbdFCIdx + linelen;       // first line after the BEGIN line
        rem = pbdFClen - linelen;
        if (rem <= 0)
            return -8916;
        dataIdx = pos;
        hdrEnd = pos;
        linelen = 0;
        // scan the header lines up to an empty line or the END line
        for (;;) {
            pos += linelen;
            rem -= linelen;
            if (rem <= 0)
                return -8917;
            rc = hstrhlp.readLine (pbdFC, pos, rem, iolen);
            if (rc < 0)
                return -8918;
            linelen = iolen[0];
            nextIdx = pos + linelen;
            if (rc == 0)
                break;
            len = hstrhlp.skipBlankChars (pbdFC, pos, rc, 0, 0);
            lineIdx = pos + len;
            rc -= len;
            if (rc <= 0)
                break;
            rc -= hstrhlp.trailingWhitespaceLength (pbdFC, lineIdx, rc);
            if (rc <= 0)
                break;
            if (rc > 9  &&  hstrhlp.compareBytesToString (pbdFC, lineIdx, 9, PemBlkEndStr, 0) == 0) {
                endFound = 1;
                break;
            }
            hdrEnd = pos + linelen;
        }
        if (endFound == 0) {
            // the header lines end at the empty line, the data follows up to the END line
            hdrLen = hdrEnd - dataIdx;
            blockIdx = pos;
            for (;;) {
                pos += linelen;
                rem -= linelen;
                if (rem <= 0)
                    return -8917;
                rc = hstrhlp.readLine (pbdFC, pos, rem, iolen);
                if (rc < 0)
                    return -8919;
                linelen = iolen[0];
                if (rc == 0)
                    continue;
                len = hstrhlp.skipBlankChars (pbdFC, pos, rc, 0, 0);
                lineIdx = pos + len;
                rc -= len;
                if (rc <= 0)
                    continue;
                rc -= hstrhlp.trailingWhitespaceLength (pbdFC, lineIdx, rc);
                if (rc > 9  &&  hstrhlp.compareBytesToString (pbdFC, lineIdx, 9, PemBlkEndStr, 0) == 0) {
                    blockLen = pos - blockIdx;
                    break;
                }
            }
        } else {
            // no header lines, the lines read are the data
            blockIdx = dataIdx;
            blockLen = hdrEnd - dataIdx;
            dataIdx = -1;
            hdrLen = 0;
        }
        if (blockLen <= 0)
            return -8920;
        wbdData = new byte[blockLen + DataLen[0]];
        if (wbdData == null)
            return -2;
        pos = blockIdx;
        rem = blockLen;
        linelen = 0;
        datalen = 0;
        // collect the data lines without blanks
        for (;;) {
            pos += linelen;
            rem -= linelen;
            if (rem <= 0) {
                if (datalen <= 0)
                    return -8920;
                iolen[0] = datalen;
                // Convert the block from Base64 Ascii format into Binary
                if (hsshmisc.ConvStoreB64ToHex (wbdData, 0, datalen,
                                                wbdData, 0, iolen) != 0)
                    return -8921;
                UserData[0] = wbdData;
                DataLen[0] = iolen[0];
                Offsets[0] = nameIdx;
                Offsets[1] = nameLen;
                Offsets[2] = dataIdx;
                Offsets[3] = hdrLen;
                return nextIdx - idx0;
            }
            rc = hstrhlp.readLine (pbdFC, pos, rem, iolen);
            if (rc < 0)
                return -8919;
            linelen = iolen[0];
            if (rc == 0)
                continue;
            len = hstrhlp.skipBlankChars (pbdFC, pos, rc, 0, 0);
            lineIdx = pos + len;
            rc -= len;
            if (rc <= 0)
                continue;
            rc -= hstrhlp.trailingWhitespaceLength (pbdFC, lineIdx, rc);
            if (rc <= 0)
                continue;
            System.arraycopy (pbdFC /* rsrc */, lineIdx,
                              wbdData /* dest */, datalen, rc);
            datalen += rc;
        }
    }

    /*
     * PemDes3EdeCbcCrypt uses the DES in triple mode and with Cipher
     * Block Chaining in encryption and decryption direction. The data
     * is processed in place.
     * Parameter:
     * [in,out] pbdDataIn  data buffer
     * [in,out] ucDataLen  length of the data; on decryption a multiple
     *                     of 8, on return the length without padding;
     *                     on encryption the padding is appended and the
     *                     padded length is returned
     *       Mode       1 decryption, 0 encryption
     *       Key        the three 64-bit keys (24 bytes)
     *       CrIV       Initialisation vector data (8 bytes)
     * Result:
     *     ==0    OK
     *   -8938    data length is not a multiple of 8 bytes
     *   -8939    invalid padding
     */
    private static int
    PemDes3EdeCbcCrypt (byte[] pbdDataIn, int pbdDataInIdx, int[] ucDataLen,
                        int Mode,
                        byte[] Key, int KeyIdx,
                        byte[] CrIV, int CrIVIdx) {
        int bkl;
        int[] Key1Buffer, Key2Buffer, Key3Buffer;
        byte[] DesIV;
        int llen, rllen, len;

        bkl = ucDataLen[0];
        DesIV = new byte[8];
        Key1Buffer = new int[32];       // expanded key schedules
        Key2Buffer = new int[32];
        Key3Buffer = new int[32];
        // expand the Keys
        hd.HDB (Key, KeyIdx, Key1Buffer, 0);
        hd.HDB (Key, KeyIdx+8, Key2Buffer, 0);
        hd.HDB (Key, KeyIdx+16, Key3Buffer, 0);
        System.arraycopy (CrIV, CrIVIdx,
                          DesIV, 0, 8);
        llen = (bkl+7) / 8;     // number of blocks
        if (Mode == 1) {        // be here for Decryption
            rllen = llen*8;
            if (rllen != bkl) {
                hsshclib.ClearBit32Array (Key1Buffer, 0, 32);
                hsshclib.ClearBit32Array (Key2Buffer, 0, 32);
                hsshclib.ClearBit32Array (Key3Buffer, 0, 32);
                return -8938;   // data length not a multiple of 8
            }
        } else {
            // prepare in encrypt direction the data buffer, creat the Padding
            rllen = llen*8 - bkl;
            bkl += pbdDataInIdx;
            if (rllen == 0) {
                rllen = 8;
                llen++;         // additional padding block
            }
            ucDataLen[0] = llen*8;
            len = (byte) rllen;
            while (rllen != 0) {
                pbdDataIn[bkl++] = (byte) len;
                rllen--;
            }
        }
        hd.HDD (pbdDataIn, pbdDataInIdx, pbdDataIn, pbdDataInIdx,
                Key1Buffer, Key2Buffer, Key3Buffer, llen, DesIV, Mode);
        hsshclib.ClearBit32Array (Key1Buffer, 0, 32);  // wipeout the temp Key buffers
        hsshclib.ClearBit32Array (Key2Buffer, 0, 32);
        hsshclib.ClearBit32Array (Key3Buffer, 0, 32);
        if (Mode == 1) {
            // check and remove the Padding, get the data length
            len = pbdDataInIdx + bkl - 1;
            rllen = pbdDataIn[len] & 0xff;      // number of bytes of padding
            if (rllen <= 0  ||  rllen > 8)      // Padding never more than 8 bytes
                return -8939;
            bkl -= rllen;       ucDataLen[0] = bkl;         // returns realen
            bkl += pbdDataInIdx;
            len = (byte) rllen;
            while (rllen != 0) {            // now check the padding
                if (pbdDataIn[bkl++] != len)
                    return -8939;
                rllen--;
            }
        }
        return 0;
    }

    /*
     * PemGetPrivatekey searches for a RSA or DSA private key in the
     * memory pbdFC with the length pbdFClen and decodes the first
     * block of an allowed type into the RSA or DSA structure.
     * pemtypes bits: 1 RSA allowed, 2 DSA allowed, 4 no passphrase
     * prompt (return 0 when an encrypted key needs a passphrase).
     * pktype[0] receives the key type found (1 RSA, 2 DSA),
     * foundtype[0] the key type if the key is encrypted.
     * The return value is the number of bytes decoded, or one of
     * these values when it fails:
     *     -1     invalid argument
     *     -3     wrong length or type arguments
     *  -8935     no more data
     *  -8936     no PEM block found
     *  -8937     PEM block without name
     * and the error codes of the called functions.
     */
    public static int PemGetPrivatekey (
        byte[] pbdFC, int pbdFCIdx,
        int pbdFClen,                       // file content
        int pemtypes,
        RsaNumbers prsa, DsaNumbers pdsa,
        byte[] pw, int pwidx, int pwlen,
        byte[] FName, int FNameIdx,         // name shown in the passphrase prompt
        int[] pktype, int[] foundtype,
        Method msgdlgFcn) {

        int[] offnamefile = new int[4];
        int[] iolen = new int[1];
        int[] desKeyLen = new int[1];
        int pemdatalen, len, usedlen, rc, keytype, ivlen;
        byte[] pemdata;
        byte[] pwBuffer = new byte[256];
        byte[] DESKey = new byte[24];
        byte[] DESIVbuf = new byte[20];
        byte[][] wdata = new byte[1][];

        // precondition
        if (pbdFC == null  ||  (prsa == null  &&  pdsa == null))
            return -1;
        if (((pemtypes & 1) != 0  &&  prsa == null)  ||
            ((pemtypes & 2) != 0  &&  pdsa == null))
            return -1;
        if (pbdFClen <= 0  ||  (pemtypes & 3) == 0  ||
            (pw != null  &&  pwlen < 4))
            return -3;
        // put initial values to the pointer arguments
        if (pktype != null)
            pktype[0] = 0;
        if (foundtype != null)
            foundtype[0] = 0;

        // find the first block with an allowed key type
        usedlen = 0;
        for (;;) {
            pbdFCIdx += usedlen;
            pbdFClen -= usedlen;
            if (pbdFClen <= 0)
                return -8935;   // no data
            iolen[0] = 20;     // extra room for the decryption
            usedlen = GetNextPemBlock (
                             pbdFC, pbdFCIdx, pbdFClen,
                             offnamefile, wdata, iolen);
            if (usedlen <= 0)
                return -8936;   // no PEM block found
            pemdata = wdata[0];
            pemdatalen = iolen[0];
            len = offnamefile[1];
            if (len <= 0)
                return -8937;   // No Codename
            if (hstrhlp.compareBytesToString (pbdFC, offnamefile[0], len,
                                              PemRsaPrivKeyNameStr, 0) == 0) {
                if ((pemtypes & 1) == 0)
                    continue;
                keytype = 1;
            } else {
                if (hstrhlp.compareBytesToString (pbdFC, offnamefile[0], len,
                                                  PemDsaPrivKeyNameStr, 0) != 0
                    ||  (pemtypes & 2) == 0)
                    continue;
                keytype = 2;
            }
            break;
        }
        // header lines are present for encrypted keys only
        if (offnamefile[3] != 0) {
            iolen[0] = 20;
            rc = PemGetCipherInfo (pbdFC, offnamefile[2], offnamefile[3],
                                   desKeyLen, DESIVbuf, 0, iolen);
            if (rc < 0)
                return rc;
            ivlen = iolen[0];
            if (foundtype != null)
                foundtype[0] = keytype;
            if (pw == null) {
                if ((pemtypes & 4) != 0)
                    return 0;   // no Password prompt allowed
                iolen[0] = pwBuffer.length;
                rc = GetPemPrivkeyPassphrase (
                         FName, FNameIdx,
                         pwBuffer, 0,
                         iolen, msgdlgFcn);
                if (rc != 0)
                    return rc;                      // cancel password entry by the user
                pw = pwBuffer;
                pwidx = 0;
                pwlen = iolen[0];
            }
            rc = SSHPhraseToKey (
                     pw, pwidx,       // bytes from the passphrase
                     pwlen,           // number of bytes in the passphrase
                     DESIVbuf, 0,     // the IV is used as salt
                     ivlen,
                     1,          // iteration count
                     0,          // select MD5 hash alg
                     DESKey, 0,
                     desKeyLen[0],
                     null, 0,
                     0);
            // clear the Passphrase
            if (pw == pwBuffer)
                hstring.fillBytes (pwBuffer, 0, 0, pwBuffer.length);
            if (rc != 0)
                return rc;
            iolen[0] = pemdatalen;
            rc = PemDes3EdeCbcCrypt (pemdata, 0,   // encrypted and decrypted data
                                     iolen, 1,
                                     DESKey, 0,
                                     DESIVbuf, 0);
            hstring.fillBytes (DESKey, 0, 0, DESKey.length);        // clear the temporary DESKey
            if (rc != 0)
                return rc;
            pemdatalen = iolen[0];
        }
        // decode the ASN.1-DER Stream
        if (keytype == 1)
            rc = PemDecodeAsn1ToRSAStruc (prsa, pemdata, 0, pemdatalen);
        else
            rc = PemDecodeAsn1ToDSAStruc (pdsa, pemdata, 0, pemdatalen);
        if (pktype != null)
            pktype[0] = keytype;
        return rc;
    }

    /*
     * PemReadPrivatekey reads a RSA or DSA private key in PEM format
     * from the file named by the FName parameter.
     * If a valid RSA or DSA private key is found, 0 is returned.
     * Otherwise one of these values is returned:
     *   -2         memory Allocation error
     *  -8940       file does not exist
     *  -8941       file not readable
     *  -8942       open file for read failed
     *  -8943       invalid Filesize, 0 or less
     *  -8944       file read failed
     *  -8945       no key decoded
     * and the error codes of PemGetPrivatekey.
     */
    public static int PemReadPrivatekey (
        int pemtypes,
        final RsaNumbers prsa, final DsaNumbers pdsa,
        final byte[] pw, int pwidx, int pwlen,
        byte[] FName, int FNameIdx,    // file name, also shown in the passphrase prompt
        int[] pktype,          // RSA or DSA Private Key flag
        int[] foundtype,          // RSA or DSA Private Key flag
        Method /* void */   msgdlgFcn) {


        HCS pIpbFile;
        byte[] fdbuffer;
        int flen, rc;

        fdbuffer = null;
        pIpbFile = hstream.openFile (FName, FNameIdx, new byte[] {'r',0}, 0);
        if (pIpbFile == null) {
            if (hstream.checkAccess (FName, FNameIdx, 0) != 0)
                rc = -8940;         // file does not exist
            else if (hstream.checkAccess (FName, FNameIdx, 4) != 0)
                rc = -8941;         // file not readable
            else
                rc = -8942;
        } else {                    // file open for reading success
            flen = hsshmisc.GetOpenFileSize (pIpbFile);
            if (flen <= 0)
                rc = -8943;         // invalid Filesize, 0 or less
            else {
                rc = 0;
                fdbuffer = new byte[flen];
                if (fdbuffer == null)
                    rc = -2;
                else if (hstream.readBlocks (fdbuffer, 0, 1,
                                             flen, pIpbFile) != flen)
                    rc = -8944;     // file read failed
            }
            hstream.closeFile (pIpbFile);
            if (rc != 0) {
                fdbuffer = null;
                return rc;
            }
            // decode the file data
            rc = PemGetPrivatekey (fdbuffer, 0,
                                   flen,                   // file content
                                   pemtypes,
                                   prsa , pdsa,
                                   pw, pwidx, pwlen,
                                   FName, FNameIdx,
                                   pktype, foundtype, msgdlgFcn);
            fdbuffer = null;
            if (rc > 0)
                rc = 0;
            else if (rc == 0)
                rc = -8945;     // no key decoded
        }                           // file open for reading success
        return rc;
    }

    /*
     * PemGenPrivkeyData generates PEM format encoded buffer of RSA or
     * DSA private key data. pemtypes selects the key: 1 RSA, 2 DSA.
     * The parameter PKEncr selects the DES-EDE3-CBC Encryption of the
     * private key data.
     * The pw parameter contains the encryption password as a string
     * of Binary bytes without Null termination; if it is NULL, the
     * password is queried. It is used only when PKEncr is not 0.
     * On success fdbuffer[0] receives the PEM data and buflen[0] its
     * length.
     * This function returns one of these values when it fails:
     *   -1                 invalid argument
     *   -2                 memory Allocation error
     *  -8950               Base64 conversion failed
     * and the error codes of the called functions.
     */
    public static int PemGenPrivkeyData (final byte[] FName, int FNameIdx,
                                         int pemtypes,
                                         int PKEncr, final RsaNumbers prsa, final DsaNumbers pdsa,
                                         byte[] pw, int pwidx, int pwlen,      // passphrase from the caller
                                         byte[][] fdbuffer,       // output data buffer
                                         int[] buflen,        // on return: real file length
                                         Method msgdlgFcn) {
        byte[] wdata, pemdata, keyname;
        byte[][] encoded = new byte[1][];
        byte[] pwBuffer = new byte[256];
        byte[] DESKey = new byte[24];
        byte[] DESIVbuf = new byte[20];
        int[] iolen = new int[1];
        int llen, rllen, len, pemdatalen, rc;

        // precondition
        if ((pemtypes == 1  &&  prsa == null)  ||
            (pemtypes == 2  &&  pdsa == null))
            return -1;
        if (pemtypes != 1  &&  pemtypes != 2)
            return -1;

        // create plain ASN.1 data at first, with room for the padding
        iolen[0] = 20;
        if (pemtypes == 1)
            rc = PemEncodeRSAStrucToAsn1 (prsa, encoded, iolen);
        else
            rc = PemEncodeDSAStrucToAsn1 (pdsa, encoded, iolen);
        if (rc != 0)
            return rc;
        wdata = encoded[0];
        pemdatalen = iolen[0] - 20;
        if (PKEncr != 0) {
            if (pw == null) {           // Passwordpromt
                iolen[0] = pwBuffer.length;
                rc = GetPemPrivkeyPassphrase (
                         FName, FNameIdx,
                         pwBuffer, 0,
                         iolen, msgdlgFcn);
                if (rc != 0) {
                    hstring.fillBytes (wdata, 0, 0, pemdatalen);
                    return rc;
                }
                pw = pwBuffer;
                pwidx = 0;
                pwlen = iolen[0];
            }
            // random salt, also used as the IV
            rc = DrbgRandom.SecDrbgRandBytes (DESIVbuf, 0, 8);
            if (rc != 0) {
                hstring.fillBytes (wdata, 0, 0, pemdatalen);
                return rc;
            }
            // derive the encryption key from the Password and the DES IV
            rc = SSHPhraseToKey (
                     pw, pwidx,       // bytes from the passphrase
                     pwlen,     // number of bytes in the passphrase
                     DESIVbuf, 0,
                     8,
                     1,          // iteration count
                     0,          // select MD5 hash alg
                     DESKey, 0,  // Output
                     24,
                     null, 0,
                     0);
            // clear the Passwordbuffer
            if (pw == pwBuffer)
                hstring.fillBytes (pwBuffer, 0, 0, pwBuffer.length);
            if (rc != 0) {
                hstring.fillBytes (wdata, 0, 0, pemdatalen);
                return rc;
            }
            iolen[0] = pemdatalen;
            PemDes3EdeCbcCrypt (
                     wdata, 0,      // encrypt the data starting at index 0
                     iolen, 0,
                     DESKey, 0,
                     DESIVbuf, 0);
            hstring.fillBytes (DESKey, 0, 0, 24);
            pemdatalen = iolen[0];
        }
        // Base64 needs less than twice the data length, plus room for the text lines
        rllen = pemdatalen * 2 + 396;
        pemdata = new byte[rllen];
        if (pemdata == null) {
            hstring.fillBytes (wdata, 0, 0, pemdatalen);
            return -2;
        }
        llen = 0;
        // BEGIN line
        hstring.copyBounded (pemdata, llen,
                             hstring.toByteArray (PemBlkStartStr), 0, 11);
        llen += 11;     rllen -= 11;
        if (pemtypes == 1) {
            keyname = hstring.toByteArray (PemRsaPrivKeyNameStr);
            len = 15;
        } else {
            keyname = hstring.toByteArray (PemDsaPrivKeyNameStr);
            len = 15;
        }
        hstring.copyBounded (pemdata, llen, keyname, 0, len);
        llen += len;       rllen -= len;
        hstring.copyBounded (pemdata, llen,
                             hstring.toByteArray (PemBlkDelimStr), 0, 5);
        llen += 5;         rllen -= 5;
        pemdata[llen++] = (byte)13;
        pemdata[llen++] = (byte)10;
        rllen -= 2;
        // write Proc-Type & DEK info and an empty line
        if (PKEncr != 0) {
            len = PemGenProctypeEncryptedLine (pemdata, llen, rllen);
            llen += len;
            rllen -= len;
            len = PemGenDEKInfoLine (
                      hstring.toByteArray (PemEnc3DesStr), 0,
                      DESIVbuf, 0,
                      8,
                      pemdata,
                      llen,
                      rllen);
            llen += len;
            rllen -= len;
            pemdata[llen++] = (byte)13;
            pemdata[llen++] = (byte)10;
            rllen -= 2;
        }
        iolen[0] = rllen;
        // convert Private Key data into Base64 string format
        rc = hsshmisc.ConvStoreHexToB64 (
                 wdata, 0,
                 pemdatalen, 1,
                 pemdata, llen,
                 iolen);
        // clear the data input buffer
        hstring.fillBytes (wdata, 0, 0, pemdatalen);
        if (rc != 0)
            return -8950;         // malfunction of data conversion
        llen += rllen - iolen[0];
        rllen = iolen[0];
        // END line
        hstring.copyBounded (pemdata, llen,
                             hstring.toByteArray (PemBlkEndStr), 0, 9);
        llen += 9;
        rllen -= 9;
        if (pemtypes == 1) {
            keyname = hstring.toByteArray (PemRsaPrivKeyNameStr);
            len = 15;
        } else {
            keyname = hstring.toByteArray (PemDsaPrivKeyNameStr);
            len = 15;
        }
        hstring.copyBounded (pemdata, llen, keyname, 0, len);
        llen += len;
        rllen -= len;
        hstring.copyBounded (pemdata, llen,
                             hstring.toByteArray (PemBlkDelimStr), 0, 5);
        llen += 5;
        rllen -= 5;
        pemdata[llen++] = (byte)13;
        pemdata[llen++] = (byte)10;
        rllen -= 2;
        fdbuffer[0] = pemdata;
        buflen[0] = llen;
        return 0;
    }

    /*
     * PemWriteFile stores the given file data in the named file.
     * The caller passes the fully qualified file name to the
     * FName parameter. If Append is not 0, the data is appended.
     * If the function is successful, PemWriteFile returns 0.
     * This function returns one of these values when it fails:
     *   -1     invalid pointer argument (NULL ==)
     *   -3     SLen <= 0
     * -8955    File open write error
     * -8956    incomplete file write
     */
    public static int PemWriteFile (
        byte[] FName, int FNameIdx, byte[] pFbuf, int UccOffset, int SLen, int Append) {
        HCS pstdFILE;
        byte[] wMode = {'w',0};
        int lflen;

        if (FName == null  ||  pFbuf == null)
            return -1;
        if (SLen <= 0)
            return -3;      // if no data, create no file
        // open the named file for write access
        if (Append != 0)
            wMode[0] = 'a';
        pstdFILE = hstream.openFile (FName, FNameIdx, wMode, 0);
        if (pstdFILE == null)
            return -8955;   // file open write error
        lflen = hstream.writeBlocks (pFbuf, UccOffset,
                                     1, SLen, pstdFILE);
        hstream.closeFile (pstdFILE);
        if (lflen != SLen)
            return -8956;   // incomplete file write
        return 0;
    }

    /*
     * PemWritePrivkeyData writes a RSA or DSA private key in PEM
     * format into the file whose filepath is named by the FName
     * parameter.
     * pemtypes selects the key (1 RSA, 2 DSA), PKEncr the Encryption
     * of the private key data.
     * This function returns 0 on success or the error codes of
     * PemGenPrivkeyData and PemWriteFile.
     */
    public static int PemWritePrivkeyData (final byte[] FName, int FNameIdx, int Append,
                                           int pemtypes,
                                           int PKEncr, final RsaNumbers prsa, final DsaNumbers pdsa,
                                           byte[] pw, int pwidx, int pwlen,             // passphrase from the caller
                                           Method msgdlgFcn) {
        int rc;
        int[] ucstolen = new int[1];
        byte[][] pbdstored = new byte[1][];

        rc = PemGenPrivkeyData (
                 FName, FNameIdx,
                 pemtypes,
                 PKEncr, prsa, pdsa,
                 pw, pwidx, pwlen,      // passphrase from the caller
                 pbdstored, ucstolen,        // on return: real file length
                 msgdlgFcn);
        if (rc == 0)
            rc = PemWriteFile (
                     FName, FNameIdx,
                     pbdstored[0], 0,
                     ucstolen[0], Append);
        pbdstored[0] = null;
        return rc;
    }

}
