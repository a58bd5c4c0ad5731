/*
 * Runs the key-exchange handshake of an SSH connection, with all of its state kept in the HSSHCON
 * object. SSH_KexSetup builds the own KEXINIT payload into pTF and sends it. SSH_KexInputCb stores
 * the peer's payload in pRF, and SSH_KexKexInitFinish then negotiates the algorithms and starts
 * either a fixed-group or a group-exchange Diffie-Hellman round. The reply handler checks the host
 * key, computes the shared secret and the exchange hash, checks the signature, derives six keys
 * and sends NEWKEYS. SSH_KexInputNewKeysCb then resets the state so that a later exchange can run.
 */
package hob.ssh;

import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;
import hob.ssl.DhContext;
import hob.ssl.DhUtil;
import hob.ssl.DrbgRandom;
import hob.ssl.Sha1;
import hob.ssl.lnum32;

public class hsshkex
{
	/**
	 * These names are matched byte for byte against the negotiated kex name by GetKexAlgorByName.
	 */
	private static String pKexDhGrp1_Name = "diffie-hellman-group1-sha1";
	private static String pKexDhGrpExch_Name= "diffie-hellman-group-exchange-sha1";

	/**
	 * The two tables are parallel: the name at index i maps to the id at KexNamesToAlgorTab[i]. Id
	 * 0 selects the fixed-group path and id 1 the group-exchange path, both in
	 * SSH_KexKexInitFinish and in the reply handler.
	 */
	private static String pKexNamesArr[] = new String[ 2 ];
	private static int KexNamesToAlgorTab[] = new int[ 2 ];

	static
	{
		int ix = 0;
		pKexNamesArr[ix] = pKexDhGrp1_Name;
		KexNamesToAlgorTab[ix] = 0;
		ix++;
		pKexNamesArr[ix] = pKexDhGrpExch_Name;
		KexNamesToAlgorTab[ix] = 1;
		ix++;
	}


	/**
	 * Returns the id only for an exact match of nameBuf[ofs..ofs+len). A null buffer or an unknown
	 * name gives -1. For example, "diffie-hellman-group-exchange-sha1" gives 1. The loop bound of
	 * 2 equals the table size.
	 */
	public static int GetKexAlgorByName( byte nameBuf[], int ofs, int len )
	{
		int ix;

		if( nameBuf == null )
			return( -1 );

		for( ix = 0; ix < 2; ix++ )
		{
			if( hstrhlp.compareBytesToString( nameBuf, ofs, len, pKexNamesArr[ ix ], 0 ) == 0 )
				return( KexNamesToAlgorTab[ ix ] );
		}
		return( -1 );
	}


	/**
	 * Writes the KEXINIT payload without its message byte: 16 random bytes, ten strings from
	 * vCon.PPA, a zero byte and a zero 32-bit value. The FIFO is reset first so that it holds only
	 * this payload, because KexDhHash and SSH_KexBufToProp later read it back whole. Returns the
	 * first nonzero rc.
	 */
	private static int SSH_KexPropToBuf( HSSHCON vCon, HFIFO vFifo )
	{
		int ix;
		int rc;
		byte rndBuf[] = new byte[ 16 ];
		byte proposals[][];
		byte propBuf[];

		if( vCon == null || vFifo == null )
			return( -1 );

		proposals = vCon.PPA;

		hsshbuf.ResetFifo( vFifo );

		rc = DrbgRandom.SecDrbgRandBytes( rndBuf, 0, 16 );
		if( rc != 0 )
			return( rc );

		rc = hsshbuf.FifoAppendData( vFifo, rndBuf, 0, 16 );
		if( rc != 0 )
			return( rc );

		// Each PPA entry is written from offset 0, so PPA needs ten non-null entries.
		for( ix = 0; ix < 10; ix++ )
		{
			propBuf = proposals[ ix ];
			rc = hsshbuf.FifoPutAsciizStr( vFifo, propBuf, 0 );
			if( rc != 0 )
				return( rc );
		}

		// These are the trailing boolean (false) and the reserved 32-bit field of the KEXINIT
		// layout.
		rc = hsshbuf.FifoPutByte( vFifo, (byte)0 );
		if( rc == 0 )
			rc = hsshbuf.FifoPutBit32( vFifo, 0 );

		return( rc );

	}


	/**
	 * Parses a stored KEXINIT payload back into ten name-list buffers. With dir 0 it reads the own
	 * payload from pTF into TPA; with any other value it reads the peer's payload from pRF into
	 * RPA. The parsing runs on a copied FIFO, so the stored payload stays whole for KexDhHash. The
	 * first 16 bytes, the cookie, are skipped.
	 */
	private static int SSH_KexBufToProp( HSSHCON vCon, int dir )
	{
		int ix;
		int rc;
		int dataOfs;
		int lenVal[] = new int[1];
		byte bufOut[][] = new byte[1][];
		HFIFO kexFifo;
		HFIFO propFifo;

		byte proposals[][];

		if( vCon == null )
			return( -1 );

		if( dir == 0 )
		{
			proposals = vCon.TPA;
			kexFifo = vCon.pTF;
		}
		else
		{
			proposals = vCon.RPA;
			kexFifo = vCon.pRF;
		}

		dataOfs = hsshbuf.FifoGetBufAndLen( kexFifo, bufOut, lenVal );
		if( dataOfs < 0 )
			return( dataOfs );

		propFifo = hsshbuf.AllocFifo();
		if( propFifo == null )
			return( -2 );

		rc = hsshbuf.FifoAppendData( propFifo, bufOut[0], dataOfs, lenVal[0] );

		if( rc == 0 )
			rc = hsshbuf.FifoStartSkipData( propFifo, 16 );

		if( rc == 0 )
		{
			for( ix = 0; ix < 10; ix++ )
			{
				if( hsshbuf.FifoGetString( propFifo, bufOut, null ) != 0 )
					break;

				proposals[ ix ] = bufOut[0];		//save buffer in array
			}

			int bit32[] = new int[1];

			// FifoGetByte returns a negative value on failure. A non-negative byte leads on to
			// reading the 32-bit field, and that call's rc becomes the result.
			rc = hsshbuf.FifoGetByte( propFifo );
			if( rc >= 0 )
				rc = hsshbuf.FifoGetBit32( propFifo, bit32 );
		}

		// The copy is freed on every path once it has been allocated.
		hsshbuf.FreeFifo( propFifo );
		return( rc );
	}


