/*
 * Supports an SSH transport with MAC, cipher and compression name lookup, HMAC over MD5 or SHA1,
 * block and stream bulk encryption driven by a parameter table, zlib streams held on a connection,
 * and Diffie-Hellman parameter setup and key generation. A negotiated name is turned into a
 * numeric id through the static name tables; the id is passed to HMacInit, EncInit or
 * ComprZlibInit, which store state in the caller's HSSCNKY or HSSHCON. That state is then used per
 * packet by GenHMac, SSHCrypt, ZlibCompress and ZlibUncompress. The only shared data are the
 * read-only static tables, so the Init call must come before the matching per-packet call, and the
 * Cleanup or Free calls clear keys afterwards.
 */
package hob.ssh;

import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.aes;
import hob.ssl.DhContext;
import hob.ssl.DhUtil;
import hob.ssl.hd;
import hob.ssl.BigNumBuffer;
import hob.ssl.lnum32;
import hob.ssl.Md5Digest;
import hob.ssl.r4;
import hob.ssl.Sha1;
import hob.zlib.ZSTREAM;
import hob.zlib.hdeflate;
import hob.zlib.hinflate;

public class hsshclib {
        static private String pHMacNone_Name="none";
        static private String pHMacSha1_Name="hmac-sha1";
        static private String pHMacSha1_96_Name="hmac-sha1-96";
        static private String pHMacMd5_Name="hmac-md5";
        static private String pHMacMd5_96_Name="hmac-md5-96";
        static private String pHMacNamesArr[]= { hsshclib.pHMacNone_Name, hsshclib.pHMacSha1_Name, hsshclib.pHMacSha1_96_Name, hsshclib.pHMacMd5_Name, hsshclib.pHMacMd5_96_Name };
        /**
         * Maps each entry of pHMacNamesArr to a MAC id used by HMacBaseInit and HMacInit, so
         * hmac-sha1 gives 3, hmac-sha1-96 gives 4, hmac-md5 gives 1, hmac-md5-96 gives 2 and none
         * gives 0.
         */
        static private int HMacNamesToAlgorTab[]= { 0, 3, 4, 1, 2 };
        static private String pEncNone_Name="none";
        static private String pEncRC4_Name="arcfour";
        static private String pEnc3DesCbc_Name="3des-cbc"; 
        static private String pEncAes128_Name="aes128-cbc";
        static private String pEncAes192_Name="aes192-cbc";
        static private String pEncAes256_Name="aes256-cbc";
        static private String pEncNamesArr[]= { hsshclib.pEncNone_Name, hsshclib.pEncRC4_Name, hsshclib.pEnc3DesCbc_Name, hsshclib.pEncAes128_Name, hsshclib.pEncAes192_Name, hsshclib.pEncAes256_Name };
        /**
         * Names map to ids 0 to 5 unchanged; each id selects a 6-value row of EncParamTab, read as
         * bulk type, ET, key length, IV length, block size and ER, so id 3 (aes128-cbc) reads the
         * row starting at index 18: 3, 3, 16, 16, 16, 10.
         */
        static private int EncNamesToAlgorTab[]= { 0, 1, 2, 3, 4, 5 };
        // 6 values per algorithm, read in order by EncBaseInit and EncInit
        static private int EncParamTab[]= { 0, 0, 0, 0, 8, 0,  1, 1, 16, 0, 8, 0,  2, 2, 24, 8, 8, 0,
                3, 3, 16, 16, 16, 10,  3, 3, 24, 16, 16, 12,  3, 3, 32, 16, 16, 14 };
        static private String pComprNone_Name="none";
static private String pComprZlib_Name = "zlib";
static private String pComprNamesArr[] = { hsshclib.pComprNone_Name, hsshclib.pComprZlib_Name };
	static private int ComprNamesToAlgorTab [] = { 0, 1 };

static private byte SSHDh_Group1Gen [] = { 2 };
/**
 * The 128 characters are each below 256 and are cast one by one to bytes in NewSSH_DhGrp1Struc to
 * build the modulus, with the single byte in SSHDh_Group1Gen as generator.
 */
static private String SSHDh_Group1ModStr =
"\377\377\377\377\377\377\377\377\311\017\332\242\041\150\302\064" +
"\304\306\142\213\200\334\034\321\051\002\116\010\212\147\314\164" +
"\002\013\276\246\073\023\233\042\121\112\010\171\216\064\004\335" +
"\357\225\031\263\315\072\103\033\060\053\012\155\362\137\024\067" +
"\117\341\065\155\155\121\302\105\344\205\265\166\142\136\176\306" +
"\364\114\102\351\246\067\355\153\013\377\134\266\364\006\267\355" +
"\356\070\153\373\132\211\237\245\256\237\044\021\174\113\037\346" +
"\111\050\146\121\354\346\123\201\377\377\377\377\377\377\377\377";

