/*
 * Connects SSH client public-key authentication to an external certificate library reached through
 * a HOBsecJNI object. HSSH_InitExtCertLib builds an HSXTCST, loads the native interface and
 * initialises the library. HSSH_GetClientExtCertKeys walks from chain lookup through public-key
 * extraction to ASN.1 decoding and returns RSA and DSA key structures. HSSH_ClientSignWithExtKey
 * hashes data and has the library sign it with the matching private key. All library access goes
 * through the HSXTCST, whose interface reference and IntfLoadedFlag are set together by
 * LoadExtJClass and cleared together by HSSH_FreeExtCertStruc.
 */
package hob.ssh;

import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;
import hob.ssl.DsaNumbers;
import hob.ssl.HOBsecJNI;
import hob.ssl.ParFM;
import hob.ssl.RsaNumbers;
import hob.ssl.lnum32;

/**
 * Holds only static methods, so all state lives in the HSXTCST passed in and in the HSSHKY
 * structures built here.
 */
public class hsextcrt
{
/**
 * Forwards to the library's InitCryptoApiDll. It returns -1 for a null extension and -6101 while
 * IntfLoadedFlag is 0, the same guard every wrapper below uses.
 */
private static int HSSH_InitCryptoApiDll (HSXTCST SshExt,
                                           int ConvKeysToType,
                                           byte[] IniEntry,
                                           int iprtblnm,
                                           int IniSize,
                                           byte[] IniScan,
                                           int iprtbscn,
                                           int nrIniScanBytes,
                                           int[] InitState)
{
	if (SshExt == null)
		return (-1);
	if (SshExt.IntfLoadedFlag == 0)
		return (-6101);

	int RetVal = ((HOBsecJNI) SshExt.claHobSecJni).InitCryptoApiDll
					(ConvKeysToType,
					 IniEntry, iprtblnm,
					 IniSize,
					 IniScan, iprtbscn, nrIniScanBytes, InitState); 

	// Negative library codes keep only the low 16 bits of their magnitude, so -0x12345 becomes
	// -0x2345. Positive results pass through unchanged.
	if (RetVal < 0)
		RetVal = -(-RetVal & 0x0000FFFF);
	return (RetVal);
}


/**
 * Callers use this in two phases: first with JKeyInf null to learn the key type and info length,
 * then with a buffer of that size.
 */
private static int HSSH_GetPubKeyFromBinX509 (HSXTCST SshExt,
										      byte[] Certificate,
										      int iprtbcrt,
										      int CertLen,
										      int Flags,
										      int[] JKeyType,
											  byte[][] JKeyInf,
										      int[] JKeyInfLen)
{
	if (SshExt == null)
		return (-1);
	if (SshExt.IntfLoadedFlag == 0)
		return (-6101);

	int RetVal = ((HOBsecJNI) SshExt.claHobSecJni).GetPubKeyFromBinX509
				(Certificate, iprtbcrt,
				 CertLen,
				 Flags,
				 JKeyType,
				 JKeyInf,
				 JKeyInfLen);
	if (RetVal < 0)
		RetVal = -(-RetVal & 0x0000FFFF);
	return (RetVal);
}


/**
 * HSSH_GetSpecificExtCertChain passes its ModuleId and CertProfile arrays in the RespCode and
 * nrChainConstrLevels positions, so whatever the library writes there is fed back on the next
 * call.
 */
private static int HSSH_GetClntCChainForAuthent (HSXTCST SshExt,
												  byte[] CachedIssuer,
												  int iprtbcis,
												  int CachedIssuerLen,
												  byte[] ExtraIssuers,
												  int iprtbeis,
												  int ExtraIssuersLen,
												  byte[] VersDates,
												  int iprtbvds,
												  int VersDatesLen,
												  int Flags,
												  int[] RespCode,
												  int[] nrChainConstrLevels,
												  byte[][] RespInfo,
												  int[] nrChainCertificates,
												  int[] RespInfoLen)
{
	if (SshExt == null)
		return (-1);
	if (SshExt.IntfLoadedFlag == 0)
		return (-6101);
	
	int RetVal = ((HOBsecJNI) SshExt.claHobSecJni).GetClntCChainForAuthent
					(CachedIssuer, iprtbcis,
				     CachedIssuerLen,
				     ExtraIssuers, iprtbeis,
				     ExtraIssuersLen,
				     VersDates, iprtbvds,
				     VersDatesLen,
				     Flags,
				     RespCode,
				     nrChainConstrLevels,
				     RespInfo,
				     nrChainCertificates,
				     RespInfoLen);

	if (RetVal < 0)
		RetVal = -(-RetVal & 0x0000FFFF);
	return (RetVal);
}


/**
 * Also used in two phases: with Signature2 null it only reports the needed signature length in
 * Signature2Len[0].
 */
private static int HSSH_SignDataWithCPrivKey (HSXTCST SshExt,
											   byte[] ToBeSigned,
											   int iprtbtbs,
											   int ToBeSignedLen,
											   byte[] Signature,
											   int iprtbsgn,
											   int SignatureLen,
											   int Flags,
											   byte[][] Signature2,
											   int[] Signature2Len)
{
	if (SshExt == null)
		return (-1);
	if (SshExt.IntfLoadedFlag == 0)
		return (-6101);

	int RetVal = ((HOBsecJNI) SshExt.claHobSecJni).SignDataWithCPrivKey
					(ToBeSigned, iprtbtbs,
					 ToBeSignedLen,
					 Signature, iprtbsgn,
					 SignatureLen,
					 Flags,
					 Signature2,
					 Signature2Len);

	if (RetVal < 0)
		RetVal = -(-RetVal & 0x0000FFFF);
	return (RetVal);
}


/**
 * Returns the library's result, with negative codes truncated as in the other wrappers.
 */
private static int HSSH_ForgetCertIniEntry (HSXTCST SshExt,
													int Flags)
{
	if (SshExt == null)
		return (-1);
	if (SshExt.IntfLoadedFlag == 0)
		return (-6101);

	int RetVal = ((HOBsecJNI) SshExt.claHobSecJni).ForgetCertIniEntry
					(Flags);

	if (RetVal < 0)
		RetVal = -(-RetVal & 0x0000FFFF);
	return (RetVal);
}


/**
 * Clearing the flag together with the reference makes later wrapper calls on this extension return
 * -6101 instead of reaching a null interface.
 */
public static void HSSH_FreeExtCertStruc (HSXTCST SshExt)
{
    if (SshExt != null)
    {
        SshExt.claHobSecJni = null;
        SshExt.IntfLoadedFlag = 0;
    }
}


/**
 * Steps run in order: create ParFM by reflection, get the library name, load the native interface,
 * construct HOBsecJNI. The extension fields change only after all four succeed.
 */
private static int LoadExtJClass (HSXTCST SshExt,
								   byte[][] LibString,
								   int[] LibStringLen)
{
	String LibNam;
	int status;
	int[] jnim_ret;
	ParFM ParEnv;
	HOBsecJNI SecJni;

	jnim_ret = new int[1];

	try
	{
    	// A missing ParFM class yields -6104; any other failure while instantiating yields -6106.
    	ParEnv = (ParFM) Class.forName("hob.ssl.ParFM").newInstance();
	}
	catch (Throwable t)
	{
		status = t instanceof ClassNotFoundException ?
				 -(6100+4) : -(6100+6);
		return (status);
	}

	// The preset -1 means a call that leaves the length untouched fails the check below as -6103.
	LibStringLen[0] = -1;
	LibNam = null;
	// getUserHome passes back the library name in LibString[0] and its length in
	// LibStringLen[0]. A length of 0 leaves LibNam null.
	status = ParEnv.getUserHome (LibString, LibStringLen);
	if (status != 0 || LibStringLen[0] < 0)
	{
		status = -6103;
		return (status); /* err*/
	}
	if (LibStringLen[0] > 0)
		LibNam = new String(LibString[0], 0, LibStringLen[0]);

	// A negative result is printed to standard output and mapped to -6104.
	status = ParEnv.loadJNIntfNat (new Object().getClass());
	if (status < 0)
	{
		System.out.println
			("ZIP Load failed, Retcode: "+String.valueOf(status));
		status = -(6100+4); /* load zip failed, error*/
		return (status);
	}

	// The constructor reports its status through jnim_ret. If it never writes there, the preset -3
	// still counts as failure and maps to -6106; only -1 maps to -6104.
	jnim_ret[0] = -3;
	SecJni = new HOBsecJNI (LibNam, jnim_ret);
	if (jnim_ret[0] < 0)
	{
		status = jnim_ret[0] == -1 ? -(6100+4) : -(6100+6);
		return (status);
	}
	// Set only here, so a failed load leaves IntfLoadedFlag at 0.
	SshExt.claHobSecJni = SecJni;
	SshExt.IntfLoadedFlag = 1;
	return (0);
}


/**
 * The library name from LoadExtJClass is passed as the ini entry and ExtraLibParam as the scan
 * data. Codes from LoadExtJClass pass through unchanged. -6107 means the init call failed and
 * -6108 means the InitState check failed.
 */
public static int HSSH_InitExtCertLib (byte[] ExtraLibParam,
									    int ExtraLibParamLen,
		 								HSXTCST[] NewSshExtCert)
{
	int rc;
	int[] InitState;
	int[] LibStringLen;
	HSXTCST SshExt;
	byte[][] LibString;

	rc = 0;
	InitState = new int[1];
	LibStringLen = new int[1];
	SshExt = null;
	LibString = new byte[1][];
	if (NewSshExtCert == null)
		return (-1);
	NewSshExtCert[0] = null;

	SshExt = new HSXTCST();
	if (SshExt == null)
		return (-6102);

	if ((rc = LoadExtJClass (SshExt, LibString, LibStringLen)) == 0)
	{
		InitState[0] = 0;
		rc = HSSH_InitCryptoApiDll (SshExt, 0,
									LibString[0], 0, LibStringLen[0],
									ExtraLibParam, 0, ExtraLibParamLen, InitState);
		// Besides a zero return, the library must report 1 in InitState[0]. NewSshExtCert[0] is set
		// only when both hold and stays null otherwise.
		if (rc != 0)
			rc = -6107;
		else
		if (InitState[0] != 1)
			rc = -6108;
		else
			NewSshExtCert[0] = SshExt;
	}
	return (rc);
}

/* decode helper extension */
private static int ExtCertGetAsn1ObjLen (byte[] ToBeDecoded,
                                          int iprtbbed,
                                          int DecLen,
                                          int[] HeaderLen)
{
// Decodes a DER length at iprtbbed; DecLen counts the bytes from there, length octets included.
// Returns the content length with HeaderLen[0] set, or -1 if the content would run past DecLen.
int ObjLen, i;

	if (DecLen < 1)
		return (-1);
	// Java bytes are signed, so 0..127 is the short form and 0x80..0xFF read as negative, marking
	// the long form. Example: 0x05 gives length 5 and header 1, and needs DecLen of at least 6.
	ObjLen = ToBeDecoded[iprtbbed];
	if (ObjLen >= 0)
	{ /* short form: length in a single byte*/
		if (DecLen < (ObjLen + 1))
			return (-1);
		HeaderLen[0] = 1;
		return (ObjLen);
	}
	// The low seven bits count the length bytes that follow.
	if ((i = ObjLen & 0x0000007F) == 0)
		return (-1); /* indef.obj.len. not allowed in X509 DER/CER */
	if ((DecLen - (i + 1)) < 0 || i > 2)
		return (-1); /* at most 2 length bytes; memory check*/
	// Example: 0x82 0x01 0x00 gives i = 2, ObjLen = 256 and header 3, and needs DecLen of at least
	// 259.
	ObjLen = ToBeDecoded[iprtbbed + 1] & 0x000000FF;
	if (i == 2)
		ObjLen = (ObjLen << 8) | (ToBeDecoded[iprtbbed + 2] & 0x000000FF);
	if ((ObjLen >= 32767) || ((DecLen - (i + 1)) < ObjLen))
		return (-1); /* 32767 and more not accepted*/
	HeaderLen[0] = i + 1;
	return (ObjLen);
}

/**
 * Reads one INTEGER (tag 0x02) into LongNum and returns the bytes consumed by tag, length and
 * content so the caller can step to the next element. Errors: -1 for short input or a failed
 * conversion, -2 for a wrong tag, -3 for a bad length, -4 for zero content.
 */
private static int ExtCertAsn1IntToLnum (byte[] ToBeDecoded, int iprtbbed, int DecLen,
									      BigNumBuffer LongNum)
{
	int cnt, i;
	int iprtbGr;
	int[] HeaderLen;
	iprtbGr = iprtbbed;
	HeaderLen = new int[1];
	if ((ToBeDecoded == null) || (DecLen < 2))
		return (-1);
	if (ToBeDecoded[iprtbbed++] != (byte) 0x02)
		return (-2);
	// The tag byte is removed first so the length decoder checks against the bytes after it.
	DecLen -= 1;
	if ((cnt = ExtCertGetAsn1ObjLen (ToBeDecoded, iprtbbed, DecLen, HeaderLen)) == -1)
		return (-3); /* ASN.1 format err*/
	if (cnt == 0)
		return (-4); /* Num has length 0.*/
	iprtbbed += HeaderLen[0];
	DecLen -= HeaderLen[0];

	/* To decode: */
	i = lnum32.fromBytes (LongNum, ToBeDecoded, iprtbbed, cnt);

	// The content bytes go to lnum32.fromBytes exactly as encoded; any nonzero result becomes -1.
	if (i != 0)
		return (-1);
	// Example: 02 03 xx xx xx starting at offset 10 leaves iprtbbed at 12 with cnt 3, so 15 - 10 =
	// 5 is returned.
	return ((iprtbbed + cnt) - iprtbGr);
}


/**
 * Expects the modulus INTEGER immediately followed by the exponent INTEGER, with no enclosing
 * header and no trailing bytes. Values are written straight into the RsaNumbers buffers.
 */
public static int ExtCertDecodeAsn1ToRSAStruc (RsaNumbers RsaCode,
			 								    byte[] ToBeDecoded,
												int iprtbbed,
												int DecLen)
{
	int row, nrRows;
	BigNumBuffer[] BN = new BigNumBuffer[2];
	int cnt;
	row = 0;
	nrRows = 2;
	cnt = 0;

	if ((RsaCode == null) || (ToBeDecoded == null))
		return (-1);
	/* Assign BigNum Poi's.*/
	BN[0] = RsaCode.modulus;
	BN[1] = RsaCode.publicExponent;
	// cnt holds the size of the previous INTEGER and is subtracted at the top of the next pass.
	// Starting at 0 makes the first pass read from iprtbbed.
	for (; row < nrRows; row++)
	{
		DecLen -= cnt;
		iprtbbed += cnt;
		if (DecLen <= 0)
			return (-6130); /* length err*/
		if ((cnt = ExtCertAsn1IntToLnum
					(ToBeDecoded,
					 iprtbbed, DecLen,
					 BN[row])
			) <= 0)
			return (-6132);
	}
		/* check that nothing is left to decode*/
	if ((DecLen -= cnt) != 0)
		return (-6130); /* enc.length err*/
	// A decoded modulus with no used words is rejected as -6131.
	if (RsaCode.modulus == null || RsaCode.modulus.used == 0)
		return (-6131);
	return (0);
}


/**
 * Same scheme as the RSA decoder with four consecutive INTEGERs p, q, g and y; errors use -6135,
 * -6136 and -6137.
 */
public static int ExtCertDecodeAsn1ToDSAStruc (DsaNumbers DsaCode,
			 								    byte[] ToBeDecoded,
				  								int iprtbbed,
				  								int DecLen)
{
int row, nrRows, cnt;
BigNumBuffer[] BN;
	row = 0;
	nrRows = 4;
	BN = new BigNumBuffer[4];
	cnt = 0;

	if ((DsaCode == null) || (ToBeDecoded == null))
		return (-1);
	/* Assign BigNum Poi's.*/
	BN[0] = DsaCode.p;
	BN[1] = DsaCode.q;
	BN[2] = DsaCode.g;
	BN[3] = DsaCode.y;
	for (; row < nrRows; row++)
	{
		DecLen -= cnt;
		iprtbbed += cnt;
		if (DecLen <= 0)
			return (-6135); /* length err*/
		if ((cnt = ExtCertAsn1IntToLnum
					(ToBeDecoded,
					 iprtbbed, DecLen,
					 BN[row])
			) <= 0)
			return (-6137);
	}
	/* check that nothing is left to decode*/
	if ((DecLen -= cnt) != 0)
		return (-6135); /* enc.length err*/
	// All four values must be non-empty, otherwise -6136.
	if (DsaCode.p == null || DsaCode.p.used == 0
			   || DsaCode.q == null || DsaCode.q.used == 0
			   || DsaCode.g == null || DsaCode.g.used == 0
			   || DsaCode.y == null || DsaCode.y.used == 0)
		return (-6136);
	return (0);
}

/* Builds a new RSA/DSA key structure from the public key of the passed
   binary X509 certificate and keeps a copy of the certificate in it.
   Returns 0 on success.
*/
private static int HSSH_GetPubKeyFromExtCert (HSXTCST SshExt,
            								   byte[] DerEncCert,
            								   int iprtdec,
            								   int DerEncCertLen,
            								   HSSHKY[] PubKey)
{
	int rc;
	HSSHKY NewRsaDsa = null;
	int keytype_in;
	int keytype = 0;
	int[] JKeyType = new int[1];
	int[] JKeyInfLen = new int[1];
	byte[] JKeyInfo = null;
	byte[][] JKeyInf = new byte[1][];
	int DecodeRc = 0;

	if ((SshExt == null) || (DerEncCert == null) || (PubKey == null))
		return (-1);
	if (DerEncCertLen <= 0)
		return (-3);

	// PubKey[0] is assigned only on full success, so every error return leaves it null.
	PubKey[0] = null;
	/* first call only gets key type and length of the key info*/
	rc = HSSH_GetPubKeyFromBinX509
				(SshExt, DerEncCert, iprtdec,
				 DerEncCertLen, 0, JKeyType, null, JKeyInfLen);
	if (rc != 0)
		return (rc);
	if (JKeyInfLen[0] <= 0)
		return (-6140);
	// A library key type with low byte 0 becomes internal type 1 (RSA), 2 becomes type 2 (DSA),
	// and anything else gives -6141.
	if ((keytype_in = JKeyType[0] & 0x000000FF) == 0)
		keytype = 1; /* RSA */
	else
	if (keytype_in == 2)
		keytype = 2; /* DSA */
	else
		return (-6141);

	JKeyInfo = new byte[JKeyInfLen[0]]; /* alloc pubkey ref mem.*/
	if (JKeyInfo == null)
		return (-2);
	JKeyInf[0] = JKeyInfo;
	// The second call overwrites JKeyInfLen[0] with the real info length, and decoding uses that
	// value rather than the buffer size.
	JKeyInfLen[0] = JKeyInfo.length;
	rc = HSSH_GetPubKeyFromBinX509
				(SshExt, DerEncCert, iprtdec,
				 DerEncCertLen, 0, JKeyType, JKeyInf, JKeyInfLen);
	if (rc != 0)
		return (rc);
	if (JKeyInfLen[0] <= 0)
		return (-6140);

	/* alloc an ssh key and fill in the pub key*/
	if ((NewRsaDsa = hsshkey.AllocSSHKeyStruc (keytype)) == null)
		return (-2); /* cant allocate*/
	/* decode RSA/DSA*/
	if (keytype == 1)
	{
		DecodeRc = ExtCertDecodeAsn1ToRSAStruc
						(NewRsaDsa.rsaKey, JKeyInfo/* ToBeDecoded */, 0, JKeyInfLen[0]);
	}
	else
		DecodeRc = ExtCertDecodeAsn1ToDSAStruc
		(NewRsaDsa.dsaKey, JKeyInfo/* ToBeDecoded */, 0, JKeyInfLen[0]);
	// A decode failure frees the new key structure before returning the decoder's code.
	if (DecodeRc != 0)
	{
		hsshkey.FreeSSHKeyStruc (NewRsaDsa);
		return (DecodeRc);
	}

	/* now also store an own copy of the binary certificate in the key struct*/
	JKeyInfo = new byte[DerEncCertLen];
	if (JKeyInfo == null)
	{
		hsshkey.FreeSSHKeyStruc (NewRsaDsa);
		return (-2);
	}
	// The key keeps its own copy of the certificate. HSSH_ClientSignWithExtKey later passes it to
	// the library together with the hash.
	System.arraycopy(DerEncCert, iprtdec, JKeyInfo, 0, DerEncCertLen);
	NewRsaDsa.CertData = JKeyInfo;
	NewRsaDsa.CertDataLen = DerEncCertLen;
	NewRsaDsa.F = 1; /* set flag */
	// Links the key to its extension so signing can reach the library interface through
	// ckey.ExtCert.
	NewRsaDsa.ExtCert = SshExt;
	PubKey[0] = NewRsaDsa;
	return (0);
}


/* Gets a client certificate chain for the key type from the extension
   library; the chain is passed back only if its first certificate fits.
   HitFlag is set when a certificate was found, even if it did not fit.
*/
private static int HSSH_GetSpecificExtCertChain (HSXTCST SshExt,
		  										   int CertKeyType,
		  										   int ChainFlags,
		  										   int Flags,
		  										   int[] ModuleId,
		  										   int[] CertProfile,
		  										   byte[][] CertSerRep,
		  										   int[] CertSerRepLen,
		  										   int[] HitFlag)
{
	int rc;
	byte[] KeyTypeByte;
	byte[] ChainBuf;
	byte[][] ChainHolder;
	int[] CertDerLen, nrChainCertificates, CertKeyInfo;
	KeyTypeByte = new byte[1];
	ChainHolder = new byte[1][];
	CertDerLen = new int[1];
	nrChainCertificates = new int[1];
	CertKeyInfo = new int[1];
	// Outputs are reset first so every early return reports that no chain was chosen.
	CertSerRep[0] = null;

	rc = 0;
	CertSerRepLen[0] = 0;
	if (HitFlag != null)
		HitFlag[0] = 0;
	// The byte in bits 16..23 of the certificate key info must equal 2 for key type 0 and 4 for
	// any other type.
	int AuthIndicator = CertKeyType == 0 ? 2 : 4;

	// The requested key type travels as the single byte of the extra-issuers argument.
	KeyTypeByte[0] = (byte) CertKeyType;
	nrChainCertificates[0] = 0;
	CertDerLen[0] = 0;
	/* first call only gets the needed buffer length*/
	rc = HSSH_GetClntCChainForAuthent
								(SshExt,
								 null, 0, 0,/* any issuer, entry not required*/
								 KeyTypeByte, 0,
								 1, /* single byte key type*/
								 null, 0, 0, /* no versdates, entry not required*/
								 ChainFlags,
								 ModuleId,
								 CertProfile,
								 null,
								 nrChainCertificates,
								 CertDerLen);
	if (rc < 0)
		return (rc);
	// After the size query the answer counts as empty if either the length or the certificate
	// count is zero.
	if (CertDerLen[0] == 0 || nrChainCertificates[0] == 0)
		return (0); /* answer empty*/
	// Negative counts, or certificates without bytes, give -6110.
	if (nrChainCertificates[0] < 0 || CertDerLen[0] < 0
			|| (nrChainCertificates[0] > 0 && CertDerLen[0] <= 0))
		return (-6110);
	ChainBuf = new byte[CertDerLen[0]]; /* temp hold the buffer*/
	if (ChainBuf == null)
		return (-2);
	// The count is reset and the length set to the buffer size before the call that fills the
	// buffer.
	nrChainCertificates[0] = 0;
	CertDerLen[0] = ChainBuf.length;
	ChainHolder[0] = ChainBuf;
	rc = HSSH_GetClntCChainForAuthent
								(SshExt,
							 	 null, 0, 0, /* any issuer, entry not required*/
							 	 KeyTypeByte, 0, 1, /* see above*/
							 	 null, 0, 0, /* versdates, entry not required*/
							 	 ChainFlags,
							 	 ModuleId,
							 	 CertProfile,
							 	 ChainHolder, /* buffer to rcv result */
							 	 nrChainCertificates,
							 	 CertDerLen);
	if (rc < 0)
		return (rc);
	// Here the answer counts as empty only when both length and count are zero.
	if (CertDerLen[0] == 0 && nrChainCertificates[0] == 0)
		return (0); /* answer empty*/
	if (nrChainCertificates[0] < 0 || CertDerLen[0] < 0
			|| (nrChainCertificates[0] > 0 && CertDerLen[0] <= 0))
		return (-6110);

	// The chain length is saved because the key-info call below overwrites CertDerLen[0]. The
	// chain starts with a 4-byte big-endian certificate length; 00 00 01 2C means 300 bytes and
	// needs a chain of at least 304.
	int ChainLen = CertDerLen[0];
	/* length of the first certificate, 4 bytes big endian*/
	int FirstCertLen = (ChainBuf[3] & 0x000000FF)
			| ((ChainBuf[2] & 0x000000FF) << 8)
			| ((ChainBuf[1] & 0x000000FF) << 16)
			| ((ChainBuf[0] & 0x000000FF) << 24);

	// The first certificate must have a positive length and fit inside the chain, otherwise -6113.
	if (FirstCertLen <= 0 || (FirstCertLen + 4) > ChainLen)
		return (-6113);
	rc = HSSH_GetPubKeyFromBinX509
				(SshExt, ChainBuf, 4, FirstCertLen, 0, CertKeyInfo, null, CertDerLen);
	if (rc != 0)
		return (rc);
	// The low byte of the key info must equal the requested type, otherwise -6114.
	if ((CertKeyInfo[0] & 0x000000FF) != CertKeyType)
		return (-6114);
	// A nonzero byte in bits 8..15 rejects the certificate when bit 0 of Flags is set. Example:
	// RSA with key info 0x00020000 passes, since bytes 0 and 1 are 0 and byte 2 is 2.
	if (((CertKeyInfo[0] & 0x0000FF00) == 0 || (Flags & 1) == 0)
		&& ((CertKeyInfo[0] >> 16) & 0x000000FF) == AuthIndicator)
	{	/* the chosen one*/
		CertSerRep[0] = ChainBuf;
		CertSerRepLen[0] = ChainLen;
		if (HitFlag != null)
			HitFlag[0] = 1;
		return (0);
	}
	// A certificate was found but not chosen: HitFlag is 1 while CertSerRepLen[0] stays 0.
	if (HitFlag != null)
		HitFlag[0] = 1;
	return (0);
}


/**
 * Repeats chain queries, handing back ModuleId and CertProfile each round, and turns the chosen
 * chain's first certificate into a key. Rounds that end with rc 0 and no chain return 0 with
 * PubKey[0] null.
 */
private static int HSSH_GetSpecificExtCertKey (HSXTCST SshExt,
		 										int CertKeyType,
		 										int Flags,
		 										HSSHKY[] PubKey)
{
int rc, NrCerts;
int[] CertSerRepLen, ModuleId, CertProfile, HitFlag;
byte[][] CertSerRep;
byte[] UseChain;

	rc = 0;
	NrCerts = 0;
	UseChain = null;
	CertSerRep = new byte[1][];
	CertSerRepLen = new int[1];
	ModuleId = new int[1];
	CertProfile = new int[1];
	HitFlag = new int[1];

	if ((SshExt == null) || (PubKey == null))
		return (-1);

	PubKey[0] = null;
	// Only type 0 (RSA) and type 2 (DSA) are accepted.
	if (CertKeyType != 0 && CertKeyType != 2)
		return (-6114); /* req illegal input*/

	ModuleId[0] = CertProfile[0] = 0;
	// The loop ends on an error, on an empty answer without a hit, or on a second accepted chain.
	// A hit that did not fit leads to another round.
	do
	{
		rc = HSSH_GetSpecificExtCertChain
									(SshExt,
									 CertKeyType,
									 0x100,
									 (Flags & 1),
									 ModuleId,
									 CertProfile,
									 CertSerRep, /* buffer to rcv result */
									 CertSerRepLen,
									 HitFlag);
		if (rc != 0)
			break;
		if (CertSerRepLen[0] == 0)
		{
			if (HitFlag[0] == 0) /* flag not hit -> done*/
				break;
		}
		else
		{
			NrCerts++;
			// The first accepted chain is the one used unless a constrained re-query follows.
			if (UseChain == null)
				UseChain = CertSerRep[0];
			else
			{	/* more than one hit -> done*/
				rc = 0;
				break;
			}
		}
	} while (true);

	if (rc == 0 && NrCerts > 0)
	{	/* here, the chain is received*/
		// Flags bit 2, or more than one accepted chain, triggers a new query with chain flags
		// 0x101, plus 0x10 for Flags bit 1 and 2 for Flags bit 2.
		if ((Flags & 4) != 0 || NrCerts > 1)
		{	/* get Chain again with the additional constraint flags*/
			int AuthorizationFlag = 0x101;

			if ((Flags & 2) != 0)
				AuthorizationFlag |= 0x10;
			if ((Flags & 4) != 0)
				AuthorizationFlag |= 2;
			rc = HSSH_GetSpecificExtCertChain
									(SshExt,
									 CertKeyType,
									 AuthorizationFlag,
									 (Flags & 1),
									 null,
									 null,
									 CertSerRep, /* buffer to rcv result */
									 CertSerRepLen,
									 null);
			if (rc != 0)
				return (rc);
			// An empty constrained answer returns 0 with PubKey[0] still null.
			if (CertSerRepLen[0] == 0)
				return (rc); /* empty return*/
			UseChain = CertSerRep[0];
		}
		/* the first certificate follows its 4 byte length*/
		rc = HSSH_GetPubKeyFromExtCert (SshExt, UseChain, 4,
										(UseChain[3] & 0x000000FF) |
										((UseChain[2] & 0x000000FF) << 8) |
										((UseChain[1] & 0x000000FF) << 16) |
										((UseChain[0] & 0x000000FF) << 24),
										PubKey);
	}
	return (rc);
}

/* Reverses the order of BytesToDo bytes in place.*/
private static void MemRev (byte[] Ptr2Chk, int iprtbP2C, int BytesToDo)
{
	// Fewer than two bytes need no swap.
	if ((Ptr2Chk != null)
		&& (BytesToDo > 1))
	{
		byte a0, a1;
		int btd, bteindex, btsindex;
		// Swaps half the count of byte pairs from both ends inward. With 5 bytes, btd is 2:
		// positions 0 and 4, then 1 and 3, are swapped and the middle byte stays.
		btd = BytesToDo>>1;
		bteindex = btsindex = iprtbP2C;
		bteindex += BytesToDo-1;
		do
		{
			a0 = Ptr2Chk[btsindex];
			a1 = Ptr2Chk[bteindex];
			Ptr2Chk[btsindex++] = a1;
			Ptr2Chk[bteindex--] = a0;
		} while (--btd > 0);
	}
}


/**
 * KeyTypes bit 0 requests an RSA key and bit 1 a DSA key. The list holds RSA first, then DSA. With
 * no key found, the call returns 0 with PubKeys[0] null and nrPubKeys[0] 0.
 */
public static int HSSH_GetClientExtCertKeys (HSXTCST SshExt,
											  int KeyTypes,
											  int Flags,
											  HSSHKY[][] PubKeys,
											  int[] nrPubKeys)
{
	int rc, nrKeys;
	HSSHKY RsaKey, DsaKey;
	HSSHKY[] NewKey, KeyList;

	nrKeys = 0;
	RsaKey = DsaKey = null;
	NewKey = new HSSHKY[1];
	if ((SshExt == null) || (PubKeys == null) || (nrPubKeys == null))
		return (-1);

	PubKeys[0] = null;
	nrPubKeys[0] = 0;
	if ((KeyTypes & 1) != 0)
	{
		// A failing query returns its code after freeing any key obtained earlier.
		if ((rc = HSSH_GetSpecificExtCertKey (SshExt, 0, Flags, NewKey)) != 0)
		{
			hsshkey.FreeSSHKeyStruc (RsaKey);
			hsshkey.FreeSSHKeyStruc (DsaKey);
			return (rc);
		}
		RsaKey = NewKey[0];
		if (RsaKey != null)
			nrKeys++;
	}
	if ((KeyTypes & 2) != 0)
	{
		if ((rc = HSSH_GetSpecificExtCertKey (SshExt, 2, Flags, NewKey)) != 0)
		{
			hsshkey.FreeSSHKeyStruc (RsaKey);
			hsshkey.FreeSSHKeyStruc (DsaKey);
			return (rc);
		}
		DsaKey = NewKey[0];
		if (DsaKey != null)
			nrKeys++;
	}
	// Key types may find nothing without an error, so zero keys still returns success.
	if (nrKeys == 0)
		return (0);

	KeyList = new HSSHKY[nrKeys];
	if (KeyList == null)
	{
		rc = -2;
		hsshkey.FreeSSHKeyStruc (RsaKey);
		hsshkey.FreeSSHKeyStruc (DsaKey);
		return (rc);
	}
	int i = 0;
	if (RsaKey != null)
		KeyList[i++] = RsaKey;
	if (DsaKey != null)
		KeyList[i++] = DsaKey;
	PubKeys[0] = KeyList;
	nrPubKeys[0] = nrKeys;
	return (0);
}


/**
 * Hashes the data, has the library sign the hash with the private key for ckey.CertData, reverses
 * the byte order and copies the result into Signature. SignatureLen[0] is the buffer size on entry
 * and the signature length on success.
 */
public static int HSSH_ClientSignWithExtKey (HSSHKY ckey,
											  int HashType,
											  byte[] ToBeSigned,
											  int iprtbtbs,
											  int ToBeSignedLen,
											  byte[] Signature,
											  int[] SignatureLen)
{
	HSXTCST SshExt;
	int HashLen, ckeyType, SignFlags, rc, SigLen, OutLen;
	byte[] HashResult, SigBuf;
	byte[][] SigHolder;
	int[] HashCtx, SigLenHolder;
	SigLen = 0;
	SigBuf = null;
	SigLenHolder = new int[1];
	SigHolder = new byte[1][];
	HashCtx = new int[24];
	HashResult = new byte[20];
	// Only keys built by HSSH_GetPubKeyFromExtCert carry the ExtCert link needed here.
	if (ckey == null || ToBeSigned == null || Signature == null || SignatureLen == null
			|| (SshExt = ckey.ExtCert) == null)
		return (-1);
	if (ToBeSignedLen <= 0)
		return (-3);

	// HashResult holds 20 bytes, enough for either hash. HashLen is how many of them are signed
	// and later cleared.
	switch (HashType)
	{
		case 0: /* 16 byte hash*/
			HashLen = 16;
			break;
		case 1: /* 20 byte hash*/
			HashLen = 20;
			break;
		default:
			return (-6128);
	}

	// keyType 1, used for RSA keys here, takes sign flags 2 for a 16-byte hash or 3 for a 20-byte
	// hash, plus 0x100. keyType 2 accepts only the 20-byte hash, with flags 3.
	ckeyType = ckey.keyType;
	switch (ckeyType)
	{
		case 1:
			SignFlags = (HashType == 0 ? 2 : 3) | 0x100;
			break;
		case 2:
			if (HashType != 1)
				return (-6128);
			SignFlags = 3;
			break;
		default:
			return (-6127);
	}

	// The hash type selects the algorithm inside hsshclib; the digest fills the first HashLen
	// bytes of HashResult.
	hsshclib.SSH_HashInit (HashType, HashCtx);
	hsshclib.SSH_HashUpdate (HashType, HashCtx, ToBeSigned, iprtbtbs, ToBeSignedLen);
	hsshclib.SSH_HashFinal (HashType, HashCtx, HashResult, 0);

	/* first call only gets the signature length*/
	rc = HSSH_SignDataWithCPrivKey
		(SshExt,
		ckey.CertData,
		0,
		ckey.CertDataLen,
		HashResult,
		0,
		HashLen,
		SignFlags,
		null,
		SigLenHolder);
	if (rc >= 0)
	{
		SigLen = SigLenHolder[0];
		// A reported length of zero or less gives -6125.
		if (SigLen <= 0)
			rc = -6125;
		else
		if ((SigBuf = new byte[SigLen]) == null)
			rc = -2;
		else
		{
			SigLenHolder[0] = SigLen;
			SigHolder[0] = SigBuf;
			rc = HSSH_SignDataWithCPrivKey
							(SshExt,
							ckey.CertData,
							0,
							ckey.CertDataLen,
							HashResult,
							0,
							HashLen,
							SignFlags,
							SigHolder,
							SigLenHolder);
			if (rc >= 0)
			{
				// If Signature is too small the result is -6126 and SignatureLen[0] keeps its
				// input value.
				OutLen = SigLenHolder[0];
				if (OutLen <= 0)
					rc = -6125;
				else
				if (SignatureLen[0] < OutLen)
					rc = -6126;
				else
				{	/* reverse byte order; a DSA signature in two halves*/
					// For keyType 1 the whole signature is reversed. For keyType 2 each half is
					// reversed separately, so 40 bytes become bytes 0..19 and 20..39, each
					// reversed in place.
					if (ckeyType == 1)
						MemRev (SigBuf, 0, OutLen);
					else
					{
						int HalfLen;
						HalfLen = OutLen / 2;
						MemRev (SigBuf, 0, HalfLen);
						MemRev (SigBuf, HalfLen, HalfLen);
					}
					System.arraycopy (SigBuf, 0, Signature, 0, OutLen);
					SignatureLen[0] = OutLen;
					rc = 0;
				}
			}
		}
	}
	/* clear hash state, hash and signature buffer*/
	hsshclib.ClearBit32Array (HashCtx, 0, 24);
	// Hash state and digest are cleared on every path after hashing, success or failure.
	hstring.fillBytes (HashResult, 0, 0, HashLen);
	if (SigBuf != null)
		hstring.fillBytes (SigBuf, 0, 0, SigLen);
	return (rc);
}


/**
 * Returns -1 or -6101 like the other wrappers when the extension is null or not loaded.
 */
public static int HSSH_PurgeExtCertIniFile (HSXTCST SshExt)
{
	return (HSSH_ForgetCertIniEntry (SshExt, 0));
}
}