	/**
	 * Sets the ten slots to null. A null array is ignored.
	 */
	public static void SSH_KexFreeProposalArray( byte arr[][] )
	{
		int ix;

		if( arr == null )
			return;

		for( ix = 0; ix < 10; ix++ )
			arr[ ix ] = null;
	}


	public static int SSH_KexProtoErrCb( HSSHCON vCon )
	{
		return( 0 );
	}


	/**
	 * Handles an incoming KEXINIT. The raw payload is appended to pRF so that it can be hashed
	 * later. The same bytes are then walked through the packet reader only to check their
	 * structure; the name lists themselves are parsed later from pRF by SSH_KexBufToProp.
	 */
	public static int SSH_KexInputCb( HSSHCON vCon )
	{
		int rc;
		int dataOfs;
		byte dataBuf[][] = new byte[1][];
		int lenVal[] = new int[1];
		int bit32[] = new int[1];

		if( vCon == null )
			return( -1 );

		// On success the result is the data offset, so any non-negative rc is used as dataOfs.
		rc = hsshpkt.SSH_PktGetRaw( vCon, dataBuf, lenVal );
		if( rc < 0 )
			return( rc );

		dataOfs = rc;

		// The payload is appended, not reset. pRF is cleared in SSH_KexSetup and
		// SSH_KexInputNewKeysCb, so it normally holds just one KEXINIT. KexDhHash prepends byte 20
		// to it.
		rc = hsshbuf.FifoAppendData( vCon.pRF, dataBuf[0], dataOfs, lenVal[0] );
		if( rc != 0 )
			return( rc );

		rc = hsshpkt.SSH_PktSkipData( vCon, 16 );	//skip cookie - not used
		if( rc != 0 )
			return( rc );

		int ix;

		for( ix = 0; ix < 10; ix++ )
		{
			rc = hsshpkt.SSH_PktGetString( vCon, dataBuf, null );
			if( rc != 0 )
				return( rc );

			//the name-list is not kept here
			dataBuf[0] = null;
		}

		rc = hsshpkt.SSH_PktGetByte( vCon );
		if( rc < 0 )
			return( rc );
		//ignore value

		rc = hsshpkt.SSH_PktGetBit32( vCon, bit32 );
		if( rc != 0 )
			return( rc );
		//ignore value

		rc = hsshpkt.SSH_PktRemaining( vCon );

		// A positive count of unread bytes means trailing data and gives -8425. A negative value
		// is passed through unchanged.
		if( rc != 0 )
		{
			if( rc > 0 )
				rc = -8425;
			return( rc );
		}

		return( SSH_KexKexInitFinish( vCon ) );
	}


	/**
	 * Fixed-group path. Creates the group context, generates a private key sized NK*8 bits and
	 * sends its public value e in MSG_KEXDH_INIT. Only after a successful send does the new
	 * context replace pKG, and the old one is freed. On any failure the new context is freed and
	 * pKG is left untouched. The reply handler consumes pKG.
	 */
	private static int SSH_KexInputDhInitCb( HSSHCON vCon )
	{
		int rc;
		DhContext pKD = null;

		pKD = hsshclib.NewSSH_DhGrp1Struc();
		if( pKD == null )
			return( -2 );

		rc = hsshclib.GenSSH_DhKey( pKD, vCon.NK * 8 );
		if( rc != 0 )
		{
			DhUtil.freeContext( pKD );
			return( rc );
		}

		// pPTS is held across start, put and send, so these calls run as one unit against the
		// other sections in this file that lock pPTS.
		synchronized( vCon.pPTS )
		{
			rc = hsshpkt.SSH_PktStart( vCon, 30 );			//MSG_KEXDH_INIT
			if( rc == 0 )
			{
				rc = hsshpkt.SSH_PktPutLnumV2( vCon, pKD.e );
				if( rc == 0 )
					rc = hsshpkt.SSH_PktSend( vCon );
			}
		}

		if( rc != 0 )
		{
			DhUtil.freeContext( pKD );
			return( rc );
		}

		if( vCon.pKG != null )
			DhUtil.freeContext( vCon.pKG );

		vCon.pKG = pKD;

		return( 0 );
	}


	/**
	 * Group-exchange path. The wanted group size, derived from NK*8, is stored in WB because the
	 * exchange hash needs it later. When BF bit 0x4000 is set, the older message 30 is sent with
	 * only that size. Otherwise message 34 carries a minimum of 1024, the wanted size and a
	 * maximum of 8192. The reply handler reads the same bit to decide which sizes go into the
	 * hash, so the bit must not change in between.
	 */
	private static int SSH_KexGexRequestCb( HSSHCON vCon )
	{
		int rc;
		int bits;
		int oldPkt;
		int msgType;

		bits = hsshclib.GetRequiredDhSize( vCon.NK * 8 );
		vCon.WB = bits;

		oldPkt = ( ( vCon.BF & 0x4000 ) != 0 ) ? 1 : 0;

		if( oldPkt != 0 )
			msgType = 30;	//MSG_KEX_DH_GEX_REQUEST_OLD
		else
			msgType = 34;	//MSG_KEX_DH_GEX_REQUEST

		synchronized( vCon.pPTS )
		{
			rc = hsshpkt.SSH_PktStart( vCon, msgType );

			if( rc == 0 )
			{
				if( oldPkt == 0 )
				{
					rc = hsshpkt.SSH_PktPutBit32( vCon, 1024 );		//min bits
					if( rc == 0 )
					{
						rc = hsshpkt.SSH_PktPutBit32( vCon, bits );
						if( rc == 0 )
						{
							rc = hsshpkt.SSH_PktPutBit32( vCon, 8192 );		//max bits
						}
					}
				}
				else
				{
					rc = hsshpkt.SSH_PktPutBit32( vCon, bits );
				}

				if( rc == 0 )
					rc = hsshpkt.SSH_PktSend( vCon );
			}
		}

		return( rc );
	}