	/**
	 * Zeroes size ints starting at off; a null array or a size of zero or less leaves everything
	 * unchanged.
	 */
	public static void ClearBit32Array(int x[],int off,int size) {
	 if(x==null) return;
  	 while(size>0)  {
		 x[off++]=0;
		 size--;
	 }
	}

	/**
	 * Hash ids 0 and 1 are the only ones accepted by the three hash helpers; any other id returns
	 * -3 and leaves the context untouched.
	 */
	public static int SSH_HashInit(int ht,int Context[]) {
		switch(ht) {
			case 0: Md5Digest.init(Context); break;	// MD5
			case 1: Sha1.init(Context); break;	// SHA1
			default: return(-3);
		}
	 return(0);
	}

	public static int SSH_HashUpdate(int ht,int Context[],byte p[],int off,int len) {
                switch(ht) {
                        case 0: Md5Digest.update(Context,p,off,len); break;
                        case 1: Sha1.update(Context,p,off,len); break;
                        default: return(-3);
                }
         return(0);
        }

	public static int SSH_HashFinal(int ht,int Context[],byte p[],int off) {
                switch(ht) {
                        case 0: Md5Digest.finish(Context,p,off); break;
                        case 1: Sha1.finish(Context,p,off); break;
                        default: return(-3);
                }
         return(0);
        }

	/**
	 * Zeroes 24 ints of both HMAC contexts, so sp.MI and sp.MO must be arrays of at least 24 ints,
	 * then marks the MAC as unset with -1 ids and zero lengths.
	 */
	public static void CleanupHMac(HSSCNKY sp) {
		if(sp==null) return;
		{ int InnerHash[] = sp.MI ;
		  int OuterHash[] = sp.MO ;
		  int a=0; 
		 while(a<24) { InnerHash[a]=0; OuterHash[a]=0; a++; } 
		}
		sp.MA=-1;
		sp.MT=-1;
		sp.ML=0;
		sp.MK=0;
		sp.ME=0;
	}

	/* initialize the mac structure from default values */
	public static int HMacBaseInit(HSSCNKY sp,int algor) {
	 // Fills only the MAC id, hash type and lengths without any key, after wiping the old
	 // contexts; for example id 4 gives ML 12, MK 20 and hash type 1, and an unknown id returns
	 // -8740 before anything is cleared.
	 int MacLen,hasht,Klen;

	 if(sp==null) return(-1);

	 switch(algor) {
		case 1:	MacLen=16;
					Klen=16;
					hasht=0;
					break;
		case 3:	MacLen=20;
					Klen=20;
					hasht=1;
					break;
		case 2:
					MacLen=12;
					Klen=16;
					hasht=0;
					break;
		case 4:
					MacLen=12;
					Klen=20;
					hasht=1; 
					break;
		case 0:	MacLen=0;
					Klen=0; hasht=-1; 
					break;
		default:
					return(-8740);
		}

	 CleanupHMac(sp);

	 sp.MA=algor;
	 sp.MT=hasht;
	 sp.ML=MacLen;
	 sp.MK=Klen;

	 return(0);
	}


	/* initialize the mac structure from operating parameters */
	public static int HMacInit(HSSCNKY sp,int algor,byte[] K,int off,int len) {
	 // Uses the same id table as HMacBaseInit but also keys the contexts, so GenHMac can later
	 // start from these stored states; it does not call CleanupHMac, because the contexts are
	 // fully re-initialised below.
	 int MacLen,hasht,i,Klen;
         int ipad[] = new int[24];
	 byte kPad[] = new byte[64];

         if(sp==null) return(-1);	
	 switch(algor) {
		case 1:	MacLen=16;
					Klen=16;
					hasht=0;
					break;
		case 3:	MacLen=20; 
					Klen=20;
					hasht=1;
					break;
		case 2:	
					MacLen=12;
					Klen=16;
					hasht=0;
					break;
		case 4:	
					MacLen=12;
					Klen=20;
					hasht=1;
                                        break;
		case 0:	
					MacLen=0; 
					Klen=0; hasht=-1; 
					break;
		default:
                                        return(-8740);
                }	
	 // Keys shorter than the hash output are refused with -8742, while longer keys are accepted
	 // and hashed down below.
	 if( hasht!=-1 ) { /* if algor initialized from none we can initialize empty, or else we test */
		if(K==null) return(-8741);
		if(len<Klen) return(-8742) ;
	}
         sp.MA=algor;
	 sp.MT=hasht;
	 sp.ML=MacLen;
	 sp.MK=Klen;

	 if(hasht==-1) return(0);

	 // An exact-length key is copied and the rest of the 64-byte pad stays zero; for hmac-md5 with
	 // a 32-byte key the key is instead hashed to 16 bytes, using ipad as a scratch context.
	 if(len==Klen) {
		System.arraycopy(K,off,kPad,0,len);
		} else { /* key len is not HASH compression len so let the hash function compress the key */
	 		SSH_HashInit(hasht,ipad);
			SSH_HashUpdate(hasht,ipad,K,off,len);
			SSH_HashFinal(hasht,ipad,kPad,0);

			/* remove any user info from the ipad buffer */
			i=0;
			while(i<24) {
				ipad[i++]=0;
			}
	 	}
	
         i=0;
         while( i<64 ) {
		 // After this pass each pad byte is key XOR 0x36, which is absorbed into sp.MI.
		 kPad[i++]^=0x36;
		}
        SSH_HashInit(hasht,sp.MI);
        SSH_HashUpdate(hasht,sp.MI,kPad,0,64);

         i=0;
         while( i<64 ) {
                 // XOR with 0x6a on top of 0x36 leaves key XOR 0x5c in every byte, since 0x36 XOR
                 // 0x6a is 0x5c, so the second context gets the outer pad without re-copying the
                 // key.
                 kPad[i++]^=0x6a;
                }
	SSH_HashInit(hasht,sp.MO);
	SSH_HashUpdate(hasht,sp.MO,kPad,0,64);

	/* remove any key info used for padding */
         i=0;
         while( i<64 ) {
                 kPad[i++]=0;
                }

	return(0);
	}
	
	/**
	 * Working copies of the keyed contexts are hashed so that sp keeps its stored states for the
	 * next packet. The inner digest is written into res at roff and then overwritten by the outer
	 * digest, so res needs 16 or 20 bytes from roff. The return value is sp.ML, which is 12 for
	 * the -96 variants even though the full digest is written.
	 */
	public static int GenHMac(HSSCNKY sp,int SeqNum,byte[]p,int off,int len,
					byte res[],int roff) {
	 int hasht,InnerHash[] = new int[24];
	 int OuterHash[] = new int[24];
	 int iHashLen;
	 byte snum[] = new byte[4] ; 
	 if(sp==null || p==null || res==null)  return(-1);
	 hasht=sp.MT;
	 // A MAC set to none (hash type -1) cannot produce a tag and returns -8745.
	 if(hasht!=0 && hasht!=1)  return(-8745);

			/* get the base hash contexts */
	 System.arraycopy(sp.MI,0,InnerHash,0,24);
	 System.arraycopy(sp.MO,0,OuterHash,0,24);

			/* hash sequence-number */
	 snum[3]=(byte)(SeqNum & 0xff);
	 snum[2]=(byte)((SeqNum>>8) & 0xff);
	 snum[1]=(byte)((SeqNum>>16) & 0xff);
	 snum[0]=(byte)((SeqNum>>24) & 0xff);
	 SSH_HashUpdate(hasht,InnerHash,snum,0,4);		

	 if(len>0) SSH_HashUpdate(hasht,InnerHash,p,off,len);
	 
	 SSH_HashFinal(hasht,InnerHash,res,roff);

	 iHashLen=hasht==0 ? 16 : 20;

	 SSH_HashUpdate(hasht,OuterHash,res,roff,iHashLen);
	 SSH_HashFinal(hasht,OuterHash,res,roff);
 	
	 return(sp.ML);
	}