	/**
	 * Receives the group (modulus, then generator) as two mpints. Any trailing byte gives -8411. A
	 * modulus outside 1024..8192 bits gives -8412; for example, 2048 bits passes and 768 bits
	 * fails. After that it follows the same key-generation, send and pKG ownership steps as the
	 * fixed-group path, using message 32.
	 */
	public static int SSH_KexInputGexGroupCb( HSSHCON vCon )
	{
		int rc;
		int bits;
		BigNumBuffer pMod = null;
		BigNumBuffer pGen = null;
		DhContext pKD;
		BigNumBuffer lnumOut[] = new BigNumBuffer[ 1 ];

		if( vCon == null )
			return( -1 );

		rc = hsshpkt.SSH_PktGetLnumV2( vCon, lnumOut );
		if( rc != 0 )
			return( rc );

		pMod = lnumOut[ 0 ];

		rc = hsshpkt.SSH_PktGetLnumV2( vCon, lnumOut );
		if( rc != 0 )
			return( rc );

		pGen = lnumOut[ 0 ];

		rc = hsshpkt.SSH_PktRemaining( vCon );
		if( rc != 0 )
		{
			return( -8411 );
		}

		bits = hsshmisc.GetLnumBits( pMod );
		if( bits < 1024 || bits > 8192 )
			return( -8412 );

		// The DH context is built from the received modulus and generator, so the private key is
		// generated in the peer-chosen group.
		pKD = hsshclib.NewSSH_DhStruc( pMod, pGen );
		if( pKD == null )
			return( -2 );

		rc = hsshclib.GenSSH_DhKey( pKD, vCon.NK * 8 );

		if( rc != 0 )
		{
			DhUtil.freeContext( pKD );
			return( rc );
		}

		synchronized( vCon.pPTS )
		{
			rc = hsshpkt.SSH_PktStart( vCon, 32 );	//MSG_KEX_DH_GEX_INIT
			if( rc == 0 )
			{
				rc = hsshpkt.SSH_PktPutLnumV2( vCon, pKD.e );
				if( rc == 0 )
					rc = hsshpkt.SSH_PktSend( vCon );
			}
		}

		if( rc != 0 )
		{
			DhUtil.freeContext( pKD );
			return( rc );
		}

		if( vCon.pKG != null )
			DhUtil.freeContext( vCon.pKG );

		vCon.pKG = pKD;

		return( 0 );
	}


	/**
	 * Handles the DH or GEX reply. It needs the pKG context from the previous step and a KE of 0
	 * or 1. The steps are: read and check the host key blob, read f and the signature, check f,
	 * compute K, build the exchange hash, verify the signature over it, store the session id once,
	 * derive the keys and send NEWKEYS. Every exit passes through the shared cleanup at the end.
	 */
	public static int SSH_KexInputKexDhKexGexReplyCb( HSSHCON vCon )
	{
		int rc;
		int bitMin = 0;
		int bitPref = 0;
		int bitMax = 0;
		int hostLenVal[] = new int[1];
		int sigLenVal[] = new int[1];
		int secretLenVal[] = new int[1];

		byte hostBuffer[];
		int hostBufLen = 0;
		byte secretBuf[] = null;
		int secretLen = 0;

		byte bufOut[][] = new byte[1][];
		HSSHKY keyOut[] = new HSSHKY[ 1 ];
		HSSHKY pHostKey = null;
		byte sigBuffer[];
		BigNumBuffer pServerPubKey = null;
		BigNumBuffer pSharedSecret = null;
		BigNumBuffer lnumOut[] = new BigNumBuffer[ 1 ];

		byte sessHash[] = new byte[ 20 ];

		DhContext pKD = null;
		int isGex = 0;
		int oldPkt = 0;

		// KE was set by SSH_ChooseKexAlg; any other value gives -8426 before anything is read.
		switch( vCon.KE )
		{
			case 0:
				isGex = 0;
				break;

			case 1:
				isGex = 1;
				break;

			default:
				return( -8426 );
		}

		if( ( vCon.BF & 0x4000 ) != 0 )
			oldPkt = 1;			//old GEX request format

		pKD = vCon.pKG;

		if( pKD == null )
			return( -1 );

		// This labelled block is used as a forward jump: every break lands on the cleanup below,
		// which frees pKG, wipes the secret bytes and frees the host key.
		end_label:
		{
			rc = hsshpkt.SSH_PktGetString( vCon, bufOut, hostLenVal );		//host key blob
			if( rc != 0 )
				break end_label;

			hostBuffer = bufOut[ 0 ];
			hostBufLen = hostLenVal[ 0 ];

			rc = hsshkey.SSH_V2BlobToPubKey( hostBuffer, 0, hostBufLen, keyOut );
			if( rc != 0 )
				break end_label;

			pHostKey = keyOut[ 0 ];

			// The blob's key type must equal HK, the type chosen in SSH_ChooseHostKeyAlg;
			// otherwise the result is -8400.
			if( pHostKey.keyType != vCon.HK )
			{
				rc = -8400;
				break end_label;
			}

			// An HKV of zero means no verification mode is set, so the reply is refused with
			// -8420.
			if( vCon.HKV == 0 )
			{
				rc = -8420;
				break end_label;
			}

			// pHy holds the key only while the callback runs, so the callback can reach it. It is
			// cleared before pHostKey can be freed.
			vCon.pHy = pHostKey;
			rc = SSH_DoHostKeyVerifyCallback( vCon );
			vCon.pHy = null;

			if( rc != 0 )
			{
				rc = -8421;
				break end_label;
			}

			rc = hsshpkt.SSH_PktGetLnumV2( vCon, lnumOut );		//f (server's public key)
			if( rc != 0 )
				break end_label;

			pServerPubKey = lnumOut[ 0 ];

			rc = hsshpkt.SSH_PktGetString( vCon, bufOut, sigLenVal );		//signature
			if( rc == 0 )
			{
				sigBuffer = bufOut[ 0 ];
				rc = hsshpkt.SSH_PktRemaining( vCon );

				if( rc != 0 )
				{
					rc = -8401;
					break end_label;
				}

				// Positive results of the check are mapped to -8402; negative ones pass through.
				rc = hsshclib.CheckDhPublicValue( pKD, pServerPubKey );
				if( rc != 0 )
				{
					if( rc > 0 )
						rc = -8402;		//invalid packet data
				}
				else
				{
					BigNumBuffer pClientPubKey;

					// The context's e is swapped for the server's f so that computeSecret uses the
					// peer's value. The own e is kept in pClientPubKey because the hash needs
					// both; after the swap, pKD.e is passed as S.
					pClientPubKey = pKD.e;
					pKD.e = pServerPubKey;
					pServerPubKey = null;

					rc = DhUtil.computeSecret( bufOut, secretLenVal, pKD );
					if( rc == 0 )
					{
						secretBuf = bufOut[ 0 ];
						secretLen = secretLenVal[ 0 ];

						// The word count rounds up. For example, a 129-byte secret gives (129+3)/4
						// = 33 words.
						pSharedSecret = lnum32.allocate( ( secretLen + 4 - 1 ) / 4 );
						if( pSharedSecret == null )
						{
							rc = -2;
							break end_label;
						}

						rc = lnum32.fromBytes( pSharedSecret, secretBuf, 0, secretLen );
						if( rc != 0 )
							break end_label;

						// The raw secret bytes are zeroed as soon as they are copied into
						// pSharedSecret. secretLen is set to 0 so that the cleanup does not wipe
						// them again.
						hstring.fillBytes( secretBuf, 0, 0, secretLen );
						secretBuf = null;
						secretLen = 0;

						// For GEX the hash covers the requested sizes. In the old form, setting
						// both bounds to -1 tells KexDhHash to include only the preferred size,
						// which matches what SSH_KexGexRequestCb sent.
						if( isGex != 0 )
						{
							bitPref = vCon.WB;
							bitMin = 1024;
							bitMax = 8192;
							if( oldPkt != 0 )
							{
								bitMin = -1;
								bitMax = -1;
							}
						}

						rc = KexDhHash( vCon, isGex, hostBuffer, hostBufLen,
										pClientPubKey, pKD.e, pSharedSecret, pKD.a, pKD.c,
										bitMin, bitPref, bitMax,
										sessHash, 0 );

						if( rc != 0 )
							break end_label;

						// After hashing, the own e and the DH context are no longer needed. pKG is
						// cleared so that the cleanup does not free the context a second time.
						lnum32.freeNum( pClientPubKey );
						pClientPubKey = null;
						DhUtil.freeContext( pKD );
						pKD = null;
						vCon.pKG = null;

						//verify signature on host key
						rc = hsshkey.SSH_VerifyV2( pHostKey, sessHash, 0, 20, sigBuffer, 0, sigLenVal[ 0 ] );

						if( rc != 0 )
							rc = -8403;
						else
						{
							//we have a valid match of keys

							hsshkey.FreeSSHKeyStruc( pHostKey ); 	//do clean up
							pHostKey = null;
							bufOut = null;

							//remember session ID (first thing)
							if( vCon.pSI == null )
							{
								vCon.pSI = new byte[ 20 ];

								if( vCon.pSI == null )
								{
									rc = -2;
									break end_label;
								}

								vCon.SL = 20;
								System.arraycopy( sessHash, 0, vCon.pSI, 0, 20 );
							}

							// The keys are derived before NEWKEYS is sent, so TK and RK are ready
							// when the other side switches.
							rc = SSH_KexDeriveKeys( vCon, sessHash, 0, pSharedSecret );
							if( rc != 0 )
								break end_label;

							lnum32.freeNum( pSharedSecret );
							pSharedSecret = null;

							rc = SSH_KexSendNewKeysMsg( vCon );
						}
					}
				}
			}
		}

		// The cleanup runs on success and on every error path.
		DhUtil.freeContext( pKD );
		vCon.pKG = null;

		if( secretBuf != null && secretLen != 0 )
			hstring.fillBytes( secretBuf, 0, 0, secretLen );

		hsshkey.FreeSSHKeyStruc( pHostKey );		//no error handling
		return( rc );

	}