	/**
	 * Compares the given bytes against the five MAC names in table order and returns the mapped
	 * id, or -1 if none matches.
	 */
	public static int GetHMacAlgorByName(byte Name[],int off,int len) {
	 int i;
	 if(Name==null) return(-1);
	 i=0;
	 while(i<5) {
		if(hstrhlp.compareBytesToString(Name,off,len,pHMacNamesArr[i],0)==0) return(HMacNamesToAlgorTab[i]);
		i++;
		}
	 return(-1);
	}

	public static int CheckHMacAlgorList(byte Ls[],int off,int len) {
	 /* find the common mac algorithm */
	return( hstrhlp.mapListItems(Ls,off,len, 
		pHMacNamesArr,HMacNamesToAlgorTab,1,5,1,null,null) ); 
	}

	/**
	 * Zeroes the 16-byte buffer, the 258-byte state and the three 32-int arrays, then drops those
	 * arrays. The 60-int array is zeroed but kept, so a later AES init replaces it, and all ids
	 * and lengths return to their unset values.
	 */
	public static void CleanupEnc(HSSCNKY sp) {
		if(sp==null) return;
		hstring.fillBytes(sp.IB,0,0,16);
		if( sp.RC!=null) {
			hstring.fillBytes(sp.RC,0,0,258);
			sp.RC=null;
		}
		ClearBit32Array(sp.D1,0,32);
		sp.D1=null;
		ClearBit32Array(sp.D2,0,32);
		sp.D2=null;
		ClearBit32Array(sp.D3,0,32);
		sp.D3=null;
	
		ClearBit32Array(sp.AK,0,60);

		sp.EA=-1;
		sp.ET=-1;
		sp.EBA=-1;
		sp.EEn=0;
		sp.EKL=0;
		sp.EIL=0;
		sp.EB=0;
		sp.EM=-1;
	}	

	public static int GetEncAlgorByName(byte Name[],int off,int len) {
	 int i;
	 if(Name==null) return(-1);
	 i=0;
         while(i<6) {
                if(hstrhlp.compareBytesToString(Name,off,len,pEncNamesArr[i],0)==0) return(EncNamesToAlgorTab[i]);
                i++;
                }
	 return(-1);
	}

	/* initialize cipher structure from default table values */
	public static int EncBaseInit(HSSCNKY sp,int algor) {
	 // Copies one parameter row into sp after clearing old key material; no key is set up and EM
	 // stays -1, so SSHCrypt cannot use this state for bulk work until EncInit has run.
	 int ab;
	 if(sp==null) return(-1);
	 if(algor<0 || algor>=6) return(-8750);

	 CleanupEnc(sp); // remove the old values		

	 ab=algor*6;

	 sp.EA=algor;
         sp.EBA=EncParamTab[ab++];
         sp.ET=EncParamTab[ab++];
         sp.EKL=EncParamTab[ab++];
         sp.EIL=EncParamTab[ab++];
         sp.EB=EncParamTab[ab++];
         sp.ER=EncParamTab[ab];
         sp.EM=-1;

	 return(0);
	}

	public static int EncInit(HSSCNKY sp,int algor,byte[]K,int Koffset,int Klen,byte IV[],int IVoffset,int IVlen,int mode) {
	 int ab,Bulk,ET,KL,IL,EB,ER,EEn;  // params
	 if(sp==null) return(-1);
	 if(algor<0 || algor>=6) return(-8755);
         
         ab=algor*6;
	
	 Bulk=EncParamTab[ab++];
	 ET=EncParamTab[ab++];
	 KL=EncParamTab[ab++];
  	 IL=EncParamTab[ab++];
	 EB=EncParamTab[ab++];
	 ER=EncParamTab[ab++];
 
         // Algorithms with a non-zero key or IV length need an exact length match; for example
         // 3des-cbc needs a 24-byte key and an 8-byte IV, and none needs neither.
         if(KL!=0) {
		if(K==null) return(-8756);
		if(Klen!=KL) return(-8757);
		}
        if(IL!=0) {
                if(IV==null) return(-8758);
                if(IVlen!=IL) return(-8759);
                }

	 // Only algorithms with a bulk type accept mode 0 or 1, which is stored in sp.EM; algorithm
	 // none stores -1.
	 if(Bulk!=0) {
		if(!( mode==0 || mode==1)) return(-3);
		EEn=mode;
		} else EEn=-1;

	 sp.EA=algor;
	 sp.ET=ET;
	 sp.EBA=Bulk;
	 sp.EKL=KL;
	 sp.EIL=IL;
	 sp.EB=EB;
	 sp.ER=ER;
	 sp.EM=EEn;

			/* initialize the bulk state */
	 switch(Bulk) {
		case 0: break;
		case 1:
			byte RC4State[] = new byte[258];
			if(RC4State==null) return(-2);
			r4.R4A(RC4State,K,Koffset,Klen);
			sp.RC=RC4State; 
			break;
		 // The 24-byte key is taken as three 8-byte slices at Koffset, Koffset+8 and Koffset+16,
		 // one for each 32-int array.
		 case 2:
                        int D1[]=new int[32];
                        int D2[]=new int[32];
                        int D3[]=new int[32];
                        if(D1==null || D2==null || D3==null)  return(-2);
                        hd.HDB(K,Koffset,D1,0);
                        hd.HDB(K,Koffset+8,D2,0);
                        hd.HDB(K,Koffset+16,D3,0);
                        sp.D1=D1;
                        sp.D2=D2;
                        sp.D3=D3;
                        System.arraycopy(IV,IVoffset,sp.IB,0,IVlen); // copy the initial vector 
                     break;

		case 3:
			// aes.AE0 must return 0 before keying. The byte key length is turned into words, so
			// 16, 24 and 32 bytes become 4, 6 and 8, and mode 0 uses AEA while mode 1 uses AEB.
			if(aes.AE0()!=0) return(-2);
			int AK[]=new int[60];
			if(AK==null) return(-2);
			// note K length is in bytes yet aes functions use length in words (/4)
			if(EEn==0) aes.AEA(K,Koffset,Klen/4,AK);
							else aes.AEB(K,Koffset,Klen/4,AK);
			sp.AK=AK;
			// The IV is copied into sp.IB, which CleanupEnc clears for 16 bytes, the longest IV
			// length in the table.
			System.arraycopy(IV,IVoffset,sp.IB,0,IVlen); // copy the initial vector 
			break;
	
		default: return(-3);
		 }

	 return(0);
	}