	/**
	 * Handles the peer's NEWKEYS, which must carry no payload; otherwise the result is -8410. It
	 * sets DD and KC, empties pRF for the next exchange, and clears KS so that SSH_KexSendKexInit
	 * will send again.
	 */
	public static int SSH_KexInputNewKeysCb( HSSHCON vCon )
	{
		int rc;

		rc = hsshpkt.SSH_PktRemaining( vCon );

		if( rc != 0 )
		{
			return( -8410 );
		}

		vCon.DD = 1;
		vCon.KC = 1;

		hsshbuf.ResetFifo( vCon.pRF );

		vCon.KS = 0;		//a new KEXINIT may be sent again

		return( 0 );
	}


	/**
	 * Zeroes ARe and DD under the pDS lock. It is called at the end of SSH_KexSetup.
	 */
	private static int SSH_KexResetDispatch( HSSHCON vCon )
	{
		synchronized( vCon.pDS )
		{
			vCon.ARe = 0;
			vCon.DD = 0;
		}

		return( 0 );
	}


	/**
	 * Sends an empty MSG_NEWKEYS and sets KS only when the send succeeds.
	 */
	private static int SSH_KexSendNewKeysMsg( HSSHCON vCon )
	{
		int rc;

		synchronized( vCon.pPTS )
		{
			rc = hsshpkt.SSH_PktStart( vCon, 21 );		//MSG_NEWKEYS

			if( rc == 0 )
				rc = hsshpkt.SSH_PktSend( vCon );
		}

		if( rc == 0 )
			vCon.KS = 1;

		return( rc );
	}


	/**
	 * Sends the stored pTF payload as KEXINIT at most once per exchange: a nonzero KS returns 0
	 * without sending. When isResp is nonzero (the peer started the exchange), DD is cleared under
	 * pDS first. KS is set only after a successful send.
	 */
	private static int SSH_KexSendKexInit( HSSHCON vCon, int isResp )
	{
		int rc;
		int dataOfs;
		int lenVal[] = new int[1];

		byte dataBuf[][] = new byte[1][];		//buffer array for SSH_PktPutRaw()

		if( vCon == null )
			return( -1 );

		if( vCon.KS != 0 )		//already sent
			return( 0 );

		if( isResp != 0 )
		{
			synchronized( vCon.pDS )
			{
				vCon.DD = 0;
			}
		}

		synchronized( vCon.pPTS )
		{
			rc = hsshpkt.SSH_PktStart( vCon, 20 );			//MSG_KEXINIT

			if( rc == 0 )
			{
				// pTF is sent byte for byte, so KexDhHash hashes exactly what went on the wire.
				dataOfs = hsshbuf.FifoGetBufAndLen( vCon.pTF, dataBuf, lenVal );
				if( dataOfs < 0 )
				{
					rc = dataOfs;
				}
				else
				{
					//buffer array, offset, byte-count
					rc = hsshpkt.SSH_PktPutRaw( vCon, dataBuf[0], dataOfs, lenVal[0] );
					if( rc == 0 )
						rc = hsshpkt.SSH_PktSend( vCon );
				}
			}
		}

		if( rc != 0 )
			return( rc );

		vCon.KS = 1;

		return( 0 );
	}