        public static int SSHCrypt(HSSCNKY sp,byte src[],int soff,byte dst[],int doff,int Len)  { // bulk encryption, src and dest can be the same
         int ebs;
         if(sp==null || src==null || dst==null ) return(-1);
	 // A zero length is a no-op returning 0, and a negative length returns -8765.
	 if(Len>0) {
		 // When sp.EEn is 0, the value CleanupEnc sets, the data is only copied, and not at all
		 // when src and dst are the same array.
		 if( sp.EEn==0) { if(src!=dst) System.arraycopy(src,soff,dst,doff,Len); return(0); }
         	 ebs=sp.EB;
         	 switch(sp.EBA) {
                	case 1: if(sp.RC==null) return(-8767);
                                	r4.R4B(src,soff,Len,dst,doff,sp.RC);
                                	break;
                	case 2:
					// Block types need Len to be a multiple of sp.EB; 3DES then works on Len/8
					// blocks and AES on Len/16, so 48 bytes are 6 or 3 blocks, with sp.IB and
					// sp.EM passed along.
					if( ( Len%ebs)!=0) return(-8768);
				       if(sp.D1!=null && sp.D2!=null && sp.D3!=null) {
					hd.HDD(src,soff,dst,doff,sp.D1,sp.D2,sp.D3,Len/8,sp.IB,sp.EM);					 } else return(-8769);
                                        break;
			case 3:
					if( ( Len%ebs)!=0) return(-8770);
					if(sp.AK!=null) {
					aes.AEC(src,soff,dst,doff,sp.AK,Len/16,sp.IB,0,sp.ER,sp.EM);
					} else return(-8771);
			break;

                        default: return(-8766);
                 } 
   } else
         if( Len!=0 ) return(-8765);
       return(0);
        }

	/**
	 * Works like CheckHMacAlgorList over the six cipher names, but passes 0 instead of 1 as the
	 * seventh argument to mapListItems.
	 */
	public static int CheckEncAlgorList(byte Ls[],int off,int len) {
	return( hstrhlp.mapListItems(Ls,off,len, 
		pEncNamesArr,EncNamesToAlgorTab,1,6,0,null,null) );
	}

	/**
	 * Direction 0 ends and drops the deflate stream on the connection, and any other direction
	 * ends and drops the inflate stream; both reset the matching peer record's CA to -1 and CE to
	 * 0.
	 */
	public static void CleanupComprZlib(HSSHCON con,int dir) {
	 if(con==null) return;
	 if(dir==0) {
	   if( (con.TCS)!=null ) {
        	hdeflate.deflateEnd(con.TCS);
                con.TCS=null;
           }      
	   if( (con.pATP)!=null ) {
                con.pATP.CA=-1;
		con.pATP.CE=0;
		}
         } else {
	   if( (con.RCS)!=null ) {
                hinflate.inflateEnd(con.RCS);
                con.RCS=null;
           }
           if( (con.pARP)!=null ) {
                con.pARP.CA=-1;
                con.pARP.CE=0;
                }
          }
	}

	/**
	 * Direction 0 sets up deflate at level 1 to 9; level 0 reads the level from con.pCfS.CN[3],
	 * and a null pCfS returns -1. An existing stream is ended and re-initialised in place, so
	 * repeated calls reuse the same ZSTREAM.
	 */
	public static int ComprZlibInit(HSSHCON con,int dir,int level) {
	 ZSTREAM InZ;
	 int rc;

	 if(con==null) return(-1);
    /* we do not actually check if the transmit or receive hookup exist, they will be
       allocated if missing */
       if(dir==0) {
	  if(level==0) { HSSHCCFC pCfS;	// take the level from the configuration
			 if( (pCfS=con.pCfS)==null) return(-1);
			 level=pCfS.CN[3]; }
	  if(level<1 || level>9) return(-8775);
	        if( ( InZ=con.TCS)!=null ) {
                		hdeflate.deflateEnd(InZ);
                 	} else {
		   	InZ=new ZSTREAM();
			if(InZ==null) return(-2);
			con.TCS=InZ;		
		}
           rc=hdeflate.deflateInit(InZ,level);
           if(rc!=0) return(-8776);
         } else {
	         if( ( InZ=con.RCS)!=null ) {
                		hinflate.inflateEnd(InZ);
                 	} else {
		   	InZ=new ZSTREAM();
			if(InZ==null) return(-2);
			con.RCS=InZ;
		}
           rc=hinflate.inflateInit(InZ);
           if(rc!=0) return(-8777);
	}		
 	return(0);
	}