	/**
	 * Starts an exchange. It allocates pTF and pRF on first use and keeps them in vCon for reuse,
	 * resets both, builds the own KEXINIT into pTF, sends it and then resets the dispatch state.
	 * SSH_KexKexInitFinish sends pTF as it stands, so this method has to fill pTF before a peer
	 * KEXINIT is handled.
	 */
	public static int SSH_KexSetup( HSSHCON vCon )
	{
		int rc;
		HFIFO sendFifo;
		HFIFO recvFifo;

		if( vCon == null )
			return( -1 );

		sendFifo = vCon.pTF;
		recvFifo = vCon.pRF;

		if( sendFifo == null )
		{
			sendFifo = hsshbuf.AllocFifo();
			if( sendFifo == null )
				return( -2 );

			vCon.pTF = sendFifo;
		}

		if( recvFifo == null )
		{
			recvFifo = hsshbuf.AllocFifo();
			if( recvFifo == null )
				return( -2 );

			vCon.pRF = recvFifo;
		}

		hsshbuf.ResetFifo( sendFifo );
		hsshbuf.ResetFifo( recvFifo );

		rc = SSH_KexPropToBuf( vCon, sendFifo );
		if( rc != 0 )
			return( rc );

		rc = SSH_KexSendKexInit( vCon, 0 );
		if( rc != 0 )
			return( rc );

		return( SSH_KexResetDispatch( vCon ) );
	}


	/**
	 * Runs after the peer KEXINIT is stored. It replies with the own KEXINIT if none was sent yet,
	 * then negotiates the algorithms, then starts DH according to KE: 0 sends the fixed-group
	 * init, 1 sends the GEX request, and any other value gives -8426.
	 */
	private static int SSH_KexKexInitFinish( HSSHCON vCon )
	{
		int rc;

		if( vCon == null )
			return( -1 );

		if( vCon.KS == 0 )
		{
			rc = SSH_KexSendKexInit( vCon, 1 );		//isResp=1
			if( rc != 0 )
				return( rc );
		}

		rc = SSHChooseConfig( vCon );
		if( rc != 0 )
			return( rc );

		switch( vCon.KE )
		{
			case 0:
				return( SSH_KexInputDhInitCb( vCon ) );

			case 1:
				return( SSH_KexGexRequestCb( vCon ) );

			default:
				return( -8426 );
		}
	}


	/**
	 * This matching pattern is shared by the choose methods. Both lists are measured with
	 * byteLength up to their terminator, and an empty list is an error. findListMatch returns 0
	 * and the position and length of the match in A; a positive result (no common name) maps to
	 * this method's code, and a negative one passes through. Here the cipher id must be above 0,
	 * and EncBaseInit fills cfgP.
	 */
	private static int SSH_ChooseEncAlg( HSSCNKY cfgP, byte A[], byte B[] )
	{
		int rc;
		int pos[] = new int[1];
		int len[] = new int[1];
		int aLen;
		int bLen;

		if( cfgP == null )
			return( -1 );

		aLen = hstring.byteLength( A, 0 );
		if( aLen == 0 )
			return( -8430 );

		bLen = hstring.byteLength( B, 0 );
		if( bLen == 0 )
			return( -8430 );

		rc = hstrhlp.findListMatch( A,  0, aLen,  B, 0, bLen,  0, pos, len );

		if( rc != 0 )
		{
			if( rc > 0 )		//no match for client-cipher
				rc = -8430;
			return( rc );
		}

		rc = hsshclib.GetEncAlgorByName( A, pos[ 0 ], len[ 0 ] );

		// An id of 0 counts as unsupported here, while the MAC and compression lookups accept 0.
		if( rc <= 0 )			//cipher not supported
			return( -8431 );

		return( hsshclib.EncBaseInit( cfgP, rc ) );
	}


	/**
	 * Matches the MAC the same way and initialises cfgP from the id. When shortMacKey is nonzero,
	 * which SSHChooseConfig takes from BF bit 4, a nonzero MK is set to 16. MK later feeds the
	 * maximum key length.
	 */
	private static int SSH_ChooseMacAlg( HSSCNKY cfgP, byte A[], byte B[], int shortMacKey )
	{
		int rc;
		int pos[] = new int[1];
		int len[] = new int[1];
		int aLen;
		int bLen;

		if( cfgP == null )
			return( -1 );

		aLen = hstring.byteLength( A, 0 );
		if( aLen == 0 )
			return( -8435 );

		bLen = hstring.byteLength( B, 0 );
		if( bLen == 0 )
			return( -8435 );

		rc = hstrhlp.findListMatch( A,  0, aLen,  B, 0, bLen,  0, pos, len );

		if( rc != 0 )
		{
			if( rc > 0 )		//no mutual match
				rc = -8435;
			return( rc );
		}

		rc = hsshclib.GetHMacAlgorByName( A, pos[ 0 ], len[ 0 ] );

		if( rc < 0 )					 //mac-algor not supported
			return( -8436 );

		rc = hsshclib.HMacBaseInit( cfgP, rc );
		if( rc != 0 )
			return( rc );

		if( shortMacKey != 0 )
		{
			if( cfgP.MK != 0 )
			{
				cfgP.MK = 16;			//limit mac key length to 16 bytes
			}
		}

		return( 0 );
	}


	/**
	 * Compression only records the matched id in CA and zero in CE; nothing is initialised.
	 */
	private static int SSH_ChooseComprAlg( HSSCNKY cfgP, byte A[], byte B[] )
	{
		int rc;
		int pos[] = new int[1];
		int len[] = new int[1];
		int aLen;
		int bLen;

		if( cfgP == null )
			return( -1 );

		aLen = hstring.byteLength( A, 0 );
		if( aLen == 0 )
			return( -8440 );

		bLen = hstring.byteLength( B, 0 );
		if( bLen == 0 )
			return( -8440 );

		rc = hstrhlp.findListMatch( A,  0, aLen,  B, 0, bLen,  0, pos, len );

		if( rc != 0 )
		{
			if( rc > 0 )	//no mutual match
				rc = -8440;
			return( rc );
		}

		rc = hsshclib.GetComprAlgorByName( A, pos[ 0 ], len[ 0 ] );

		if( rc < 0 )
			return( -8441 );

		cfgP.CA = rc;
		cfgP.CE = 0;

		return( 0 );
	}


	/**
	 * Stores the matched kex id in KE. A name missing from the local table gives -8446.
	 */
	private static int SSH_ChooseKexAlg( HSSHCON vCon, byte A[], byte B[] )
	{
		int rc;
		int pos[] = new int[1];
		int len[] = new int[1];
		int aLen;
		int bLen;

		if( vCon == null )
			return( -1 );

		aLen = hstring.byteLength( A, 0 );
		if( aLen == 0 )
			return( -8445 );

		bLen = hstring.byteLength( B, 0 );
		if( bLen == 0 )
			return( -8445 );

		rc = hstrhlp.findListMatch( A,  0, aLen,  B, 0, bLen,  0, pos, len );

		if( rc != 0 )
		{
			if( rc > 0 )
				rc = -8445;
			return( rc );
		}

		rc = GetKexAlgorByName(  A, pos[ 0 ], len[ 0 ] );

		if( rc < 0 )
			return( -8446 );

		vCon.KE = rc;

		return( 0 );
	}


	/**
	 * Matches the host-key name and accepts only type ids 1 or 2, which it stores in HK; any other
	 * id gives -8451.
	 */
	private static int SSH_ChooseHostKeyAlg( HSSHCON vCon, byte A[], byte B[] )
	{
		int rc;
		int pos[] = new int[1];
		int len[] = new int[1];
		int aLen;
		int bLen;

		if( vCon == null )
			return( -1 );

		aLen = hstring.byteLength( A, 0 );
		if( aLen == 0 )
			return( -8445 );

		bLen = hstring.byteLength( B, 0 );
		if( bLen == 0 )
			return( -8445 );

		rc = hstrhlp.findListMatch( A,  0, aLen,  B, 0, bLen,  0, pos, len );

		if( rc != 0 )
		{
			if( rc > 0 )
				rc = -8450;
			return( rc );
		}

		//terminate the matched name temporarily
		int ofs = pos[0];
		int clen = len[0];
		// The lookup reads a zero-terminated name starting at ofs, so the byte after the match (a
		// separator or the terminator) is saved, overwritten with 0 and restored right after.
		// byteLength stopped at a terminator, so this index lies within A.
		int term = A[ ofs + clen ];
		A[ ofs + clen ] = 0;

		rc = hsshkey.GetSSHKeyTypeIDFromName(  A, ofs );

		A[ ofs + clen ] = (byte)term;		//restore

		if( rc == 1 || rc == 2 )
		{
			vCon.HK = rc;
		}
		else
			return( -8451 );

		return( 0 );
	}