	/**
	 * Compresses everything between PIn.S and PIn.E into POut in 4096-byte chunks. For example,
	 * 5000 bytes of output fill the first chunk completely (avail_out 0) and loop again, then 904
	 * bytes leave room and the call returns 0; an empty input returns 0 at once.
	 */
	public static int ZlibCompress(HSSHCON con,HFIFO PIn,HFIFO POut) {
	  int Flush,len,rc; ZSTREAM InZ;	
	  byte OutBuf[]=new byte[4096]; 
          if( con==null || ( InZ=con.TCS)==null ) return(-1);
	 Flush=1;
	 len=PIn.E-PIn.S;
	 if(len<=0) return(0);
	 InZ.pInBuf=PIn.p;
	 InZ.next_in=PIn.S;
	 InZ.avail_in=len;
         while( true ) {
                InZ.pOutBuf=OutBuf;
                InZ.next_out=0;
                InZ.avail_out=4096 ;
            rc=hdeflate.deflate(InZ,Flush);
	    switch(rc) {
		case 0:
            		if(hsshbuf.FifoAppendData(POut,OutBuf,0,4096-InZ.avail_out)!=0) return(-8780);
	    		if(InZ.avail_out==0) continue; else return(0); 
		default: return(-8781);
		} // switch

       	} // while true
	
	}

	/**
	 * Feeds all bytes between PIn.S and PIn.E to inflate and appends each output chunk to POut;
	 * return code -5 ends the loop with success, and any code other than 0 or -5 returns -8783.
	 */
	public static int ZlibUncompress(HSSHCON con,HFIFO PIn,HFIFO POut) {
         int Flush,rc; ZSTREAM InZ;
	 byte OutBuf[]= new byte[4096];
        if( con==null ||    ( InZ=con.RCS)==null ) return(-1);
	Flush=1;
	InZ.pInBuf=PIn.p;
	InZ.next_in=PIn.S;
	InZ.avail_in=PIn.E - PIn.S;
	while(true) {
	  InZ.pOutBuf=OutBuf;
	  InZ.next_out=0;
	  InZ.avail_out=4096 ;
	  
	  rc=hinflate.inflate(InZ,Flush);

	  switch(rc) {
		case -5: return(0);	// no progress possible, return softly and get the next input
		case 0:	
			if(hsshbuf.FifoAppendData(POut,OutBuf,0,4096-InZ.avail_out)!=0) {
				return(-8782);
				}
			continue;
		default: return(-8783);
                }
	
         }	// while true

	}

	public static int GetComprAlgorByName(byte[] Name,int off,int len) {
	 int i;
	 if(Name==null) return(-1);
	 i=0;
	 while(i<2) {
		if(hstrhlp.compareBytesToString(Name,off,len,pComprNamesArr[i],0)==0) return(ComprNamesToAlgorTab[i]);
		i++;
		}
	 return(-1);
	}

        /* return the number of set bits, or negative in case of error */
	private static int GetLnumSetBitcnt(BigNumBuffer l) {
        // Tests all 32 bits of each used word one by one, so a single word 5 gives 2; zero used
        // words give 0, and a null word array gives -1.
        int u,pWords[],SB,used,b,Mask,bit;
         if(l==null) return(-1);
         if( ( used=l.used)==0) return(0);
         if( (pWords=l.words)==null) return(-1);
	
	u=0;
	SB=0;
	while(u<used) {
	 b=pWords[u++];
	 Mask=1;
	 bit=32;
	 while(bit>0)  {
		if( (b&Mask)!=0) SB++;
		Mask<<=1;
		bit--;
		}
	}

     		return(SB);
	}


        /* check that this peer did not try to hub us up 
        1 - no - the key is less than 2
        2 - no - the key is larger than modulus - 1
        0 - ok 
         o/w error 
        */

	public static int CheckDhPublicValue(DhContext dp,BigNumBuffer Y) {
        // Single-word values 0 and 1 are rejected by checking that only the low byte is set and
        // that it is below 2; lnum32.compare giving anything but -1 means Y is not below dp.a.
        int sb;
	if(dp==null || dp.a==null || Y==null) return(-1);
	if(  ( Y.used==0 || (Y.used==1 && (Y.words[0]& ~0xff)==0 &&  ( Y.words[0]&255)<2 ))  ) return(1);	// too small key		
        if( ( lnum32.compare(Y,dp.a)!=-1) ) return(2);    // check if it is larger than modulus
	sb=GetLnumSetBitcnt(Y);
	if(sb<0) return(sb);		// error
	if(sb<1) return(2);
	return(0);
	}