	/**
	 * Negotiates the algorithms. It frees any earlier pNTP and pNRP, allocates send and receive
	 * configs, and parses both stored KEXINITs into TPA and RPA. Encryption, MAC and compression
	 * are matched for each direction, then the kex and host-key algorithms. Only when every step
	 * succeeds are the configs and NK installed; otherwise the configs are freed.
	 */
	public static int SSHChooseConfig( HSSHCON vCon )
	{
		int aTo;
		int aFrom;
		int adj;
		int rc;

		HSSCNKY sendCfg = null;
		HSSCNKY recvCfg = null;

		int maxKeyLength;

		hsshclib.FreeSSHParamStruc( vCon.pNTP );
		hsshclib.FreeSSHParamStruc( vCon.pNRP );

		vCon.pNTP = null;
		vCon.pNRP = null;

		sendCfg = hsshclib.AllocSSHParamStruc();
		if( sendCfg == null )
			return( -2 );

		recvCfg = hsshclib.AllocSSHParamStruc();

		if( recvCfg == null )
		{
			hsshclib.FreeSSHParamStruc( sendCfg );
			return( -2 );
		}

		// These are set before parsing so that the final free has arrays to clear even when
		// parsing fails.
		byte clientProps[][] = vCon.TPA;		//remember current proposals
		byte serverProps[][] = vCon.RPA;

		rc = SSH_KexBufToProp( vCon, 0 );		//dir==0
		if( rc == 0 )
		{
			rc = SSH_KexBufToProp( vCon, 1 );	//dir==1
			if( rc == 0 )
			{
				//the roles of both proposal lists depend on vCon.En

				if( vCon.En == 0 )
				{
					aTo = 2;
					aFrom = 3;
					adj = 2;

					clientProps = vCon.TPA;
					serverProps = vCon.RPA;
				}
				else
				{
					aTo = 3;
					aFrom = 2;
					adj = 2;

					serverProps = vCon.TPA;
					clientProps = vCon.RPA;
				}

				int shortMacKey = (vCon.BF & 4) != 0 ? 1 : 0;

				//match encryption
				rc = SSH_ChooseEncAlg( sendCfg, clientProps[ aTo ], serverProps[ aTo ] );
				if( rc == 0 )
				{
					//match mac
					rc = SSH_ChooseMacAlg( sendCfg, clientProps[ aTo + adj ], serverProps[ aTo + adj ], shortMacKey );
					if( rc == 0 )
					{
						//match compression
						rc = SSH_ChooseComprAlg( sendCfg, clientProps[ aTo + adj*2 ], serverProps[ aTo + adj*2 ] );
						if( rc == 0 )
						{
							//match encryption
							rc = SSH_ChooseEncAlg( recvCfg, clientProps[ aFrom ], serverProps[ aFrom ] );
							if( rc == 0 )
							{
								//match mac
								rc = SSH_ChooseMacAlg( recvCfg, clientProps[ aFrom + adj ], serverProps[ aFrom + adj ], shortMacKey );
								if( rc == 0 )
								{
									//match compression
									rc = SSH_ChooseComprAlg( recvCfg, clientProps[ aFrom + adj*2 ], serverProps[ aFrom + adj*2 ] );
									if( rc == 0 )
									{
										//match kex
										rc = SSH_ChooseKexAlg( vCon, clientProps[ 0 ], serverProps[ 0 ] );
										if( rc == 0 )
										{
											//match server-host-key-and-sig
											rc = SSH_ChooseHostKeyAlg( vCon, clientProps[ 1 ], serverProps[ 1 ] );
											if( rc == 0 )
											{
												//select maximum keylength

												maxKeyLength = 0;

												if( maxKeyLength < sendCfg.EKL )
													maxKeyLength = sendCfg.EKL;

												if( maxKeyLength < sendCfg.EB )
													maxKeyLength = sendCfg.EB;

												if( maxKeyLength < sendCfg.MK )
													maxKeyLength = sendCfg.MK;

												if( maxKeyLength < recvCfg.EKL )
													maxKeyLength = recvCfg.EKL;

												if( maxKeyLength < recvCfg.EB )
													maxKeyLength = recvCfg.EB;

												if( maxKeyLength < recvCfg.MK )
													maxKeyLength = recvCfg.MK;

												vCon.NK = maxKeyLength;

												// Ownership moves into vCon; the locals are nulled
												// so that nothing still refers to the installed
												// configs.
												vCon.pNTP = sendCfg;
												vCon.pNRP = recvCfg;
												sendCfg = null;
												recvCfg = null;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		if( rc != 0 )
		{
			hsshclib.FreeSSHParamStruc( sendCfg );
			hsshclib.FreeSSHParamStruc( recvCfg );
		}

		//always free proposals matrix here
		SSH_KexFreeProposalArray( clientProps );
		SSH_KexFreeProposalArray( serverProps );

		return( rc );
	}


	/**
	 * Derives one key. The first block is SHA-1 over K (as an mpint, left out when BF bit 0x40000
	 * is set), H, one letter and the session id. Each further block hashes K, H and all key bytes
	 * made so far. The result is rounded up to whole 20-byte blocks, and retKeyLen receives the
	 * total. For example, a needLen of 32 gives 40 bytes: the first block, then one loop round
	 * with kx 20 < 32.
	 */
	private static int SSH_DeriveKey( HSSHCON vCon,
										byte ident[], int needLen,
										byte hash[], int hashOfs,
										BigNumBuffer secretK,
										byte retKey[][], int retKeyLen[] )
	{
		int rc;
		int ofs = 0;
		int lenVal[] = new int[1];
		byte bufOut[][] = new byte[1][];
		byte dataBuf[];
		int dataLen;
		int keyLen;
		int kx;
		byte key[] = null;
		HFIFO secretFifo;
		int dgst[] = new int[ 24 ];
		int flags;
		byte sessID[] = null;
		int sessLen = 0;

		flags = vCon.BF;
		sessID = vCon.pSI;
		sessLen = vCon.SL;

		keyLen = ( ( needLen + 20 - 1 ) / 20  ) * 20;		//whole SHA-1 hash blocks

		key = new byte[ keyLen ];
		if( key == null )
			return( -2 );

		secretFifo = hsshbuf.AllocFifo();
		if( secretFifo == null )
			return( -2 );

		// K is encoded once as an mpint in a temporary FIFO, so the same bytes can be hashed in
		// every round.
		rc = hsshbuf.FifoPutV2Lnum( secretFifo, secretK );

		if( rc == 0 )
		{
			rc = hsshbuf.FifoGetBufAndLen( secretFifo, bufOut, lenVal );

			if( rc >= 0 )
			{
				ofs = rc;
				rc = 0;
			}
		}

		if( rc != 0 )
		{
			hsshbuf.FreeFifo( secretFifo );
			return( rc );
		}

		dataBuf = bufOut[0];
		dataLen = lenVal[0];

		//DO HASH
		Sha1.init( dgst );
		if( ( flags & 0x40000 ) == 0 )		//include shared secret K
		{
			Sha1.update( dgst, dataBuf, ofs, dataLen );
		}

		Sha1.update( dgst, hash, hashOfs, 20 );
		Sha1.update( dgst, ident, 0, 1 );		//1 character
		// pSI must already be set; the reply handler stores it before deriving keys.
		Sha1.update( dgst, sessID , 0, sessLen );
		Sha1.finish( dgst, key, 0 );

		//extend the key until it is long enough
		kx = 20;

		while( needLen > kx )
		{
			Sha1.init( dgst );
			if( ( flags & 0x40000 ) == 0 )		//include shared secret K
			{
				Sha1.update( dgst, dataBuf, ofs, dataLen );
			}
			Sha1.update( dgst, hash, hashOfs, 20 );
			Sha1.update( dgst, key , 0, kx );
			Sha1.finish( dgst, key, kx );

			kx += 20;
		}

		hsshbuf.FreeFifo( secretFifo );
		secretFifo = null;

		retKey[ 0 ] = key;

		if( retKeyLen != null )
			retKeyLen[ 0 ] = kx;

		return( 0 );
	}


	/**
	 * Derives six keys, letters 'A' to 'F', each NK bytes rounded up. When En is 0, the keys for
	 * A, C and E go to TK and those for B, D and F go to RK; a nonzero En reverses this. Any
	 * failure drops all six keys and leaves TK and RK as they were.
	 */
	private static int SSH_KexDeriveKeys( HSSHCON vCon, byte hash[], int hashOfs,
											BigNumBuffer secretK )
	{
		int rc;
		int tx;
		byte ident[] = new byte[1];
		byte key[][] = new byte[1][];
		int keyLen;
		byte keyArr[][] = new byte[ 6 ][];

		keyLen = vCon.NK;

		ident[ 0 ] = 'A';

		rc = 0;

		for( tx = 0; tx < 6; tx++ )
		{
			rc = SSH_DeriveKey( vCon, ident, keyLen, hash, hashOfs, secretK, key, null );

			if( rc != 0 )
				break;

			keyArr[ tx ] = key[0];
			// Moves to the next letter, 'A' to 'B' and so on.
			ident[0]++;
		}

		if( rc != 0 )
		{
			for( tx = 0; tx < 6; tx++ )
				keyArr[ tx ] = null;
			return( rc );
		}

		byte sendKeys[][] = vCon.TK;
		byte recvKeys[][] = vCon.RK;

		// The old entries are dropped before the new ones are placed.
		for( tx = 0; tx < 3; tx++ )
		{
			sendKeys[ tx ] = null;
			recvKeys[ tx ] = null;
		}

		if( vCon.En == 0 )
		{
			sendKeys[ 0 ] = keyArr[ 0 ];
			sendKeys[ 1 ] = keyArr[ 2 ];
			sendKeys[ 2 ] = keyArr[ 4 ];

			recvKeys[ 0 ] = keyArr[ 1 ];
			recvKeys[ 1 ] = keyArr[ 3 ];
			recvKeys[ 2 ] = keyArr[ 5 ];
		}
		else
		{
			recvKeys[ 0 ] = keyArr[ 0 ];
			recvKeys[ 1 ] = keyArr[ 2 ];
			recvKeys[ 2 ] = keyArr[ 4 ];

			sendKeys[ 0 ] = keyArr[ 1 ];
			sendKeys[ 1 ] = keyArr[ 3 ];
			sendKeys[ 2 ] = keyArr[ 5 ];
		}

		return( 0 );
	}

	/**
	 * For each of the three slots, zeroes the first len bytes and sets the slot to null. A len of
	 * 0 or less only sets the slots to null.
	 */
	private static void SSH_FreeKeyArrayElements( byte arr[][], int len )
	{
		int tx;

		if( arr == null )
			return;

		for( tx = 0; tx < 3; tx++ )
		{
			if( arr[ tx ] != null )
			{
				if( len > 0 )
					hstring.fillBytes( arr[tx], 0, 0, len );

				arr[ tx ] = null;
			}
		}
	}

	/**
	 * The arrays hold at least NK bytes (rounded up to 20) when NK is unchanged since they were
	 * derived, so len stays within their bounds.
	 */
	public static void SSH_FreeKeyArraysElements( HSSHCON vCon )
	{
		int len;

		if( vCon == null )
			return;

		len = vCon.NK;
		SSH_FreeKeyArrayElements( vCon.TK, len );
		SSH_FreeKeyArrayElements( vCon.RK, len );
	}


	/**
	 * Builds the exchange hash. SHA-1 is taken over pCV and pSV as strings, the own KEXINIT from
	 * pTF and then the peer's from pRF (each with a length field and byte 20 in front), and the
	 * host blob. For GEX it then adds the size fields and P and G, followed by C, S and K as
	 * mpints. This order must match the signer's, or signature verification fails.
	 */
	private static int KexDhHash( HSSHCON vCon, int isGex,
									byte hostBlob[], int hostBlobLen,
									BigNumBuffer C,
									BigNumBuffer S,
									BigNumBuffer K,
									BigNumBuffer P,
									BigNumBuffer G,
									int bitMin,
									int bitPref,
									int bitMax,
									byte hashZ[], int hashZOfs )
	{
		int rc;
		int dataOfs;
		int ctx[] = new int[ 24 ];

		int dataLen;
		int lenVal[] = new int[1];
		byte bufOut[][] = new byte[1][];
		HFIFO hashFifo;

		hashFifo = hsshbuf.AllocFifo();
		if( hashFifo == null )
			return( -2 );

		end_label:
		{
			rc = hsshbuf.FifoPutAsciizStr( hashFifo, vCon.pCV, 0 );
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoPutAsciizStr( hashFifo, vCon.pSV, 0 );
			if( rc != 0 )
				break end_label;

			dataOfs = hsshbuf.FifoGetBufAndLen( vCon.pTF, bufOut, lenVal );
			if( dataOfs < 0 )
			{
				rc = dataOfs;
				break end_label;
			}

			dataLen = lenVal[0];

			// The length counts the prepended message byte: a 300-byte stored payload is written
			// with length 301.
			rc = hsshbuf.FifoPutBit32( hashFifo, dataLen+1 );
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoPutByte( hashFifo, (byte)20 );		//MSG_KEXINIT
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoAppendData( hashFifo, bufOut[0], dataOfs, dataLen );
			if( rc != 0 )
				break end_label;

			dataOfs = hsshbuf.FifoGetBufAndLen( vCon.pRF, bufOut, lenVal );
			if( dataOfs < 0 )
			{
				rc = dataOfs;
				break end_label;
			}

			dataLen = lenVal[0];

			rc = hsshbuf.FifoPutBit32( hashFifo, dataLen+1 );
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoPutByte( hashFifo, (byte)20 );		//MSG_KEXINIT
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoAppendData( hashFifo, bufOut[0], dataOfs, dataLen );
			if( rc != 0 )
				break end_label;

			rc = hsshbuf.FifoPutBinStr( hashFifo, hostBlob, 0, hostBlobLen );		//host key blob
			if( rc != 0 )
				break end_label;

			if( isGex != 0 )
			{
				// Both bounds are -1 only for the old single-size request, which hashes just the
				// preferred size.
				if( bitMin != -1 && bitMax != -1 )
				{
					rc = hsshbuf.FifoPutBit32( hashFifo, bitMin );
					if( rc != 0 )
						break end_label;
				}

				rc = hsshbuf.FifoPutBit32( hashFifo, bitPref );
				if( rc != 0 )
				{
					break end_label;
				}

				if( bitMin != -1 && bitMax != -1 )
				{
					rc = hsshbuf.FifoPutBit32( hashFifo, bitMax );
					if( rc != 0 )
					{
						break end_label;
					}
				}

				rc = hsshbuf.FifoPutV2Lnum( hashFifo, P );
				if( rc != 0 )
				{
					break end_label;
				}

				rc = hsshbuf.FifoPutV2Lnum( hashFifo, G );
				if( rc != 0 )
				{
					break end_label;
				}
			}

			rc = hsshbuf.FifoPutV2Lnum( hashFifo, C );
			if( rc != 0 )
			{
				break end_label;
			}

			rc = hsshbuf.FifoPutV2Lnum( hashFifo, S );
			if( rc != 0 )
			{
				break end_label;
			}

			rc = hsshbuf.FifoPutV2Lnum( hashFifo, K );
			if( rc != 0 )
			{
				break end_label;
			}

			dataOfs = hsshbuf.FifoGetBufAndLen( hashFifo, bufOut, lenVal );
			if( dataOfs < 0 )
			{
				rc = dataOfs;
				break end_label;
			}

			dataLen = lenVal[0];

			Sha1.init( ctx );
			Sha1.update( ctx, bufOut[0], dataOfs, dataLen );
			Sha1.finish( ctx, hashZ, hashZOfs );
		}

		hsshbuf.FreeFifo( hashFifo );
		hashFifo = null;

		return( rc );
	}


	/**
	 * Only an HKV of 1 dispatches to hsshcon2.SSH_VerifyHostKeyCb; any other value gives -8422,
	 * and the caller turns every nonzero result into -8421.
	 */
	private static int SSH_DoHostKeyVerifyCallback( HSSHCON vCon )
	{
		switch( vCon.HKV )
		{
			case 1:		//VERIFY
				return( hsshcon2.SSH_VerifyHostKeyCb( vCon) );

			default:
				return( -8422 );
		}
	}

}