     /* 0 means success, negative result is error */

     public static int GenSSH_DhKey(DhContext dp,int SharedKeyLen) {
         // The modulus in dp.a must have more bits than twice SharedKeyLen, and dp.h is set to
         // that doubled value; for SharedKeyLen 64 this gives 128, so a modulus of 128 bits or
         // fewer returns -8785. Up to 10 tries are made: a try fails when CheckDhPublicValue
         // rejects dp.e or when dp.g has at most one set bit, and after ten failed tries -8787 is
         // returned.
         int i,rc;
	if(dp==null || dp.a==null || dp.c==null) return(-1);
	  if( DhUtil.modulusBits(dp) <= (SharedKeyLen*2) ) return(-8785);
        
	  dp.h=SharedKeyLen*2; // define h for the key generation

	  i=0;
	  while(i<10) {
		if(DhUtil.generateKey(dp,null,null)!=0) return(-8786);
		rc=CheckDhPublicValue(dp,dp.e);
		if( rc!=0 )  {
				if(rc<0) return(-8786);
				++i; continue; // try again
				}
		// check if the private exponent has more than 1 bit set
		rc=GetLnumSetBitcnt(dp.g);
		if( rc<0 ) return(-8786);
		if( rc>1 ) return(0);
		++i; // try again
	  }
		return(-8787);
	 }		


	public static DhContext NewSSH_DhStruc(BigNumBuffer P,BigNumBuffer G) {
     DhContext dp;
     int rc;
           rc=0;
     int pb,gb;
         if(P==null || G==null) return(null);
	 if( ((pb=P.used)<=0) || ( (gb=G.used)<=0)) return(null);
	 if(P.words==null || G.words==null) return(null);
	// Sizes the context from the word counts of P and G, copies P into dp.a and G into dp.c, and
	// frees the context and returns null if either copy fails.
	dp=DhUtil.newContext(pb,0,gb,pb,pb);
	if(dp==null) return(null);
	rc|=lnum32.copy(dp.a,P);	// set up modulus
	if( rc==0 ) rc|=lnum32.copy(dp.c,G);
	  if( rc!=0 ) { DhUtil.freeContext(dp); dp=null; }
	return(dp);
	}

	public static DhContext NewSSH_DhGrp1Struc()  {
	 DhContext dp=null;
	 int rc;

         rc=0;
         // create the number from the generator and modulus
        byte p[] = new byte[128];
	  int a=0;
	  while(a<128) {
		p[a]=(byte)SSHDh_Group1ModStr.charAt(a);
		a++;
		}
        // Builds the context for a fixed 32-word modulus and a 1-word generator from the static
        // byte data, freeing it on any conversion failure.
        dp=DhUtil.newContext(32,0,
	 		1, 32,32);
        if(dp==null)  return(null);
        rc|=lnum32.fromBytes(dp.a,p,0,128);        // set up modulus
        if( rc==0 ) rc|=lnum32.fromBytes(dp.c,SSHDh_Group1Gen,0,1);  // set up the generator
          if( rc!=0 ) { DhUtil.freeContext(dp); dp=null; }
        return(dp);
	}

	/**
	 * Picks a group size from the key strength, so 127 bits give 1024, 128 give 2048, and 192 or
	 * more give 4096.
	 */
	public static int GetRequiredDhSize(int KeyBits) {
	 if(KeyBits<64) return(512);
	 if(KeyBits<128) return(1024); 
	 if(KeyBits<192) return(2048);
	 return(4096);
	}	

	/**
	 * Clears cipher state first and then MAC state; sp must still be discarded or re-initialised
	 * by the caller afterwards.
	 */
	public static void FreeSSHParamStruc(HSSCNKY sp) {
	 if(sp==null) return;
	 CleanupEnc(sp);
	 CleanupHMac(sp);
	}

	public static HSSCNKY AllocSSHParamStruc() {
		return(new HSSCNKY());
	}
}
