package hob.ssh;

import hob.hclib.ADDRINF;
import hob.hclib.HSOC;
import hob.hclib.SADDRIN;
import hob.hclib.hcsock;
import hob.hclib.hstrhlp;
import hob.hclib.hstring;
import hob.ssl.rn2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;

/**
 * Runs the supervisor loop for one connection and holds the static channel code. Channels sit in
 * the slot table pCA: Ac slots are allocated and Us are in use. The slot index LI is our channel
 * number in SSH messages. pCS guards lookups and scans, and pCO guards changes to the table. Where
 * both are held, pCS is taken first.
 */
public class hchannel extends Object implements Runnable {

/*
 * dispatch control per message id: the low nibble selects the handler, bits 0x10/0x20/0x40 allow
 * dispatch modes 1/2/3, 0x80 together with 0x20 needs a pending auth request (ARe)
 */

 private static byte[] DispCtlTab = new byte[] {
	  0,  0,  0,  0,  0,  0,  0,  0, //   0
	  0,  0,  0,  0,  0,  0,  0,  0, //   8
	  0,  0,  0,  0, 81, 82,  0,  0, //  16
	  0,  0,  0,  0,  0,  0,  0,-45, //  24
	  0,-44,  0,  0,  0,  0,  0,  0, //  32
	  0,  0,  0,  0,  0,  0,  0,  0, //  40
	  0,  0,  0, 33, 34, 35,  0,  0, //  48
	  0,  0,  0,  0,-92,  0,  0,  0, //  56
	  0,  0,  0,  0,  0,  0,  0,  0, //  64
	  0,  0,  0,  0,  0,  0,  0,  0, //  72
	 66,  0,  0,  0,  0,  0,  0,  0, //  80
	  0,  0, 67, 68, 69, 70, 71, 72, //  88
	 73, 74, 75, 76,  0,  0,  0,  0, //  96
	  0,  0,  0,  0,  0,  0,  0,  0, // 104
	  0,  0,  0,  0,  0,  0,  0,  0, // 112
	  0,  0,  0,  0,  0,  0,  0,  0  // 120
 };

 private HSSHCON pConnStrucPtr=null;
 private static String HSSH_RetStr="HSSH-RETCODE:";

 public hchannel(HSSHCON pConnStrucPtr) {
	 if(pConnStrucPtr==null)
	  throw new NullPointerException();
	 this.pConnStrucPtr=pConnStrucPtr;
 }

/**********************************************************************************************************/

 public static HCHAN SSHChannelLookup(HSSHCON pConnStrucPtr,int LI) {
	 // Does not pin the channel; SSHChannelLookupLock does. Returns null for a bad index, an empty
	 // slot or a channel flagged as deleted.
	 HCHAN			pCh=null;
	 HCHAN			pCL[];

	 if(pConnStrucPtr==null)
	  return(null);

	 // prevent modification (to avoid locking just anywhere)
	 synchronized(pConnStrucPtr.pCS) {

		 if((pCL=pConnStrucPtr.pCA)==null||
		 	LI<0||LI>=pConnStrucPtr.Us)
		  return(null);

		 pCh=pCL[LI];
		 if(pCh!=null&&pCh.ISF!=0)		// flagged as deleted
		  pCh=null;
	  }
	 return(pCh);
 }

/**********************************************************************************************************/
// increment locked usage counter

 public static HCHAN SSHChannelLookupLock(HSSHCON pConnStrucPtr,int LI) {
	 // Each non-null result raises IUF and must be paired with one SSHChannelUnlock.
	 // SSH_ChannelDead does not report a channel removable while IUF is not 0.
	 HCHAN			pCh=null;
	 HCHAN			pCL[];

	 if(pConnStrucPtr==null)
	  return(null);

	 synchronized(pConnStrucPtr.pCS) {

		 if((pCL=pConnStrucPtr.pCA)==null||
		    LI<0||LI>=pConnStrucPtr.Us)
		  return(null);

		 pCh=pCL[LI];
		 if(pCh==null)
		  return(pCh);

		 if(pCh.ISF!=0)			// already deleted?
		  pCh=null;
		 else
		  pCh.IUF++;
	 }

	 return(pCh);
 }

/**********************************************************************************************************/

 public static void SSHChannelUnlock(HSSHCON pConnStrucPtr,HCHAN pChan) {
	 if(pConnStrucPtr==null||pChan==null)
	  return;

	 synchronized(pConnStrucPtr.pCS) {
	  // Decremented under the same pCS lock as the increment, so concurrent updates are not lost.
	  pChan.IUF--;
	 }
 }

/**********************************************************************************************************/
// only called from SSHUnlinkFreeChannelStruc() and SSHChannelNew()

 public static void SSHFreeChannelStruc(HCHAN pChan) {
	 // Frees what the channel holds but leaves the slot table alone. Errors from closing streams
	 // are ignored, so every resource is still released.
	 if(pChan==null)
	  return;

	 pChan.pCT=null;
	 pChan.RN=null;
	 pChan.pHN=null;
	 pChan.pXA=null;
	 pChan.pXS=null;
	 pChan.pXF=null;

	 hsshbuf.FreeFifo(pChan.pIF);
	 hsshbuf.FreeFifo(pChan.pOF);
	 hsshbuf.FreeFifo(pChan.pEF);
	 pChan.pIF=null;
	 pChan.pOF=null;
	 pChan.pEF=null;

	 pChan.pAA=null;

	 if(pChan.FS!=null)  {
		hcsock.closeSocket(pChan.FS);
		pChan.FS=null;
	 }

	 if(pChan.AS!=null) {
		hcsock.closeSocket(pChan.AS);
		pChan.AS=null;
	 }

	 if(pChan.LS!=null)  {
		hcsock.CloseServerSocket(pChan.LS);
		pChan.LS=null;
	 }

	 if(pChan.rs!=null) {
		try {
		 pChan.rs.close();
		}
		catch(IOException  e) {
		}
		pChan.rs=null;
	 }
	 if(pChan.ws!=null) {
		 try {
		 	pChan.ws.close();
		 }
		 catch(IOException  e) {
		 }
		 pChan.ws=null;
	 }
	 if(pChan.es!=null) {
		 try {
		 	pChan.es.close();
		 }
		 catch(IOException  e) {
		 }
		 pChan.es=null;
	 }
	 if(pChan.SS!=null) {
		 try {
		 	pChan.SS.close();
		 }
		 catch(IOException  e) {
		 }
		 pChan.SS=null;
	 }

	 pChan.CRW=null;
	 pChan.CWW=null;
	 pChan.CEW=null;
	 pChan.CSW=null;
	 pChan.CXW=null;
 }

/**********************************************************************************************************/

 public static void SSHUnlinkFreeChannelStruc(HCHAN pChan) {

	 // Threads are cancelled first and streams force closed next, so nothing still uses the
	 // channel when its slot is cleared and its resources are freed.
	 if(pChan==null)
	  return;

 	 // signal threads to exit...

	 SSH_CancelChannelThreads(pChan);

	 // close streams (threads should have given any reads/writes up)

	 SSHForceCloseStream(pChan,0);
	 SSHForceCloseStream(pChan,1);
	 SSHForceCloseStream(pChan,2);

	 HSSHCON pConnStrucPtr;
	 // No slot table: all channels were already unlinked (SSH_CloseAllChannels).
	 if((pConnStrucPtr=pChan.pCS)!=null&&pConnStrucPtr.pCA!=null) {

		synchronized(pConnStrucPtr.pCO) {

			int LI =pChan.LI;				// get index in slot table
			HCHAN pCL[] =pConnStrucPtr.pCA;		// get the slot table
			int Us =pConnStrucPtr.Us;			// get number of slots used
			// When no slot above LI is used, Us shrinks to one past the highest used slot. For
			// example, with Us 6 and only slots 1 and 3 used, removing 3 gives Us 2.
			pCL[LI]=null;								// remove this channel
			// Removing the top slot lowers Us by one only. Empty slots below it stay counted, and
			// scans skip them as null.
			if(LI==(Us-1))
			pConnStrucPtr.Us--;			// if last, decrement slots in use
			else {
				int i;
				for(i=LI+1;i<Us;i++) if(pCL[i]!=null) break;	// check if any higher slots used
				if(i==Us) {									// if not
			  pConnStrucPtr.Us=LI;		// decrement slots in use
					if(LI>0) {
						for(i=LI-1;i>=0;i--) if(pCL[i]!=null) break;	// check if lower slots used
						pConnStrucPtr.Us=i+1;		// adjust size of used slot table
					}
				}
			}
	 }}
	 SSHFreeChannelStruc(pChan);
}

/**********************************************************************************************************/

 public static int SSHChannelNew(HSSHCON pConnStrucPtr,byte[] pCT, // type name
				  int CS,int LW,int LP,
				  int EU,byte[] RN, // remote name (only for direct)
				  HSOC FS,ServerSocket LS,
				  HCHAN[] ppChan)
 {
	 // Returns 0 with the new channel in ppChan[0], -1 for null arguments, and -2 when a copy or
	 // fifo cannot be allocated. A channel that fails is freed and not inserted. LI and RI stay -1
	 // until insertion and open confirmation.
	 HCHAN				pCh=null;
	 int				Ex=-2;

	 if(pConnStrucPtr==null||ppChan==null)
	  return(-1);

	 if((pCh=new HCHAN())==null)
	  return(Ex);

	 pCh.pCS=pConnStrucPtr;
	 pCh.CEF =32;
	 // set ip version: inherit that of connection
	 pCh.IP=pConnStrucPtr.I46;
	 pCh.CS =CS;
	 pCh.LI=-1;
	 pCh.RI=-1;
	 pCh.IS =0;
	 pCh.OS =0;
	 pCh.LW=LW;
	 // LM keeps the initial window; SSH_ChannelPostOpen compares LW against LM/2.
	 pCh.LM=LW;
	 pCh.LP=LP;
	 pCh.LS=null;
	 pCh.FS=null;
	 pCh.AS=null;

	 // store channel type optional remote name

	 if((pCh.pCT=hstring.duplicateBytes(pCT,0))==null||
	     (RN!=null&&(pCh.RN=hstring.duplicateBytes(RN,0))==null)||
	    (pCh.pIF=hsshbuf.AllocFifoSized(LP))==null||
	    (pCh.pOF=hsshbuf.AllocFifoSized(LP))==null||
	    (EU!=0&&(pCh.pEF=hsshbuf.AllocFifoSized(LP))==null))
	   Ex=-2;
	 else {
	  pCh.EU=EU;

	  pCh.pSO=new Object();

	  Ex=0;
	 }

	 if(Ex!=0)
	  SSHFreeChannelStruc(pCh);
	 else
	 {
	  int				LI=-1;
	  HCHAN				pCL[],pCK[];
	  int				Us,Ac,i;

	  synchronized(pConnStrucPtr.pCO) {

	  // The first channel creates a table of 10 slots.
	  if(pConnStrucPtr.Ac==0)
	   if((pCK=new HCHAN[10])==null) {
	  		SSHFreeChannelStruc(pCh);
			 	Ex=-2;
		 	}
	    else {
	     pConnStrucPtr.pCA=pCK;
	     pConnStrucPtr.Ac=10;				// 10 channels at startup
		 }
	  if(Ex==0) {
	  Ac=pConnStrucPtr.Ac;					// get channel pointer array size

	  Us=pConnStrucPtr.Us;					// if none previously used, add new
	  LI=Us;
	  pCL=pConnStrucPtr.pCA;
	  // The lowest empty slot below Us is reused. Otherwise the next slot is taken, and a full
	  // table grows by 10. For example, with Ac 10 and all 10 slots used, Ac becomes 20, the old
	  // entries are copied, LI becomes 10 and Us 11.
	  if(Us==0)
	   Us++;
	  else {
	   for(i=0;i<Us;i++)				// else try to find empty slot
		if(pCL[i]==null) {
		 LI=i;
		 break;
		}

	   if(i==Us) {							// if no empty slot
	    if(i<Ac) {							// if room in slot array, use it
		 LI=i;
		 Us++;
	    }
	    else {								// if no room, allocate larger slot array
		 Ac+=10;
		 if((pCK=new HCHAN[Ac])==null) {
	  		SSHFreeChannelStruc(pCh);
			Ex=-2;
		 }
		 else {
		  for(i=0;i<(Ac-10);i++)
		   pCK[i]=pCL[i];
		  pCL=pCK;

		  pConnStrucPtr.pCA=pCK;
		  pConnStrucPtr.Ac=Ac;
		  LI=Us;
		  Us++;
		 }
	    }
	   }
	  }
	 if(Ex==0) {
	  pConnStrucPtr.Us=Us;
	  pCh.LI=LI;
	  pCL[LI]=pCh;
	 }}}}

	 if(Ex==0) {
		ppChan[0]=pCh;
		// FS and LS are attached only on success, because SSHFreeChannelStruc closes them. On
		// failure the caller still owns the sockets.
		if(FS!=null)
	  pCh.FS=FS;
		if(LS!=null)
	  pCh.LS=LS;
	}

	return(Ex);
}

/**********************************************************************************************************/

 public static int SSH_CloseAllChannels(HSSHCON pConnStrucPtr) {
	 // Each channel is flagged as deleted before it is unlinked, so lookups already skip it. Locks
	 // are taken in the order pCCL, pCS, then pCO inside the unlink. Us is reread each round
	 // because unlinking shrinks it.
	 HCHAN				pCB=null;
	 HCHAN				pCL[];
	 int					i=0;

	 if(pConnStrucPtr==null)
	  return(-1);

	 // prevent modifications to channel array by others
	synchronized(pConnStrucPtr.pCCL) {

	 synchronized(pConnStrucPtr.pCS) {

	 if((pCL=pConnStrucPtr.pCA)!=null) {

	  while(i<pConnStrucPtr.Us) {
	   if((pCB=pCL[i++])==null)
	  	 continue;
	   pCB.ISF=1;				// set to-be-deleted-but-in-use flag (threads exit)
	   SSHUnlinkFreeChannelStruc(pCB);
	  }
	  pConnStrucPtr.pCA=null;
	  pConnStrucPtr.Ac=0;					// a later channel starts a new table
	  pConnStrucPtr.Us=0;
 	}
 }}
 return(0);
}

/**********************************************************************************************************
 * close a channel: mark it as to-be-deleted, then unlink and free it
 */

public static int  SSH_CloseChannel(HSSHCON pConnStrucPtr,int LI) {
	// Also returns 0 when there is no channel at LI. The flag is set under pCS, so lookups stop
	// returning the channel before the unlink. The unlink runs under pCCL to stay serialized with
	// SSH_CloseAllChannels.
	HCHAN				pCB=null;
	HCHAN				pCL[];

	if(pConnStrucPtr==null)
	 return(-1);

	// prevent modifications to channel array by others
	synchronized(pConnStrucPtr.pCCL) {

	synchronized(pConnStrucPtr.pCS) {

	 if((pCL=pConnStrucPtr.pCA)==null||
	 	LI<0||LI>=pConnStrucPtr.Us||(pCB=pCL[LI])==null)
	  return(0);

	 pCB.ISF=1;						// set to-be-deleted-but-in-use flag
 }

	SSHUnlinkFreeChannelStruc(pCB);

}
return(0);
}

/**********************************************************************************************************/
// send SSH_MSG_CHANNEL_OPEN for an allocated channel

public static int SSHChannelSendOpen(HSSHCON pConnStrucPtr,int LI) {
	// Returns -8480 when no open channel is at LI. Packets are always built under pPTS, so fields
	// from other threads do not interleave.
	HCHAN				pCh;
	int					Ex;

	if(pConnStrucPtr==null)
	 return(-1);

	if((pCh=SSHChannelLookup(pConnStrucPtr,LI))==null)
	 return(-8480);

	synchronized(pConnStrucPtr.pPTS) {
	 if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,90))!=0||
	    (Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,pCh.pCT,0))!=0||
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LI))!=0||
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LM))!=0||
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LP))!=0)
	  {}
	 else
	  Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	}
	return(Ex);
}

/**********************************************************************************************************/
// start a SSH_MSG_CHANNEL_REQUEST packet, caller adds the request data and sends it

public static int SSHChannelRequestStart(HSSHCON pConnStrucPtr,int LI,byte[] RT,int WR) {
	// Does not take pPTS; the caller must hold it from this call until the send. Uses RI, so it is
	// valid only after the open confirmation. WR goes out as a one byte boolean.
	HCHAN				pCh;
	int					Ex;

	if(pConnStrucPtr==null||RT==null)
	 return(-1);

	if((pCh=SSHChannelLookup(pConnStrucPtr,LI))==null)
	 return(-8480);

	if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,98))!=0)
	 return(Ex);
	if((Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.RI))!=0)
	 return(Ex);
	if((Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,RT,0))!=0)
	 return(Ex);

	if(WR!=0)							// want reply
	 WR=1;
	return(hsshpkt.SSH_PktPutByte(pConnStrucPtr,WR));
}

/**********************************************************************************************************/
// send SSH_MSG_CHANNEL_EOF

private static int SSH_ChanSendEof2(HCHAN pChan) {
	// Callers set CF bit 4 after a successful send, so EOF goes out once.
	HSSHCON				pConnStrucPtr;
	int					Ex;

	if(pChan==null)
	 return(-1);

	if((pConnStrucPtr=pChan.pCS)==null)
	 return(-1);

	synchronized(pConnStrucPtr.pPTS) {
	 if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,96))!=0||
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.RI))!=0)
	  {}
	 else
	  Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	}
	return(Ex);
}

/**********************************************************************************************************/
// returns 1 if the channel can be removed, 0 if not yet, negative on error;
// sends SSH_MSG_CHANNEL_CLOSE once both directions are closed if SendClose is set

private static int SSH_ChannelDead(HCHAN pChan,int SendClose) {
	// IS and OS must both be 3 and the stderr data drained. CF bit 1 is set once our
	// SSH_MSG_CHANNEL_CLOSE is sent, and bit 2 when the peer's close arrives. A channel in state
	// 14 is removable as soon as IUF is 0.
	HSSHCON				pConnStrucPtr;
	int					IUF,Ex;

	if(pChan==null||(pConnStrucPtr=pChan.pCS)==null)
	 return(-1);

	IUF=pChan.IUF;						// still locked by a user?

	if(pChan.CS==14)
	 return((IUF!=0)?0:1);

	if(pChan.IS!=3||pChan.OS!=3)
	 return(0);

	if(pChan.EU!=0) {					// pending stderr data?
	 if((Ex=hsshbuf.FifoGetDataCnt(pChan.pEF))<0)
	  return(Ex);
	 if(Ex>0)
	  return(0);
	}

	// With SendClose set, our close is sent first, and the channel becomes removable once the
	// peer's close has also arrived.
	if((pChan.CF&1)==0) {
	 if(SendClose!=0) {
	  synchronized(pConnStrucPtr.pPTS) {
	   if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,97))!=0||
	      (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.RI))!=0)
	    {}
	   else
	    Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	  }
	  if(Ex!=0)
	   return(Ex);
	  synchronized(pChan.pSO) {
	   pChan.CF|=1;
	  }
	 }
	 else if((pChan.CF&2)!=0)
	  return((IUF!=0)?0:1);
	}

	if((pChan.CF&1)!=0&&(pChan.CF&2)!=0)
	 return((IUF!=0)?0:1);

	return(0);
}

/**********************************************************************************************************/

private static void  SSH_ShutdownSockWrite(HCHAN pChan) {
	// Pending data for the socket is dropped, since it can no longer be written after the
	// shutdown.

	// reset client-to-server buffer
	hsshbuf.ResetFifo(pChan.pOF);
	hcsock.shutdownSocket(pChan.FS,1);			// error ignored
}

/**********************************************************************************************************/

private static void  SSH_ShutdownSockRead(HCHAN pChan) {
	hcsock.shutdownSocket(pChan.FS,0);		// error ignored
}

/**********************************************************************************************************/

private static HCHAN SSH_FindX11AuthDataChannel(HSSHCON pConnStrucPtr,byte[] XA,int XAOfs, int XL,byte[] XF,int XFOfs, int XD) {
	// Looks only at open channels (state 4). A channel without pXA matches any protocol name, but
	// the fake cookie must match in length and in bytes.
	HCHAN				pCL[];
	HCHAN				pCh=null;
	int					i,n,OK=0;

	if(pConnStrucPtr==null)
	 return(null);

	// prevent modifications to channel array by others

	synchronized(pConnStrucPtr.pCS) {

	pCL=pConnStrucPtr.pCA;
	n=pConnStrucPtr.Us;
	for(i=0;i<n;i++) {
		if((pCh=pCL[i])==null)
		 continue;
		if(pCh.CS!=4)
		 continue;
		if(pCh.pXA==null||
		   hstring.compareBounded(pCh.pXA,0,XA,XAOfs,XL)==0) {
		 if(pCh.pXF==null)
		  continue;
		 if(pCh.XF==XD && hstring.compareBytes(pCh.pXF,0, XF,XFOfs, XD)==0) {
		  OK=1;
		  break;
		 }
		}
	}
  }
	 if(OK==0)
	  return(null);

	 return(pCh);
}

/**********************************************************************************************************/

private static int  SSH_X11OpenHelper(HCHAN pChan) {
	// Returns 0 while the X11 setup from the peer is incomplete, 1 once the fake cookie has been
	// replaced, and a negative value on error. Ofs is the start of the data in c.
	int 							Ofs,L;
	int				order,XL,XD;
	byte []					c;
	byte[][]				base=new byte[1][];
	int[]			len=new int[1];
	HCHAN				pCh=null;

	 //---------------------------------------------------------------------------------
	 // check if all client init data present
	 //---------------------------------------------------------------------------------

	 if((Ofs=hsshbuf.FifoGetBufAndLen(pChan.pOF,base,len))<0)
	  return(Ofs);
	 c=base[0];
	 L=len[0];
	 if(L<12)
	  return(0);												// need more data

	 // The first byte gives the byte order of the lengths: 0x42 means big endian, 0x6c little
	 // endian.
	 order=c[Ofs]&0xff;
	 if(order==0x42) {
	  XL=(c[Ofs+6]&0xff)<<8  | (c[Ofs+7]&0xff);
	  XD=(c[Ofs+8]&0xff)<<8  | (c[Ofs+9]&0xff);
     }
	 else if(order==0x6c) {
	  XL= (c[Ofs+6]&0xff) | ((c[Ofs+7]&0xff)<<8);
	  XD= (c[Ofs+8]&0xff) | ((c[Ofs+9]&0xff)<<8);
	 }
	 else
	  return(-8485);

	 // The setup is a 12 byte header plus the name and the cookie, each padded to a multiple of 4.
	 // For example XL 18 and XD 16 need 12+20+16 = 48 bytes.
	 if(L<12  + ((XL+3)&~3)  + ((XD+3)&~3))
	  return(0);												// need more data

	 //---------------------------------------------------------------------------------
	 // client init ok, so process it
	 //---------------------------------------------------------------------------------

	 if((pCh =SSH_FindX11AuthDataChannel(pChan.pCS,c,Ofs+12,XL,c,Ofs+12+((XL+3)&~3),XD))==null)
	  return(-8487);

	 // pXS and pXF both hold XF bytes, and XD equals XF here, so the real cookie fits exactly and
	 // the setup length is unchanged.
	 System.arraycopy(pCh.pXS,0,c,Ofs+12+((XL+3)&~3),XD);	// replace fake cookie with the real one

	 return(1);
}

/**********************************************************************************************************/

private static int  SSHChannelPreX11Open(HCHAN pChan) {
	// On error both directions are closed at once, and state 14 lets cleanup remove the channel.
	// On success the writer is woken to pass the held setup, now with the real cookie, to the
	// display.
	int  op;

	 if((op=SSH_X11OpenHelper(pChan))<0) {

	  switch(pChan.IS) {
	  case 0:
	   SSH_ShutdownSockRead(pChan);				// ignore errors ! ! !
	   pChan.IS=1;
	   break;
	  default:
	   break;
	  }

	  hsshbuf.ResetFifo(pChan.pIF);
	  if((pChan.CF&1)==0&&
		 (pChan.CF&4)==0) {
		if(SSH_ChanSendEof2(pChan)==0)
	   pChan.CF|=4;
	  }
	  pChan.IS=3;

	  hsshbuf.ResetFifo(pChan.pOF);
	  switch(pChan.OS) {
	  case 0:
	  case 1:
	   SSH_ShutdownSockWrite(pChan);
	   pChan.OS=3;
	   break;
	  default:
	   break;
	  }

	  pChan.CS =14;
	 }
	 if(op>0) {
	  pChan.CS =4;
	  pChan.SF&=~2;
	  if((pChan.CEF&8)!=0) {
	   synchronized(pChan.CWW) {
		if(pChan.WEC==0)
		pChan.WEC++;
		pChan.CWW.notify();
	   }
	  }
	 }

	 return(op);
	}

/**********************************************************************************************************/
/*
 * parse socks4 data expected as

 	 1		   -> socks version 4
     1		   -> 1 = CONNECT (only one supported)
     2		   -> dest port (big endian)
     4		   -> dest IP
	 n		   -> user id as asciiz string
*/

/**********************************************************************************************************/
/*
 * decode SOCKS data and queue the reply if successful
 */

private static int  SSH_ChannelDecodeSocks(HCHAN pChan) {
	// Returns 0 while the request is incomplete, 1 when it was taken and the reply queued, and a
	// negative value on error. Ofs is the start of the data in c and L its length. The request is 8
	// bytes plus a NUL-terminated user id.
	int				Ofs,L,i,n,Found=0;
	byte 					c[],Reply[]=new byte[8],IP[]=new byte[17];
	byte []					UserId=null;
	byte			base[][]=new byte[1][];
	int[]			len=new int[1];
	int					PN=0;

	 if(pChan==null)
	  return(-1);

	 if((Ofs=hsshbuf.FifoGetBufAndLen(pChan.pIF,base,len))<0)
	  return(Ofs);
	 c=base[0];
	 L=len[0];
	 if(L<8)
	  return(0);												// need more data

	 if((c[Ofs+0]&0xff)!=4)							// protocol version wrong?
	  return(-8490);
	 if((c[Ofs+1]&0xff)!=1)									// command wrong?
	  return(-8491);

	 // At most 1025 bytes may come before the NUL. Longer input is rejected even before the NUL
	 // arrives.
	 for(i=0,Found=0;i<(L-8);i++)
	  if(c[Ofs+8+i]==0) {
	   Found=1;
	   break;
	  }
	  else if(i>1024)
	   return(-8492);

	 if(Found==0)
	  return(0);												// need more data

	 // The client must wait for the reply, so bytes after the user id are rejected.
	 if(L>8+i+1)												// data after the user id?
	  return(-8493);

	 // The port is big endian: bytes 0x1f 0x90 give 8080.
	 PN=((c[Ofs+2]&0xff)<<8 | (c[Ofs+2+1]&0xff));

	 hstring.fillBytes(Reply,0,0,8);
     Reply[1]=90;												// request granted

	// copy username

	 if((UserId =hstrhlp.copyBoundedString(c,8,i))==null)
	  return(-2);

	 if((n=hcsock.getNameInfoAddress(2, c, Ofs+4, IP, 0, 16, 0))<=0) {	// 4=vers+cmd+destport
	  return(-8494);
	 }

	IP[n]=0;
	pChan.HP=PN;
	 if((pChan.pHN =hstrhlp.copyBoundedString(IP,0,n))==null) {
	  return(-2);
	 }

	 // The whole request is consumed, so none of it is forwarded to the server.
	 hsshbuf.FifoStartSkipData(pChan.pIF,L);					// skip data pending in socks fifo

	 i=hsshbuf.FifoAppendData(pChan.pOF,Reply,0,8);	// send reply to client
	 if(i==0)												// if success, process next packet if any
	  i=1;
	 return(i);
}

/**********************************************************************************************************/
/*
 * for socks channel, wait for connect data and parse it
 */

private static int  SSH_ChannelPreDynamic(HCHAN pChan) {
	// Only SOCKS version 4 is accepted. A complete request moves the channel to state 3 and sends
	// the direct-tcpip open with the decoded host and port. Any error moves the channel to state
	// 14 for cleanup.
	int 				Ex,Ofs;
	byte				c[],base[][]=new byte[1][];
	int[]			len=new int[1];

	// Clearing delayed lets SSH_ChannelPostOpen send window adjusts again.
	pChan.delayed=0;

	 if((Ofs=hsshbuf.FifoGetBufAndLen(pChan.pIF,base,len))<0)
	    Ex=Ofs;
	 else {
	  c=base[0];
	  if(len[0]<1)
	   Ex=0;						// more data needed
	  else {
	   switch((c[Ofs])&0xff) {
	   case 4:
		Ex=SSH_ChannelDecodeSocks(pChan);
		break;
	   default:
		Ex=-1;
		break;
	   }
	  }
	 }

	 if(Ex<0)								// pass on error from below!
	  pChan.CS =14;
	 else if(Ex!=0) {
	  pChan.CS =3;				// connect
	  // No data is sent until the open confirmation sets the peer's window.
	  pChan.RW=0;
	  Ex=SSH_PortOpenHelper(pChan,0);
	 }

	 return(Ex);
}

/**********************************************************************************************************/
/*
 * create DIRECT-TCPIP channel with proper data from connection
 */

private static int  SSH_PortOpenHelper(HCHAN pChan,int noreply) {
	// Returns -8500 when there is no socket, and -8501 or -8502 when the peer address cannot be
	// read. The local LP is the originator port, not pChan.LP.
	HSOC				FS;
	HSSHCON				pConnStrucPtr;
	byte 					pLA[][]=new byte[1][],LA[]=null;
	int[]				pLP=new int[1];
	int				LP,Ex;

	if(pChan==null)
	 return(-1);

	if((FS=pChan.FS)==null)
	 return(-8500);

	if((pConnStrucPtr=pChan.pCS)==null)
	 return(-1);

	 if(hsshmisc.GetPeerPortNum(FS,pLP)!=0)
	  return(-8501);
	 LP=pLP[0];

	 if(hsshmisc.GetRemoteIpAdrStr(FS,pLA) !=0)
	  return(-8502);
	 LA=pLA[0];

	 pChan.RN=null;

	 synchronized(pConnStrucPtr.pPTS) {

	 if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,90))!=0||
	    (Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr, hstring.toByteArray("direct-tcpip"),0))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LI))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LM))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LP))!=0||
		(Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,pChan.pHN,0))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.HP))!=0||
		(Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,LA,0))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,LP))!=0)
	  {}
	 else
	  Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);

	 }

	return(Ex);
}

/**********************************************************************************************************/
/*
 * accepted socket on a local listener: create the forwarding channel for it
 */

private static int SSHChannelPostPortListener(HCHAN pChan) {
	// Runs when a listener (state 2) has accepted a socket in AS. Port 0 means SOCKS: that channel
	// (state 13) opens only after the request is decoded. Once created, the new channel owns the
	// socket, so unlinking it closes the socket too.
	byte pCT[];
	int Ex,CS;
	HCHAN pCh=null;
	HCHAN[] ppChan=new HCHAN[1];

	if(pChan.HP==0) {					// port 0 = socks
	 CS=13;
	 pCT=hstring.toByteArray("dynamic-tcpip");
	}
	else {
	 CS=3;
	 pCT=hstring.toByteArray("direct-tcpip");
	}

	 if((Ex=SSHChannelNew(pChan.pCS,pCT,CS,pChan.LM,pChan.LP,0,pCT,
						      pChan.AS,null,ppChan))!=0)  {
		// say goodbye to socket

	  hcsock.closeSocket(pChan.AS);
	  pChan.AS=null;
	  return(Ex);
	 }

	ppChan[0].RTo=1000;
	ppChan[0].WTo=1000;

	// AS is cleared so the listener no longer holds the socket that the new channel now owns.
	pChan.AS=null;
	pCh=ppChan[0];

	pCh.CLP=pChan.CLP;
	pCh.HP=pChan.HP;

	// add hostname field to channel for later use

	if((pCh.pHN=hstring.duplicateBytes(pChan.pHN,0))==null) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(-2);
	}

		if(CS==13)
	  pCh.RW=1033; // to accept one packet!

	if((Ex=SSH_CreateChannelThread(pCh,2,2,4000,null,null))==0)
	 Ex=SSH_CreateChannelThread(pCh,1,2,4000,null,null);
	if(Ex!=0) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(Ex);
	}

	if(CS==13)
	 pCh.delayed=1;						// open after the socks request is decoded
	else if((Ex=SSH_PortOpenHelper(pCh,0))!=0) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(Ex);
	}

   return(0);
}

/**********************************************************************************************************/
/*
 * notify responder that bidirectional IO is ABOUT TO BE started
 */

private static int  SSH_ChannelPostConnecting(HCHAN pChan) {
	// For a forwarded channel whose local connect has finished. A status in TRS, or a failed
	// cancel of thread 4, counts as failure and sends SSH_MSG_CHANNEL_OPEN_FAILURE with reason 2
	// and the status as decimal text. Success starts the output and input threads and sends the
	// confirmation.
	HSSHCON				pConnStrucPtr;
	int 					Ex,Failed,Status;
	byte 					pTxt[]=new byte[20];
	int[]		 		pWS=new int[1];

	if(pChan==null)
	 return(-1);

	pConnStrucPtr=pChan.pCS;

	Failed=0;
	Status=pChan.TRS;
	if(Status!=0)
	 Failed=1;

	Ex=SSH_CancelChannelThread(pChan,4);
	if(Ex!=0)
	 Failed=1;

	if(Failed==0) {			// start output and input thread

	 pChan.CEF|=0x20;
	 Ex=SSH_CreateChannelThread(pChan,2,2,4000,pWS,null);
	 if(Ex!=0) {
	  Status=pWS[0];
	  Failed=1;
	 } else {
	  Ex=SSH_CreateChannelThread(pChan,1,2,4000,pWS,null);
	  // The output thread already runs, so it is cancelled to leave no half-started channel.
	  if(Ex!=0) {
	   SSH_CancelChannelThread(pChan,2);
	   Status=pWS[0];
	   Failed=1;
	  }
	 }
	}

	if(Failed==0) {

	 pChan.CS =4;
	 synchronized(pConnStrucPtr.pPTS) {
	  if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,91))!=0||
	     (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.RI))!=0||
		 (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LI))!=0||
		 (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LW))!=0||
		 (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LP))!=0){}
	  else
	   Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	 }
	 if(Ex!=0) {
      hcsock.closeSocket(pChan.FS);
      pChan.FS=null;
      pChan.CS =14;
	 }
	 return(Ex);
	}

	  pTxt[0]=0;
	  // pTxt holds up to 19 digits plus the terminator.
	  hstrhlp.formatInt(Status,0,pTxt,0,19);

	  synchronized(pConnStrucPtr.pPTS) {
	   if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,92))!=0||
	      (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.RI))!=0||
		  (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,2))!=0) {}		// connect failed
	   else if((pConnStrucPtr.BF&0x20000)!=0)
		Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	   else if((Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr, pTxt,0))!=0) {}
	   else {
		pTxt[0]=0;
		if((Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,pTxt,0))!=0) {}
		else
		 Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	   }
	  }

	  pChan.CS =14;

	  if(Ex!=0) {
	   hcsock.closeSocket(pChan.FS);		// final!
	   pChan.FS=null;
	  }

	return(Ex);
}

/**********************************************************************************************************/
/*
 * send a window adjust when the local window has dropped below half
 */

private static int  SSH_ChannelPostOpen(HCHAN pChan) {
	// Sends SSH_MSG_CHANNEL_WINDOW_ADJUST for LC, the bytes consumed locally, once LW falls below
	// LM/2. For example LM 131072, LW 60000 and LC 71072 bring LW back to 131072. LW and LC change
	// only after a successful send, so a failed send is retried on the next pass.
	HSSHCON				pConnStrucPtr;
	int Ex;

	if(pChan.delayed!=0)
	 return(0);

	if(pChan.CS !=4||(pChan.CF&7)!=0||
	   pChan.LC<=0||pChan.LW>=(pChan.LM/2))
	 return(0);


	if((pConnStrucPtr=pChan.pCS)==null)
	 return(-1);

	 synchronized(pConnStrucPtr.pPTS) {

	 if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,93))!=0||
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.RI))!=0||
		(Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pChan.LC))!=0) {}
	 else
	  Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	}

	 if(Ex==0) {
	  pChan.LW+=pChan.LC;
	  pChan.LC=0;
	 }

	return(Ex);
}

/**********************************************************************************************************/
// scan all channels for pending output
// fill send underrun while keeping flow control satisfied

public static int SSH_ChannelOutputPoll(HSSHCON pConnStrucPtr) {
	// Sends the pending input of each channel in state 4 that is not closing as
	// SSH_MSG_CHANNEL_DATA, at most RP bytes per pass, and for socket channels at most RW. For
	// example 50000 queued socket bytes with RW 20000 and RP 32768 send 20000. Data leaves the
	// fifo only after a successful send. An input that ended (IS 1) and is drained gets one EOF,
	// then IS becomes 3.
	int 					Ex,Ofs,i,Us,DatLen;
	HCHAN				pC;
	HCHAN				pCL[];
	byte 					c[][]=new byte[1][];

	 synchronized(pConnStrucPtr.pCS) {

	 Us=pConnStrucPtr.Us;													// get number of open channels
	 pCL=pConnStrucPtr.pCA;

	 for(i=0;i<Us;i++) {											// for all channels
	  if((pC=pCL[i])==null)
	   continue;
	  synchronized(pC.pSO) {										// [protect channel data]

	  if(pC.CS ==4&&				// ready to send?
	      ((pC.CF&3)==0)&&			// NOT closing?
		  (pC.IS ==0||pC.IS ==1))
	  {
		  DatLen=hsshbuf.FifoGetDataCnt(pC.pIF);
		  if(DatLen<0)
			   continue;

		  if(DatLen==0) {									// nothing to send?
			if(pC.IS ==1) {		// eof to send?
			 if((pC.CF&1)==0&&
		 	    (pC.CF&4)==0) {
				if(SSH_ChanSendEof2(pC)==0)
			  pC.CF|=4;
			 }

			 pC.IS =3;
			 // notify writer thread of status change

			 if((pC.CEF&8)!=0) {
	   			synchronized(pC.CWW) {
				 if(pC.WEC==0)
				  pC.WEC++;
				 pC.CWW.notify();
	   			}
			 }
			}

		 }
		 else {
		  if(pC.FS!=null&&DatLen>pC.RW) {	// check remote windows (flow control); stream writers lowered RW when queuing
		   DatLen=pC.RW;
		  }
		  if(DatLen>pC.RP)
		   DatLen=pC.RP;

		  if(DatLen>0) {									// if send allowed
			synchronized(pConnStrucPtr.pPTS) {
				if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,94))!=0||	// package output
				   (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pC.RI))!=0)
	    			{}
				else {
		 			if((Ofs=hsshbuf.FifoGetBuffer(pC.pIF,c))<0)
					 	Ex=Ofs;
					else {
			 	     if((Ex=hsshpkt.SSH_PktPutBinString(pConnStrucPtr, c[0],Ofs,DatLen))!=0) {}
					 	else {
							Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
					 	}
					}
		    	}
			}
			if(Ex==0) {
			 hsshbuf.FifoStartSkipData(pC.pIF,DatLen);
			 if(pC.FS!=null)
			  pC.RW-=DatLen;						// socket readers do not lower RW
			}
		  }
		 }
	  }}
	 }}
	 return(0);
}

/**********************************************************************************************************/

public static int  SSH_ChannelInputDataCb(HSSHCON  pConnStrucPtr) {
	// SSH_MSG_CHANNEL_DATA. Data is dropped silently for channels not in state 4 or 7, after our
	// output side has closed, or when it exceeds our window LW. Trailing bytes give -8506.
	HCHAN				pC;
	int 					ret;
	byte					dat[][]=new byte[1][];
	int[]		 			len=new int[1];

	 //---------------------------------------------------------------------------------
	 // get parameters from network packet
	 //---------------------------------------------------------------------------------

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pC=SSHChannelLookup(pConnStrucPtr,len[0]))==null) {
	  return(-8505);
	 }

	 if(pC.CS !=4&&pC.CS !=7)
	  return(0);

	 if(pC.OS !=0)			// drop data
	  return(0);

	 if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,dat,len))!=0) {
	  return(ret);
	}

	if(len[0]>pC.LW) {						// tried to exceed our receive window?
	 return(0);
	}

	 if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
	  return(-8506);

	 // LW and the fifo change together under pSO.
	 synchronized(pC.pSO) {

	 pC.LW-=len[0];							// decrement our receive window
	 ret = hsshbuf.FifoAppendData(pC.pOF,dat[0],0, len[0]);
	 }

	 if(ret!=0) {
	  return(ret);
	 }

	 synchronized(pC.pSO) {

	 if(pC.FS!=null) {
	  if(pC.CS!=7) {	// X11 setup pending: writer is woken after the cookie check
	   pC.SF&=~2;	// wake up writer
	   if((pC.CEF&8)!=0) {
	   	synchronized(pC.CWW) {
		 if(pC.WEC==0)
		  pC.WEC++;
		 pC.CWW.notify();
	   	}
	  }
	 }
	} else {
	 // Without a socket, a stream consumer that flagged SF 0x20 is woken.
	 if((pC.SF&0x20)!=0) {
	  pC.SF&=~0x20;
	  if((pC.CEF&8)!=0) {
	   synchronized(pC.CWW) {
		if(pC.WEC==0)
		 pC.WEC++;
		pC.CWW.notify();
	   }
	  }
	 }
	}}
	return(0);
}


/**********************************************************************************************************/

 public static int  SSH_ChannelInputExtDataCb(HSSHCON  pConnStrucPtr) {
	// SSH_MSG_CHANNEL_EXTENDED_DATA. Only type 1 (stderr) is kept, and only when EU is 2 and a
	// stderr fifo exists. len holds the type first and then the data length.
	byte			 		dat[][]=new byte[1][];
	int[]		 			len=new int[1];
	HCHAN				pC;
	int 					ret;

	 // get parameters from network packet

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null)
	    	return(-8510);

	 if(pC.CS !=4)
	  return(0);

	 if(pC.OS !=0)			// drop data
	  return(0);

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if(pC.pEF==null||pC.EU !=2||len[0]!=1)		// only stderr accepted
	 	return(0);

	 if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,dat,len))!=0) {
	  return(ret);
	 }
	 if(len[0]>pC.LW) {
	  return(0);													// no room in receive window
	 }
	 if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0) {
	  return(-8511);
	 }

	 synchronized(pC.pSO) {

	 pC.LW-=len[0];							// decrement our receive window

	 ret = hsshbuf.FifoAppendData(pC.pEF,dat[0],0, len[0]);
	 }
	 if(ret!=0) {
	  return(ret);
	 }

	 // notify stream thread

	 synchronized(pC.pSO) {
	 if((pC.SF&0x40)!=0) {
	  pC.SF&=~0x40;
	  if((pC.CEF&0x10)!=0) {
	   synchronized(pC.CEW) {
		if(pC.EEC==0)
		 pC.EEC++;
		pC.CEW.notify();
	   }
	  }
	 }
	}
	return(0);
}

/**********************************************************************************************************/

 public static int  SSH_ChannelInputIEofCb(HSSHCON  pConnStrucPtr) {
	// SSH_MSG_CHANNEL_EOF. An unknown channel is tolerated, since it may already be removed. If
	// output is pending, the write shutdown is left to SSHPreprocessChannels. For FD channels
	// local input ends too.
	int 					ret;
	HCHAN				pC;
	int[]		 			len=new int[1];

	// get parameters from network packet

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null) {
	  // the channel may already be closed
	  return(0);
	 }

	 if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
	 	return(-8516);

		if(pC.OS ==0) {
			synchronized(pC.pSO) {
				pC.OS =1;
			}
		}
	// shut the socket down once all data is written
		if(pC.OS ==1) {
			synchronized(pC.pSO) {
	  			ret=hsshbuf.FifoGetDataCnt(pC.pOF);
			}
	  		if(ret==0&&pC.FS!=null) {
			   synchronized(pC.pSO) {
				SSH_ShutdownSockWrite(pC);
				pC.OS =3;
			   }
		 	}

		}

	 if(pC.FD!=0&&pC.IS ==0) {
			synchronized(pC.pSO) {
				pC.IS =1;
				ret= hsshbuf.FifoGetDataCnt(pC.pIF);
			}
		 if(ret==0) {
			synchronized(pC.pSO) {
			 if((pC.CF&1)==0&&(pC.CF&4)==0) {
			  if(SSH_ChanSendEof2(pC)==0)
			   pC.CF|=4;
			 }
			 pC.IS =3;

			 if((pC.SF&0x10)!=0) {
			  pC.SF&=~0x10;
			  if((pC.CEF&4)!=0) {
	   	  		synchronized(pC.CRW) {
		   		if(pC.REC==0)
		    	 pC.REC++;
		   		pC.CRW.notify();
	   	  		}
			 }
			}
		   }
		  }
		}


		// any threads active? then give a wakeup

		  synchronized(pC.pSO) {

		  // Stream consumers are woken so they see the end of data.
		  if((pC.SF&0x20)!=0) {
		   pC.SF&=~0x20;
		   if((pC.CEF&8)!=0) {
	  			synchronized(pC.CWW) {
				if(pC.WEC==0)
				 pC.WEC++;
				pC.CWW.notify();
			   }
		   }
		  }
		  if((pC.SF&0x40)!=0) {
		   pC.SF&=~0x40;
		   if((pC.CEF&0x10)!=0) {
	  			synchronized(pC.CEW) {
				if(pC.EEC==0)
				 pC.EEC++;
				pC.CEW.notify();
			   }
		   }
		  }
	}

	return(0);
}

/**********************************************************************************************************/

 public static int  SSH_ChannelInputOCloseCb(HSSHCON  pConnStrucPtr) {
	// SSH_MSG_CHANNEL_CLOSE sets CF bit 2. Pending output still drains, and local input is ended.
	// SSH_ChannelDead sends our close once both sides reach 3.
	int 					ret;
	HCHAN				pC;
	int[]		 			len=new int[1];

	 // get parameters from network packet

	if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	 return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null) {
	  // the channel may already be closed
	  return(0);
	 }

	 if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
	  return(-8521);


	  synchronized(pC.pSO) {

	  pC.CF|=2;

	  if(pC.OS ==0) {
	   pC.OS =1;
	  }


	 switch(pC.IS) {
	  case 0:
	   if(pC.FS!=null)
		SSH_ShutdownSockRead(pC);
	   pC.IS=3;
	   if((pC.SF&0x10)!=0) {
		pC.SF&=~0x10;
		if((pC.CEF&4)!=0) {
	   		synchronized(pC.CRW) {
		 	if(pC.REC==0)
		  	pC.REC++;
		 	pC.CRW.notify();
	   		}
		}
	   }
	   break;
	  case 1:
	   // CF&5 skips the EOF when we have already closed or sent one.
	   if((pC.CF&5)==0&&SSH_ChanSendEof2(pC)==0)
	    pC.CF|=4;

	   pC.IS=3;
	   if((pC.SF&0x10)!=0) {
		pC.SF&=~0x10;
		if((pC.CEF&4)!=0) {
	   		synchronized(pC.CRW) {
		 	if(pC.REC==0)
		  	pC.REC++;
		 	pC.CRW.notify();
	   		}
		}
	   }
	   break;
	  default:
	   break;
	 }     }

	return(0);
}

/**********************************************************************************************************/

public static int  SSH_ChannelInputOpenConfirmCb(HSSHCON  pConnStrucPtr) {
	// Only for a channel in state 3. A parse error moves the channel to state 14.
	int 					ret;
	HCHAN				pC;
	int[]		 			len=new int[1];

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null)
	    	return(-8525);

	 if(pC.CS !=3)
	    	return(-8526);

	 		//---------------------------------------------------------------------------------
	 		// resolve remote side id and stuff from packet
	 		//---------------------------------------------------------------------------------

	 	if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
	  pC.RI=len[0];

	  if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
	   pC.RW=len[0];

	   if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
		pC.RP=len[0];

		if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
		 return(-8527);
	   }
	  }
	 }

	if(ret!=0) {
	 pC.CS =14;
	 return(ret);
	}

	pC.CS =4;

	if(pC.FS!=null) {
	 // SF bit 1 marks a reader blocked until the open is confirmed.
	 if((pC.SF&1)!=0) {		// wakeup requestor thread
	  pC.SF&=~1;
	  if((pC.CEF&4)!=0) {
	   synchronized(pC.CRW) {
		if(pC.REC==0)
		 pC.REC++;
		pC.CRW.notify();
	   }
	  }
	 }

		if(hsshbuf.FifoGetDataCnt(pC.pOF)!=0) {		// if data to write, wake up channel send thread
			pC.SF&=~2;
			if((pC.CEF&8)!=0) {
				synchronized(pC.CWW) {
		 			if(pC.WEC==0)
		  				pC.WEC++;
					pC.CWW.notify();
				}
		 	}
		}

	}

	return(0);
}

/**********************************************************************************************************/

 public static int SSH_ChannelInputOpenFailureCb(HSSHCON pConnStrucPtr) {
	// After the state check the channel is freed whatever the packet holds. Peers flagged by BF
	// bit 0x20000 send only the reason code.
	HCHAN pC;
	int ret;
	byte PA[][]=new byte[1][];
	int[] len=new int[1];

	 	if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	 	 return(ret);

		if((pC=SSHChannelLookup(pConnStrucPtr,len[0]))==null)
		 return(-8530);

		if(pC.CS !=3)
		 return(-8531);

	 	//---------------------------------------------------------------------------------
	 	// get parameters from network packet: reason code, description, language
	 	//---------------------------------------------------------------------------------

	 	if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {

	 if((pConnStrucPtr.BF&0x20000)==0) {
	  if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))!=0) {
	   SSHUnlinkFreeChannelStruc(pC);
	   return(0);
	  }
	  if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))!=0) {
	   SSHUnlinkFreeChannelStruc(pC);
	   return(0);
	  }
	 }

	  if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0) {
	   // trailing data ignored
	  }
	 }

	 SSHUnlinkFreeChannelStruc(pC);
	return(0);
}

/**********************************************************************************************************/

public static int  SSH_ChannelInputWindowAdjustCb(HSSHCON pConnStrucPtr) {
	// Adds to RW and unblocks a sender waiting for window: a socket reader (SF bit 1) or a stream
	// (SF 0x10).
	int 					ret;
	HCHAN				pC;
	int[]		 			len=new int[1];

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null)
	    	return(-8535);

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0) {
	  return(-8536);
	 }
	 synchronized(pC.pSO) {
	 	pC.RW+=len[0];
	 }

	 synchronized(pC.pSO) {
	 	if(pC.FS!=null) {
	  		if((pC.SF&1)!=0) {		//remove block for pending sends (if any)
	   			pC.SF&=~1;
	   			if((pC.CEF&4)!=0) {			// notify read thread again
	    			synchronized(pC.CRW) {
		 					if(pC.REC==0)
		  			  	pC.REC++;
		 					pC.CRW.notify();
	    			}
				}
		 	}
		} else {
	  	if((pC.SF&0x10)!=0) {
		   pC.SF&=~0x10;
		   if((pC.CEF&4)!=0) {
	    		 synchronized(pC.CRW) {
		 		if(pC.REC==0)
		  		pC.REC++;
		 		pC.CRW.notify();
	      	 }
			}
		}
	}}
	return(0);
}

/**********************************************************************************************************/
/*
 * server opens a forwarded-tcpip channel for a remote forwarding we requested
 */

private static int SSH_ClientRequestForwardedTcpip(HSSHCON pConnStrucPtr,int RI,int RW,int RP,HCHAN[] ppC) {
	// Ports above 0xffff give -8540. Only the connected port is matched against FL, the first
	// match wins, and -8555 means no match. The channel (state 12) is confirmed later by
	// SSH_ChannelPostConnecting.
	int					FL=0,PO,i,Ex;
	HSSHFWD				pF=null;
	HSSHFWD				pFL[];
	byte				OA[]=null;
	byte				PA[][]=new byte[1][];
	int[]				len=new int[1];
	HCHAN[]				ppN=new HCHAN[1];
	HCHAN				pCh;

	if(pConnStrucPtr==null||ppC==null)
	 return(-1);

	ppC[0]=null;

	// connected address, connected port, originator address, originator port
	if((Ex=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))==0) {
	 if((Ex=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
	  if((len[0]&~0xffff)!=0)
	   Ex=-8540;
	  else {
	   FL=len[0];
	   if((Ex=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))==0) {
		OA=PA[0];
		if((Ex=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
		 if((len[0]&~0xffff)!=0)
		  Ex=-8540;
		 else if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
		  Ex=-8541;
		}
	   }
	  }
	 }
	}
	if(Ex!=0)
	 return(Ex);

	if((pFL=pConnStrucPtr.pPo)==null||(PO=pConnStrucPtr.PO)<=0)
	 return(-8555);

	for(i=0;i<PO;i++) {					// find the matching forwarding request
	 pF=pFL[i];
	 if(pF.FL==FL)
	  break;
	}
	if(i>=PO)
	 return(-8555);

	if((Ex=SSHChannelNew(pConnStrucPtr,hstring.toByteArray("forwarded-tcpip"),12,131072,131072,0,OA,null,null,
						  ppN))!=0)
	 return(Ex);

	pCh=ppN[0];
	pCh.RTo=1000;
	pCh.WTo=1000;
	pCh.RI=RI;
	pCh.RW=RW;
	pCh.RP=RP;
	pCh.HP=pF.FP;

	// add hostname field to channel for later use

	if((pCh.pHN=hstring.duplicateBytes(pF.FA,0))==null) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(-2);
	}

	if((Ex=SSH_CreateChannelThread(pCh,4,2,4000,null,null))!=0) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(Ex);
	}

	ppC[0]=pCh;
	return(0);
}

/**********************************************************************************************************/
// server opens a x11 channel: connect to the local display and start the stream threads

private static int  SSH_ClientRequestX11(HSSHCON pConnStrucPtr,int RI,int RW,int RP,HCHAN[] ppC){
	// Returns -8555 unless Cf bit 2 allows X11. The originator port is absent for peers flagged by
	// BF bit 8. State 7 sends the first data through the cookie check.
	int					ret;
	byte[][] 					PA=new byte[1][];
	int[]	   			len=new int[1];
	HSOC[]				pHSOC=new HSOC[1];
	HCHAN[]				ppN=new HCHAN[1];
	HCHAN				pCh=null;
	HSOC  				DisplayFS=null;
	HSSHCCFC 			 pCfS;

	if(pConnStrucPtr==null||ppC==null)
	 return(-1);
	ppC[0]=null;

  	if((pCfS=pConnStrucPtr.pCfS)==null)
   	return(-1);

		if((pCfS.Cf&2)==0)				// x11 forwarding not allowed
	 	 return(-8555);

	 	if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))==0) {		// originator address
	 		parse: {
	  	if((pConnStrucPtr.BF&8)==0) {				// originator port
	 		if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	 		 break parse;
	 		if((len[0]&~0xffff)!=0) {
	 		 ret=-8556;
	 		 break parse;
	 		}
	  	}

	  			//---------------------------------------------------------------------------------
	  			// safety check
	  			//---------------------------------------------------------------------------------
	  			if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
			 		ret=-8557;
	 		}
	}
	 	if(ret!=0)
	  		return(ret);

		if((ret=SSH_X11ConnectDisplay(pConnStrucPtr,pHSOC))!=0)
		 return(ret);
	 	DisplayFS=pHSOC[0];

	if((ret=SSHChannelNew(pConnStrucPtr,hstring.toByteArray("x11"),7,
						  65536,16384,0,hstring.toByteArray("x11"),
						  DisplayFS,null,
						  ppN))!=0)
	 {
	  hcsock.closeSocket(DisplayFS);
	  return(ret);
	 }
		pCh=ppN[0];
		pCh.RTo=1000;
		pCh.WTo=1000;

	 pCh.RI=RI;
	 pCh.RW=RW;
	 pCh.RP=RP;

	 // FD makes a peer EOF end local input as well.
	 pCh.FD=1;

	 	//---------------------------------------------------------------------------------
	 	// create threads to accomodate streams
	 	//---------------------------------------------------------------------------------
		if((ret=SSH_CreateChannelThread(pCh,2,2,4000,null,null))==0)
	  ret=SSH_CreateChannelThread(pCh,1,2,4000,null,null);
		if(ret!=0) {
	  SSHUnlinkFreeChannelStruc(pCh);
	  return(ret);
	 	}

	 ppC[0]=pCh;
	return(0);
}

/**********************************************************************************************************/
// called by SSHSupervisorProc() in dispatch context: channel open requested by the server

public static int SSH_ClientInputChannelOpenCb(HSSHCON pConnStrucPtr)
{
	// Only forwarded-tcpip and x11 are accepted. A refused or failed open gets
	// SSH_MSG_CHANNEL_OPEN_FAILURE with reason 1 and still returns 0, so dispatch goes on. Only a
	// parse error is returned.
	int 					ret,l=0,RI=-1,RW=0,RP=0;
 	HCHAN 				pCh=null;
	byte 					CT[]=null,PA[][]=new byte[1][],Lang[]=new byte[1];
	int[]					len=new int[1];
	HCHAN[] ppC = new HCHAN[1];

	 if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))==0) {
	  	CT=PA[0];
	  	l=len[0];

		if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
	   		RI=len[0];

	   	if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
		   	RW=len[0];

			if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
		  	 	RP=len[0];
			}}}
	 }
	 if(ret!=0)
	  return(ret);

	 if(hstrhlp.compareBytesToString(CT,0,l,"forwarded-tcpip",0)==0) {
	  if((ret=SSH_ClientRequestForwardedTcpip(pConnStrucPtr,RI,RW,RP,ppC))==0)
	   pCh=ppC[0];
	 }
	 else if(hstrhlp.compareBytesToString(CT,0,l,"x11",0)==0&&
	         (ret=SSH_ClientRequestX11(pConnStrucPtr,RI,RW,RP,ppC))==0)
	  pCh=ppC[0];

	 if(pCh!=null) {
	  if(pCh.CS!=12) {						// forwarded channels confirm after connecting
	   synchronized(pConnStrucPtr.pPTS) {
		if(hsshpkt.SSH_PktStart(pConnStrucPtr,91)==0&&
		   hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.RI)==0&&
		   hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LI)==0&&
		   hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LW)==0&&
		   hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.LP)==0)
		 hsshpkt.SSH_PktSend(pConnStrucPtr);
	   }
	  }
	  return(0);
	 }

	 //---------------------------------------------------------------------------------
	 // unknown type requested or open failed
	 //---------------------------------------------------------------------------------
	 synchronized(pConnStrucPtr.pPTS) {
	  if(hsshpkt.SSH_PktStart(pConnStrucPtr,92)==0&&
	     hsshpkt.SSH_PktPutBit32(pConnStrucPtr,RI)==0&&
	     hsshpkt.SSH_PktPutBit32(pConnStrucPtr,1)==0) {		// administratively prohibited
	   if((pConnStrucPtr.BF&0x20000)==0) {
		if(hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,hstring.toByteArray("open failed"),0)==0) {
		 Lang[0]=0;
		 if(hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,Lang,0)==0)
		  hsshpkt.SSH_PktSend(pConnStrucPtr);
		}
	   }
	   else
		hsshpkt.SSH_PktSend(pConnStrucPtr);
	  }
	 }
	 return(0);
}

/**********************************************************************************************************/
// channel requests coming in: only exit-status is accepted

public static int  SSH_ClientInputChannelReqCb(HSSHCON  pConnStrucPtr) {
	// Only exit-status is parsed, and its value is read and dropped. When a reply is wanted,
	// exit-status gets success and any other request gets failure.
	int 				ret,WR=0,isExit=0,l=0,RT;
	byte 					RN[]=null,PA[][]=new byte[1][];
	HCHAN			pCh=null;
	int[]		 		len=new int[1];

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
	  return(ret);

	 if((pCh =SSHChannelLookup(pConnStrucPtr,len[0]))==null)
	    	return(-8535);

	 if((ret=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,len))==0) {
	  RN=PA[0];
	  l=len[0];
	  if((WR=hsshpkt.SSH_PktGetByte(pConnStrucPtr))<0)		// want reply
	   ret=WR;
	 }
	 if(ret!=0)
	  return(ret);

	 ret=0;
	 if(hstrhlp.compareBytesToString(RN,0,l,"exit-status",0)==0) {
	  isExit=1;
	  if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))==0) {
	   if(hsshpkt.SSH_PktRemaining(pConnStrucPtr)!=0)
		ret=-8570;
	  }
	 }
	 if(ret!=0)
	  return(ret);

	 if(WR!=0) {
	  RT=(isExit!=0)?99:100;				// channel success / failure
	  synchronized(pConnStrucPtr.pPTS) {
	   if((ret=hsshpkt.SSH_PktStart(pConnStrucPtr,RT))==0&&
	      (ret=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pCh.RI))==0)
		ret=hsshpkt.SSH_PktSend(pConnStrucPtr);
	  }
	 }

	return(ret);
}
/**********************************************************************************************************/

 public static int  SSH_ChannelSuccessCb(HSSHCON  pConnStrucPtr) {
	int 				ret;
	HCHAN			pC;
	int[]		 		len=new int[1];

	 if((ret=hsshpkt.SSH_PktGetBit32(pConnStrucPtr,len))!=0)
			 return(ret);

	 if((pC =SSHChannelLookup(pConnStrucPtr,len[0]))==null)
			    	return(-8535);

	return(0);
}

/**********************************************************************************************************/
// global requests from the server are always refused

 public static int  SSH_ClientInputGlobalRequestCb(HSSHCON pConnStrucPtr) {
	// Waits until the reply is written before returning.
	byte 				PA[][]=new byte[1][];
	int 				WR=0,Ex;

	if((Ex=hsshpkt.SSH_PktGetString(pConnStrucPtr,PA,null))==0) {
	 if((WR=hsshpkt.SSH_PktGetByte(pConnStrucPtr))<0)		// want reply
	  Ex=WR;
	}

	if(Ex!=0)
	 return(Ex);

	if(WR!=0) {			// has reply?

		synchronized(pConnStrucPtr.pPTS) {

		if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,82))==0) {	// request failure
	      Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);
	     }
	   }

		if(Ex==0) {
 		 Ex=hsshpkt.SSH_PktWriteWait(pConnStrucPtr);
		}
	}
	return(Ex);
}


/**********************************************************************************************************/
/*
 * try to setup a local listener (local forward) <port> <host> <hostport>
 */

public static int  SSH_ChannelSetupLclFwdListener(HSSHCON pConnStrucPtr,int SP,byte HN[],int HP){
	// HN must be non-empty and SP above 0. HP 0 selects SOCKS4 and then requires HN "Socks4". The
	// listener thread 3 is given 10 seconds to start.
	HCHAN				pCh=null;
	int					hl;
	byte 					HS[];
	HCHAN[] ppC = new HCHAN[1];
	int 					Ex;

	if(pConnStrucPtr==null)
	  return(-1);

	if((hl = hstring.byteLength(HN,0))<=0)
	 return(-8560);

	if(HP<0)								// 0=socks4
	 return(-8561);

	if(HP==0 && hstrhlp.compareBytesToString(HN,0,hl,"Socks4",1) !=0)
		return(-8561);

	if(SP<=0)							// cannot use wildcard for local port to bind to
	 return(-8562);


	if((HS=hstrhlp.copyBoundedString(HN,0,hl))==null)
		 return(-2);

	 if((Ex=SSHChannelNew(pConnStrucPtr,hstring.toByteArray("port listener"),2,
						  131072,32768,0,hstring.toByteArray("port listener"),
						  null,null,
						  ppC))!=0)
	 	return(Ex);
	pCh=ppC[0];

	pCh.CLP =SP;
	pCh.HP =HP;
	pCh.pHN =HS;		// attach

	if((Ex=SSH_CreateChannelThread(pCh,3,2,10000,null,null))!=0) {
	 SSHUnlinkFreeChannelStruc(pCh);
	 return(Ex);
	}

	return(0);
}

/**********************************************************************************************************/
/*
 * free a client fwd request structure
 */

private static void  SSH_FreeRemFwdReqStruc(HSSHFWD pFwReq) {
	if(pFwReq==null)
 	return;

	if(pFwReq.FA!=null)
		pFwReq.FA=null;
}

/**********************************************************************************************************/
/*
 * empty the list of remote forwarding requests
 */

public static void  SSH_FreePermittedOpens(HSSHCON pConnStrucPtr) {
	int				PO,i;
	HSSHFWD			pFR[];

	if(pConnStrucPtr==null)
 	 return;

	if((pFR=pConnStrucPtr.pPo)==null) {
	 pConnStrucPtr.PO=0;
	 return;
	}

	for(i=0,PO=pConnStrucPtr.PO;i<PO;i++) {
	 SSH_FreeRemFwdReqStruc(pFR[i]);
	 pFR[i]=null;
	}

	pConnStrucPtr.pPo=null;
	pConnStrucPtr.PO=0;
}

/**********************************************************************************************************/
/*
 * append new request node to pending list.
 * It is NOT checked that the new request is not already in the list.
 */

private static int  SSH_AddRemFwdReqStruc(HSSHCON pConnStrucPtr,int SP,byte HN[],int HP) {
	// Every add copies the table into a new array one entry longer. Duplicates are kept.
	HSSHFWD				pCur=null;
	HSSHFWD				pCP[];
	int					i,k,Ex=0;
	HSSHFWD[] PPo=null;

	 if(pConnStrucPtr==null||HN==null)
	  return(-1);

	 if((pCur=new HSSHFWD())==null)
	  return(-2);

	 pCur.FL =SP;
	 pCur.FP =HP;
	 if((pCur.FA =hstring.duplicateBytes(HN,0))==null)
	  return(-2);

	 synchronized(pConnStrucPtr.pCO) {

	 k=pConnStrucPtr.PO;
	 pCP=pConnStrucPtr.pPo;
	 if((PPo=new HSSHFWD[k+1])==null) {
	  SSH_FreeRemFwdReqStruc(pCur);
	  Ex=-2;
	 }
	 else {
	  for(i=0;i<k;i++) {
	   PPo[i]=pCP[i];
	   pCP[i]=null;
	  }
	  PPo[k]=pCur;

	  k++;
	  pConnStrucPtr.PO=k;
	  pConnStrucPtr.pPo=PPo;
	 }

	 }
	 return(Ex);
}

/**********************************************************************************************************/
/*
 * request a remote port bind (remote forwarding)
 */

public static int SSH_RequestRemoteForwarding(HSSHCON pConnStrucPtr,int SP,byte HN[],int HP){
	// At most 100 requests. The request is recorded before it is sent, so a forwarded-tcpip open
	// arriving right after finds it. It stays recorded even if the send fails.
	int				Ex;

	 if(pConnStrucPtr==null)
	  return(-1);
	 if(HN==null)
	  return(-1);
	 if(pConnStrucPtr.PO>=100)
	  return(-8565);
	 if((Ex=SSH_AddRemFwdReqStruc(pConnStrucPtr,SP,HN,HP))!=0)
	  return(Ex);

	 synchronized(pConnStrucPtr.pPTS) {

	 if((Ex=hsshpkt.SSH_PktStart(pConnStrucPtr,80))!=0||
	    (Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr, hstring.toByteArray("tcpip-forward"),0))!=0||		// global request type
	    (Ex=hsshpkt.SSH_PktPutByte(pConnStrucPtr,0))!=0||					// no reply wanted
	    (Ex=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr, hstring.toByteArray("0.0.0.0"),0))!=0||		// "bind" to all
	    (Ex=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,SP))!=0)
	  {}
	 else
	  Ex=hsshpkt.SSH_PktSend(pConnStrucPtr);

	}

	 if(Ex==0)
 	 Ex=hsshpkt.SSH_PktWriteWait(pConnStrucPtr);

	return(Ex);
}

/**********************************************************************************************************/
// get host, display and screen of the configured X11 display; results stored if the arrays are not null

public static int  SSH_GetCfgX11DisplayInfo(HSSHCON pConnStrucPtr,byte[][] HX,int[] di, int[] si)
{
	int					i,k,l,SI,DI;
	int[]					di2=new int[1];
	byte 					pA[],HA[]=null;
	HSSHCCFC			pCfS;

	if(pConnStrucPtr==null)
	 return(-1);

	if((pCfS= pConnStrucPtr.pCfS)==null)
	 return(-1);

	if((pA= pCfS.CS[19])==null||hstring.byteLength(pA,0)==0)
	 pA=hstring.toByteArray("127.0.0.1:0");

	k=l=hstring.byteLength(pA,0);

	// get display number for X11 connection

	if((i=hstrhlp.indexOfByte(pA,0,l,(byte)':'))<0) {
	 DI=0;
	 SI=0;
	}
	else {
	 hstrhlp.parseIntegerPrefix(pA,i+1,l-i-1,0,di2);
	 DI =di2[0];
	 k=i;

	 if((i=hstrhlp.indexOfByte(pA,k+1,l,(byte)'.'))<0)
	  SI=0;
	 else
	  SI=hstring.readInt(pA,k+1+i+1);

	}

	if(si!=null)
	 si[0]=SI;
	if(di!=null)
	 di[0]=DI;

	if(HX==null)
	 return(0);

	if(k==0)
	 HA=hstrhlp.JStrdup("127.0.0.1");
	else
	 HA=hstrhlp.copyBoundedString(pA,0,k);
	if(HA==null)
	 return(-2);

	HX[0]=HA;

	return(0);
}

/**********************************************************************************************************/
/*
 * create TCP/IP socket connection to local X11 server.
 */

public static int  SSH_X11ConnectDisplay(HSSHCON pConnStrucPtr,HSOC []pCD){
	// The port is 6000 plus the display, so display 10 gives 6010. Resolved addresses are tried in
	// order, and the first one that connects wins.
	int					OK=0,ret,AF;
	byte 					HA[]=null;
	byte[][]				HX=new byte[1][];
	int[]					di=new int[1];
	ADDRINF[]				pRes=new ADDRINF[1];
	ADDRINF 			hints,ra,rp;
	byte					PO[]=new byte[32],NO[]=new byte[1025];
	SADDRIN 			saddrin;

	 if(pConnStrucPtr==null||pCD==null)
	  return(-1);

	 if((ret=SSH_GetCfgX11DisplayInfo(pConnStrucPtr,HX,di,null))!=0)
	  return(ret);
	 HA=HX[0];

	 hstrhlp.formatInt(di[0]+6000,0,PO,0,32);		// X11 port = 6000 + display

	 if((hints=hcsock.newAddrInfo(1))==null) {
	  return(-2);
	 }
	 hints.AF=pConnStrucPtr.I46;
	 hints.So=1;
	 ret=hcsock.getAddrInfo(HA,0,PO,0,hints,pRes);							// does NOT actually connect
	 hcsock.freeAddrInfo(hints);
	 if(ret!=0)
	  return(ret);
	 rp=pRes[0];

	 for(ra=rp;ra!=null;ra=ra.pN) {
	  AF=ra.AF;
	  if(AF==2||AF==26) {						// IPv4 or IPv6
	   saddrin=ra.pS;
	   if(hcsock.getNameInfo(saddrin,NO,0,1025,PO,0,32,10)==0&&
	      hcsock.connectSocket(saddrin,null,pCD)==0) {		// now do the connect
		OK=1;
		break;
	   }
	  }
	 }

	 hcsock.freeAddrInfo(rp);

	 if(OK==0)
	  return(-8545);

	 return(0);
}

/**********************************************************************************************************/
/*
 * request x11 forwarding with a fake cookie; the real one is substituted when the server connects
 */

public static int  SSH_X11RequestFwdWithSpoofing(HSSHCON pConnStrucPtr,int CH,byte[] PA,byte PF[],int SS){
	// The real cookie PF is hex. A random fake cookie of the same length is sent instead, and both
	// are kept on the channel for SSH_X11OpenHelper. For example 32 hex digits give 16 bytes and
	// need a 33 byte hex buffer with terminator.
	int					CookieLen=-1,ret=0,i,n,SI=0;
	int[]				si=new int[1];

	 if(pConnStrucPtr==null)
	  return(-1);

	  if((ret=SSH_GetCfgX11DisplayInfo(pConnStrucPtr,null,null,si))!=0)
	   return(ret);
	SI=si[0];

	HCHAN pC=null;			// store spoofing data

	if((pC=SSHChannelLookup(pConnStrucPtr,CH))==null)
	 	return(-8550);

		// Old cookies are cleared first, so an early return leaves no stale pair that
		// SSH_FindX11AuthDataChannel could match.
		pC.pXA=null;
		pC.pXS=null;
		pC.pXF=null;
		pC.XS=0;
		pC.XF=0;

	if((pC.pXA=hstring.duplicateBytes(PA,0))==null)
	 return(-2);

	byte[] RealCookie;
			if((i=hstring.byteLength(PF,0))<=0) {
	  return(-8551);
	}

	n=i/2;
	if((RealCookie=new byte[n])==null)
		return(-2);

	if((CookieLen=hstrhlp.HexAsciizToBinStr(PF,0,i,RealCookie,0,n,null))<=0)
	 return(-8551);

	 pC.pXS=RealCookie;		// store reference to real cookie
	 pC.XS=CookieLen;

	byte [] FakeCookie;
	if((FakeCookie=new byte[CookieLen])==null)
		return(-2);

	 if((ret=rn2.SecDrbgRandBytes(FakeCookie,0,CookieLen))!=0)		// fake cookie
	  return(ret);

		pC.pXF=FakeCookie;		// store reference to fake cookie
		pC.XF=CookieLen;

	// reformat fake cookie for transmission

	i=CookieLen*2+1;

	byte[] FakeHex;
	if((FakeHex=new byte[i])==null)
	 return(-2);
	if(hstrhlp.BinToAsciizHexStr(FakeCookie,0, CookieLen,FakeHex,0, i)<=0) {
	 return(-8552);
	}

	 // pPTS is held here because SSHChannelRequestStart does not take it.
	 synchronized(pConnStrucPtr.pPTS) {

	 if((ret=SSHChannelRequestStart(pConnStrucPtr,CH,hstring.toByteArray("x11-req"),1))!=0) {}
	 else {

	  	if(SS!=0)					// single connection
	  	 SS=1;

	  if((ret=hsshpkt.SSH_PktPutByte(pConnStrucPtr,SS))!=0) {}
	  else if((ret=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,PA,0))!=0) {}
	  else if((ret=hsshpkt.SSH_PktPutAsciizString(pConnStrucPtr,FakeHex,0))!=0) {}
	  else if((ret=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,SI))!=0) {}
	  else
	   ret=hsshpkt.SSH_PktSend(pConnStrucPtr);
 	 }
	}


	 if(ret==0)
 	 ret=hsshpkt.SSH_PktWriteWait(pConnStrucPtr);

	 return(ret);
}

/**********************************************************************************************************/
// per-channel work before packet output: finish half closes, x11 setup and socks decoding

public static int  SSHPreprocessChannels(HSSHCON  pConnStrucPtr) {
	// Runs before output: state 4 finishes a deferred write shutdown once output is drained (for a
	// stream, once its reader has seen the end), state 7 runs the cookie check, and state 13
	// decodes SOCKS.
	int 					CI=0;
	HCHAN				pCh=null;

	 synchronized(pConnStrucPtr.pCS) {

	 while(CI<pConnStrucPtr.Us) {
	 													// scan all channels in slot list
	  if((pCh=pConnStrucPtr.pCA[CI++])==null)
	   continue;

	  switch(pCh.CS) {
	  case 4:
	   if(pCh.OS ==1&&hsshbuf.FifoGetDataCnt(pCh.pOF)==0) {
		if(pCh.FS!=null)
		 SSH_ShutdownSockWrite(pCh);
		else if(pCh.ws!=null&&((hsshistr)pCh.ws).GetCloseState()==0)
		 break;						// its reader has not yet seen the end
		pCh.OS =3;
	   }
	   break;

	  case 7:
	  	synchronized(pCh.pSO) {
			SSHChannelPreX11Open(pCh);
		}
	  	break;

	  case 13:
	  	synchronized(pCh.pSO) {
	    	SSH_ChannelPreDynamic(pCh);
		}
	   break;

	  default:
	   break;
	  }
	 }
	}
	 return(0);
}

/**********************************************************************************************************/
// per-channel work after packet dispatch

public static int  SSHPostProcessChannels(HSSHCON  pConnStrucPtr) {
	// Locks are taken in the order pCS, pSO, then pCO inside SSHChannelNew.
	int 					CI=0;
	HCHAN				pCh;
	 synchronized(pConnStrucPtr.pCS) {


	 while(CI<pConnStrucPtr.Us) {
	  // pCA is reread each round, since creating a channel here may replace the table.
	  if((pCh=pConnStrucPtr.pCA[CI++])==null)
	   continue;

	  switch(pCh.CS) {
	  case 2:			// was waiting for local TCP socket
	   if((pCh.SF&4)!=0) {		// now ready for bind-client-transfer ?
			synchronized(pCh.pSO) {
	    	pCh.SF&=~4;
			SSHChannelPostPortListener(pCh);
	   		if((pCh.CEF&4)!=0) {
	  				synchronized(pCh.CRW) {
		   			if(pCh.REC==0)
		    		 	pCh.REC++;
		   			pCh.CRW.notify();
	   		  }
			}
	   	}
		}
	   break;
	  case 4:
	  case 13:
	  	synchronized(pCh.pSO) {
			SSH_ChannelPostOpen(pCh);
		}
		break;
	  case 12:			// forwarded channel connected locally?
	  	if((pCh.SF&8)!=0) {
		 	synchronized(pCh.pSO) {
				SSH_ChannelPostConnecting(pCh);
			}
		}
		break;
	  default:
	   break;
	  }
	 }
	}
	return(0);
}

/**********************************************************************************************************/
// dead channel removal must be done here

public static int SSHProcessChannelsCleanup(HSSHCON  pConnStrucPtr) {
	// Us is reread each round because unlinking shrinks it. After removals SEW is signalled, so
	// another pass runs at once.
	int 					CI=0,Removed=0;
	HCHAN				pCh=null;

	synchronized(pConnStrucPtr.pCS) {

	 while(CI<pConnStrucPtr.Us) {
	  if((pCh=pConnStrucPtr.pCA[CI++])==null)
	   continue;

	  if(SSH_ChannelDead(pCh,1)>0) {
	   Removed=1;
			SSHUnlinkFreeChannelStruc(pCh);
	  }
	 }
	}
	if(Removed!=0) {
			synchronized(pConnStrucPtr.SEW) {
						if(pConnStrucPtr.SVC==0)
				  		pConnStrucPtr.SVC++;
			   			pConnStrucPtr.SEW.notify();
	   		}
	}

	return(0);
}

/**********************************************************************************************************/
/*
 * reply SSH_MSG_UNIMPLEMENTED for the sequence number of the current packet
 */

public static int SSH_DispProtoErrCb(HSSHCON  pConnStrucPtr) {
	// DS is the sequence number set by SSHPacketDispatchProc. Any failure becomes -8585.
	int			op;
	 synchronized(pConnStrucPtr.pPTS) {

	 if((op=hsshpkt.SSH_PktStart(pConnStrucPtr,3))!=0||
	    (op=hsshpkt.SSH_PktPutBit32(pConnStrucPtr,pConnStrucPtr.DS))!=0)
	  {}
	 else
	  op=hsshpkt.SSH_PktSend(pConnStrucPtr);
	 }

	if(op==0)
	 op=hsshpkt.SSH_PktWriteWait(pConnStrucPtr);

	if(op!=0)
	  op=-8585;

	return(op);
}

/**********************************************************************************************************/
// hand a received packet over to a thread reading packets directly

private static int SSHPacketDirectRxProc(HSSHCON  pConnStrucPtr) {
	// When a packet is found, its id goes to PRM and PDR is cleared so dispatch resumes. Returns
	// -8593 if no reader waits (PCF bit 1).
	int						ret;
	int[]	 					pSeqNo=new int[1];

	 if((pConnStrucPtr.PRF&8)==0) {				// packet pending?
	  return(0);
	 }
	 if((pConnStrucPtr.PRF&4)!=0)
	  return(-8592);

	 synchronized(pConnStrucPtr.pPRS) {
	  ret=hsshpkt.SSH_PktReadPollSeqnr(pConnStrucPtr,pSeqNo);
	 }
	 if(ret<0)
	  return(ret);

	 if(ret==0) {
	 	synchronized(pConnStrucPtr.pPRS) {
		 if((pConnStrucPtr.PEF&4)!=0) {
		  	synchronized(pConnStrucPtr.PRW) {
		   			if(pConnStrucPtr.REC==0)
		    	 pConnStrucPtr.REC++;
		   			pConnStrucPtr.PRW.notify();
	   			}
		 }
		}
	   return(0);
	 }

 	pConnStrucPtr.PRM=ret;

	 pConnStrucPtr.PDR =0;
	 if((pConnStrucPtr.PCF&1)!=0) {
	  synchronized(pConnStrucPtr.RCW) {
	   if(pConnStrucPtr.RCC==0)
	    pConnStrucPtr.RCC++;
	   pConnStrucPtr.RCW.notify();
	  }
	 }else
	  return(-8593);

	 return(0);
}

/**********************************************************************************************************/
/*
 * dispatch the pending packet to the handler for the current dispatch mode (1=kex, 2=auth, 3=connection)
 */

private static int SSHPacketDispatchProc(HSSHCON pConnStrucPtr)
{
	// Dispatches at most one pending packet per call. A handler runs only when the table entry is
	// nonzero, has the bit for the current mode and, if it has both 0x20 and 0x80, ARe is set. Any
	// other packet goes to the error handler of the mode. A nonzero return ends the supervisor
	// loop. While a waiting owner (DEF bit 1) has not yet taken a finished phase (DD set), no
	// packet is dispatched: the next one stays pending until the owner has set the next mode.
	int					op,mode,DA=0,ctl,hnd;
	int					pSeqNo[]=new int[1];

	if(pConnStrucPtr.DD!=0&&(pConnStrucPtr.DEF&1)!=0)
	 return(0);

	mode=pConnStrucPtr.DM;

	synchronized(pConnStrucPtr.pPRS) {
	if((pConnStrucPtr.PRF&8)!=0)
		DA=1;
	}

	 if(DA==0)
	  return(0);

	if((pConnStrucPtr.PRF&4)!=0)
	 return(-8575);

	synchronized(pConnStrucPtr.pPRS) {
	op=hsshpkt.SSH_PktReadPollSeqnr(pConnStrucPtr,pSeqNo);
	}
	if(op<0)
	 return(op);

	if(op==0) {								// op==0 means no more packets to dispatch.
	 	synchronized(pConnStrucPtr.pPRS) {
		 if((pConnStrucPtr.PEF&4)!=0) {
		  synchronized(pConnStrucPtr.PRW) {
		   			if(pConnStrucPtr.REC==0)
		    			 pConnStrucPtr.REC++;
		   			pConnStrucPtr.PRW.notify();
	   			}
		 }
		}
	   return(0);
	}

	pConnStrucPtr.DMI=op;
	pConnStrucPtr.DS =pSeqNo[0];

	// Ids of 128 and above are outside the table and are always treated as not allowed.
	if(op>=128)
	 ctl=0;
	else
	 ctl=DispCtlTab[op]&0xff;

	// The mode bit is 16<<(mode-1): mode 1 tests 0x10, mode 2 tests 0x20 and mode 3 tests 0x40.
	if(ctl!=0&&(ctl&(16<<(mode-1)))!=0&&((ctl&0x20)==0||(ctl&0x80)==0||pConnStrucPtr.ARe!=0)) {
	 hnd=ctl&0xf;
	 // An entry allowed in mode 1 is sent to the key exchange handlers even in connection mode, so
	 // a re-key can run without leaving mode 3.
	 if(mode==3&&(ctl&0x10)!=0)			// key exchange during connection
	  mode=1;
	 switch(mode) {
	 case 1:
	  switch(hnd) {
	  case 1:
	   op=hsshkex.SSH_KexInputCb(pConnStrucPtr);
	   break;
	  case 2:
	   op=hsshkex.SSH_KexInputNewKeysCb(pConnStrucPtr);
	   break;
	  case 3:
	   if(pConnStrucPtr.KE==0)
		op=hsshkex.SSH_KexInputKexDhKexGexReplyCb(pConnStrucPtr);
	   else
		op=hsshkex.SSH_KexInputGexGroupCb(pConnStrucPtr);
	   break;
	  case 4:
	   op=hsshkex.SSH_KexInputKexDhKexGexReplyCb(pConnStrucPtr);
	   break;
	  default:
	   return(-8580);
	  }
	  break;
	 case 2:
	  switch(hnd) {
	  case 1:
	   op=hsshcon2.SSH_AuthFailCb(pConnStrucPtr);
	   break;
	  case 2:
	   op=hsshcon2.SSH_AuthSuccessCb(pConnStrucPtr);
	   break;
	  case 3:
	   op=hsshcon2.SSH_DispAuthBannerCb(pConnStrucPtr);
	   break;
	  case 4:
	   if(pConnStrucPtr.ARe==1)
		op=hsshcon2.SSH_AuthPubkeyOkCb(pConnStrucPtr);
	   else if(pConnStrucPtr.ARe==2)
		op=hsshcon2.SSH_AuthInteractInfoCb(pConnStrucPtr);
	   else
		return(-8583);
	   break;
	  default:
	   return(-8581);
	  }
	  break;
	 case 3:
	  switch(hnd) {
	  case 2:
	   op=SSH_ClientInputGlobalRequestCb(pConnStrucPtr);
	   break;
	  case 3:
	   op=SSH_ClientInputChannelOpenCb(pConnStrucPtr);
	   break;
	  case 4:
	   op=SSH_ChannelInputOpenConfirmCb(pConnStrucPtr);
	   break;
	  case 5:
	   op=SSH_ChannelInputOpenFailureCb(pConnStrucPtr);
	   break;
	  case 6:
	   op=SSH_ChannelInputWindowAdjustCb(pConnStrucPtr);
	   break;
	  case 7:
	   op=SSH_ChannelInputDataCb(pConnStrucPtr);
	   break;
	  case 8:
	   op=SSH_ChannelInputExtDataCb(pConnStrucPtr);
	   break;
	  case 9:
	   op=SSH_ChannelInputIEofCb(pConnStrucPtr);
	   break;
	  case 10:
	   op=SSH_ChannelInputOCloseCb(pConnStrucPtr);
	   break;
	  case 11:
	   op=SSH_ClientInputChannelReqCb(pConnStrucPtr);
	   break;
	  case 12:
	   op=SSH_ChannelSuccessCb(pConnStrucPtr);
	   break;
	  default:
	   return(-8582);
	  }
	  break;
	 default:
	  return(-8576);
	 }
	}
	else {									// message not allowed in this mode
	 switch(mode) {
	 case 1:
	  op=hsshkex.SSH_KexProtoErrCb(pConnStrucPtr);
	  break;
	 case 2:
	  op=hsshcon2.SSH_DispAuthMsgIDErrCb(pConnStrucPtr);
	  break;
	 case 3:
	  // Ids up to 49 belong to the transport layer, so in connection mode they go through the key
	  // exchange error path. Higher ids get SSH_MSG_UNIMPLEMENTED.
	  if(op<=49)
	   op=hsshkex.SSH_KexProtoErrCb(pConnStrucPtr);
	  else
	   op=SSH_DispProtoErrCb(pConnStrucPtr);
	  break;
	 default:
	  return(-8576);
	 }
	}

	 pConnStrucPtr.DRe =op;							// store result always!
	 // If an owner waits (DEF bit 1), the error is handed to it and the loop goes on. If no owner
	 // waits, -8577 ends the supervisor.
	 if(op!=0) {
	  //---------------------------------------------------------------------------------
	  // callback returned fatal error code. let a waiting owner terminate
	  //---------------------------------------------------------------------------------
	  	if((pConnStrucPtr.DEF&1)!=0) {
		 synchronized(pConnStrucPtr.DSW) {
		  if(pConnStrucPtr.DEC==0)
		   pConnStrucPtr.DEC++;
		  pConnStrucPtr.DSW.notify();
	  	 }
		 return(0);
		}
		return(-8577);
	 }

	if(pConnStrucPtr.DD!=0) {
	 	if((pConnStrucPtr.DEF&1)!=0) {
		 synchronized(pConnStrucPtr.DSW) {
		  if(pConnStrucPtr.DEC==0)
		   pConnStrucPtr.DEC++;
		  pConnStrucPtr.DSW.notify();
	  	 }
		}
		return(0);
	}
	 	// pPRS is taken before pPSR. If raw input is still queued in pRS, SEW is signalled so the
	 	// next pass starts without the 3 second wait. The pending flag is cleared only when pRS is
	 	// empty.
	 	synchronized(pConnStrucPtr.pPRS) {
		 synchronized(pConnStrucPtr.pPSR) {
		 if((pConnStrucPtr.PEF&4)!=0) {
		  synchronized(pConnStrucPtr.PRW) {
		   			if(pConnStrucPtr.REC==0)
		    			 pConnStrucPtr.REC++;
		   			pConnStrucPtr.PRW.notify();
	   			}
		 }
		 if(hsshbuf.FifoGetDataCnt(pConnStrucPtr.pRS)!=0) {
		  synchronized(pConnStrucPtr.SEW) {
			if(pConnStrucPtr.SVC==0)
			 pConnStrucPtr.SVC++;
			pConnStrucPtr.SEW.notify();
		   }
		 }
		 else
		  pConnStrucPtr.PRF&=~8;

		}}
	return(0);
}

/**********************************************************************************************************/
/*
 * supervisor loop: wait for a wakeup, dispatch packets and process channels until termination
 */

public static int SSHSupervisorProc(HSSHCON pConnStrucPtr) {
	// Body of the supervisor thread. Each wakeup runs one pass: dispatch, preprocess, postprocess,
	// output poll, cleanup. The output poll runs before cleanup: an EOF sent in this pass sets IS
	// to 3, so SSH_ChannelDead can send the close after it in the same pass.
	int 					DRe;
	HSSHCCFC				pCfS;

	 //---------------------------------------------------------------------------------
	 // assert one client config is accessible
	 //---------------------------------------------------------------------------------

	 if((pCfS= pConnStrucPtr.pCfS)==null) {
	  return(-1);
	 }

	 //---------------------------------------------------------------------------------
	 // set ONLINE | RUNNING flags and wakeup caller
	 //---------------------------------------------------------------------------------
	pConnStrucPtr.STF|=1;
	pConnStrucPtr.STF|=2;
	if((pConnStrucPtr.SEF&1)!=0) {
	synchronized(pConnStrucPtr.SSW) {
		if(pConnStrucPtr.SSC==0)
		 pConnStrucPtr.SSC++;
		pConnStrucPtr.SSW.notify();
	  }
	 }

	//---------------------------------------------------------------------------------
	// enter worker loop
	//---------------------------------------------------------------------------------

	DRe=0;

	for(;;) {
		int signaled=0;

	synchronized(pConnStrucPtr.SEW) {
		 		// SVC is a wakeup counter that notifiers raise only from 0 to 1. Any number of
		 		// wakeups that arrive before the wait therefore lead to a single pass, and a
		 		// signal sent before the wait is not lost.
		 		for(;;) {
		   			 try {
		  			if(pConnStrucPtr.SVC==0)
	    					pConnStrucPtr.SEW.wait(3000);
		   			 }
					 catch(InterruptedException e)
		   			 {
						System.out.print("*!*");
						continue;
		   			 }

		  			if(pConnStrucPtr.SVC!=0) {
		   				pConnStrucPtr.SVC--;
						signaled=1;
		  			}
					break;
		 }
		}	 // SEW

		// on timeout only leave when termination was requested
		if(signaled==0) {
			// A 3 second timeout without a signal runs no pass. It only checks for a termination
			// request (STF bit 8).
			if((pConnStrucPtr.STF&8)==0)
				continue;
			DRe=0;
			break;
	   	}

		//---------------------------------------------------------------------------------
		// we have a new input packet, perform logic scan
		//---------------------------------------------------------------------------------

		if((pConnStrucPtr.PRF&4)!=0) {
			DRe=-8590;
			break;
		}

		if((pConnStrucPtr.PTF&4)!=0) {
			DRe=-8591;
			break;
		}

		DRe=0;

synchronized(pConnStrucPtr.pDS) {

	// While PDR is set, a direct reader owns the next packet and normal dispatch is suspended.
	if(pConnStrucPtr.PDR!=0) {											// packet wanted by a direct reader
	  DRe=SSHPacketDirectRxProc(pConnStrucPtr);
	}
	else if(pConnStrucPtr.DM!=0) {
	  DRe=SSHPacketDispatchProc(pConnStrucPtr);
	}

}

		 if(DRe!=0) break;

		DRe=SSHPreprocessChannels(pConnStrucPtr);
		 if(DRe!=0) break;

		DRe=SSHPostProcessChannels(pConnStrucPtr);
		 if(DRe!=0) break;

		DRe=SSH_ChannelOutputPoll(pConnStrucPtr);
		 if(DRe!=0) break;

		DRe=SSHProcessChannelsCleanup(pConnStrucPtr);
		 if(DRe!=0) break;

		// check if connection has started closing and exit.

		if((pConnStrucPtr.STF&8)!=0) {
			DRe=0;
			break;
		}
	}

	 // Channels and their threads are closed before the packet layer.
	 SSH_CloseAllChannels(pConnStrucPtr);

		hsshpkt.SSH_PktClose(pConnStrucPtr);

	 //---------------------------------------------------------------------------------
	 // wake up waiting threads and pass the result code
	 //---------------------------------------------------------------------------------
		synchronized(pConnStrucPtr.pDS) {
			if((pConnStrucPtr.DEF&1)!=0) {		// pending wait for result assumed
				pConnStrucPtr.DRe=DRe;
				synchronized(pConnStrucPtr.DSW) {
					 if(pConnStrucPtr.DEC==0) {					// wake the caller up
					  pConnStrucPtr.DEC++;
					 }
					 pConnStrucPtr.DSW.notify();
	  	 	}
			}

	 		if((pConnStrucPtr.PCF&1)!=0) {
				 pConnStrucPtr.PRe=DRe;
				 synchronized(pConnStrucPtr.RCW) {
					 if(pConnStrucPtr.RCC==0) {
					  pConnStrucPtr.RCC++;
					 }
					 pConnStrucPtr.RCW.notify();
				 }
			}

	 		if((pConnStrucPtr.PCF&2)!=0) {

				synchronized(pConnStrucPtr.TCW) {
		   			if(pConnStrucPtr.TCC==0)
		    		 pConnStrucPtr.TCC++;
		   			pConnStrucPtr.TCW.notify();
	   			}
			}
	 }

	 // STF bit 4 is set last, under pCO. A canceller that sees it knows all cleanup above has
	 // finished, so it will not stop this thread.
	 synchronized(pConnStrucPtr.pCO) {
	  pConnStrucPtr.STF|=4;						// supervisor finished
	  if((pConnStrucPtr.SEF&2)!=0) {
			synchronized(pConnStrucPtr.SXW) {
		   		if(pConnStrucPtr.SXC==0)
		    	 pConnStrucPtr.SXC++;
		   		pConnStrucPtr.SXW.notify();
	   		}
		 }
	}

	 return(DRe);
}

/**********************************************************************************************************/

@Override
public void run() {

		// The result is not returned here. SSHSupervisorProc passes it to the waiting threads
		// through DRe and PRe.
		SSHSupervisorProc(pConnStrucPtr);

}

/**********************************************************************************************************/
// TN: 1=input, 2=output, 3=listen, 4=connect thread

public static int SSH_CancelChannelThread(HCHAN pChan,int TN) {
	// Threads 1, 3 and 4 use the read slot (hRT, CRW). Only thread 2 uses the write slot, as in
	// SSH_CreateChannelThread. Returns 0 for any valid TN, also when the thread had to be stopped.
	int				Running=0, CEP=0, ttbit, sfbit, tcbit, tsbit, tebit;

	switch(TN) {
	case 1:
	 ttbit=1;
	 sfbit=3;
	 tsbit =1;
	 tebit =1;
	 tcbit=3;
	 CEP=0;
	 break;
	case 2:
	 ttbit=2;
	 sfbit=3;
	 tsbit =2;
	 tebit =2;
	 tcbit=3;
	 CEP=1;
	 break;
	case 3:
	 ttbit=4;
	 sfbit=4;
	 tsbit =4;
	 tebit =4;
	 tcbit=4;
	 CEP=0;
	 break;
	case 4:
	 ttbit =8;
	 sfbit=8;
	 tsbit  =8;
	 tebit  =8;
	 tcbit =8;
	 CEP =0;
	 break;
	default:
	 return(-8460);
	}

	// CXW must exist before the cancel bits are set, since the exiting thread signals it.
	pChan.CXW=new Object();
	if(pChan.CXW==null)	return(-8464);

	synchronized(pChan.pSO) {

	pChan.CEF|=2;								// put exit cond
	pChan.CEF&=~0x20;
	pChan.XEC=0;
	pChan.TC|=tcbit;									// SET THREAD CONDITION TO CANCEL
	pChan.SF&=~sfbit;
	// Waiting is needed only for a thread that is tracked (TT), has started (TS) and has not
	// exited (TE).
	if((pChan.TT&ttbit)!=0&&(pChan.TS&tsbit)!=0&&(pChan.TE&tebit)==0)
	 Running=1;
	}

	// if started, wake the thread and wait for its exit
	if(Running!=0) {

	synchronized(pChan.pSO) {		// WAKEUPS

	if(CEP==0) {
	 if((pChan.CEF&4)!=0) {				// notify read thread again
	  synchronized(pChan.CRW) {
	   if(pChan.REC==0)
	    pChan.REC++;
	   pChan.CRW.notify();
	}
	 }
	}
	else {
	 if((pChan.CEF&8)!=0) {				// notify write thread again
	  synchronized(pChan.CWW) {
	   if(pChan.WEC==0)
	    pChan.WEC++;
	   pChan.CWW.notify();
	}
	 }
	}

	// Closing the socket makes blocked socket reads and writes return, so the stream threads can
	// see the cancel request.
	if(TN==1||TN==2) {														// clean up resources
	 if(pChan.FS!=null) {
	  hcsock.closeSocket(pChan.FS);
	  pChan.FS=null;
	 }
	}
	else if(TN==3&&pChan.LS!=null) {
	  hcsock.CloseServerSocket(pChan.LS);
	  pChan.LS=null;
	}
	}		// WAKEUPS

	 synchronized(pChan.CXW) {
	  for(;;) {
	   try
	   {
	    if(pChan.XEC==0)
		 pChan.CXW.wait(20000);
	   }
	   catch(InterruptedException e)
	   {
		System.out.print("*!*");
		continue;
	   }
	   if(pChan.XEC!=0) {					// new return value available
		pChan.XEC--;
	   }
	   break;
      	 }
	}		// CXW

	 // A thread that reported its exit is not stopped, even if the 20 second wait ran out.
	 if((pChan.TE&tebit)!=0)					// thread exited by itself
	  Running=0;
	}

	synchronized(pChan.pSO) {
	 pChan.CEF&=~2;
	 pChan.XEC=0;
	}
	pChan.CXW=null;

	if(Running!=0) {
	 	synchronized(pChan.pSO) {
		if(CEP==0) {
		  pChan.hRT.stop();
		  pChan.hRT=null;
		}
		else {
		  pChan.hWT.stop();
		  pChan.hWT=null;
		}
	}}

	// free supervisor thread's part of stream thread structure

	synchronized(pChan.pSO) {
		if(CEP==0) {
		 pChan.CRW=null; pChan.hRT=null;
		}
		else {
		 pChan.CWW=null; pChan.hWT=null;
		}
		pChan.TT&=~ttbit;
		pChan.SF&=~sfbit;
		pChan.TS&=~tsbit;
		pChan.TE&=~tebit;
	}

	 return(0);
}

/**********************************************************************************************************/

public static int SSH_CancelChannelThreads(HCHAN pChan) {
	// Only zero or nonzero is meaningful, because the results are ORed together.
	int ret=0;
	if((pChan.TT&1)!=0)
	 ret|= SSH_CancelChannelThread(pChan,1);		// clears TT on finish
	if((pChan.TT&2)!=0)
	 ret|= SSH_CancelChannelThread(pChan,2);
	if((pChan.TT&4)!=0)
	 ret|= SSH_CancelChannelThread(pChan,3);
	if((pChan.TT&8)!=0)
	 ret|= SSH_CancelChannelThread(pChan,4);
	return(ret);
}

/**********************************************************************************************************/
// SW: 0=don't wait, 2=wait up to TT ms for the thread's start transition

private static int SSH_InitChannelThread(HCHAN pChan,int T,int RW,int SW,int TT,int[] pWR) {
	// RW 0 fills the read slot (CRW, hRT); any other RW fills the write slot (CWW, hWT). The
	// thread is started only on the synchronizing path. SW 2 waits up to TT ms (60000 when TT is
	// 0) for the thread to signal CSW.
	Thread hT=null;
	int Ex=0;

	pWR[0]=0;

	 if(RW==0) {
	  pChan.CRW=new Object();
	  if(pChan.CRW==null)
	   return(-8461);
	 }
	 else {
	  pChan.CWW=new Object();
	  if(pChan.CWW==null)
	  return(-8461);
	 }

	hT=new Thread(new hchanthr(pChan,T));
	if(hT==null) {
	 if(RW==0)
	  pChan.CRW=null;
	 else
	  pChan.CWW=null;
	 return(-8462);
	}

	if(RW==0)
	 pChan.hRT=hT;
	else
	 pChan.hWT=hT;

	if(SW==0)					// don't synchronize
	return(0);

	 Ex=0;

	 // CSW and CEF bit 1 are armed before the start, so a start signal sent at once is not lost.
	 if(SW==2) {
	  pChan.CSW=new Object();
	  if(pChan.CSW==null)
	   Ex=-8464;
	  else {
	   // arm the cv
	   synchronized(pChan.pSO) {
	    pChan.CEF|=1;
	    pChan.SEC=0;
	   }
	  }
	 }

	 if(Ex==0) {
		hT.start();

	 Thread.yield();

	 if(SW==2) {

	 	if(TT==0)
		 	TT=60000;
		int timedout=0;					// limit waiting to TT milliseconds

		 synchronized(pChan.CSW) {
		  for(;;) {
		   try{
			if(pChan.SEC==0)
		 	 pChan.CSW.wait(TT);
		   }
		   catch(InterruptedException e){
			System.out.print("*!*");
			continue;
		   }
		   if(pChan.SEC!=0) {
			pChan.SEC--;
		   }
		   else
			timedout=1;					// timeout reached
		   break;
		  }
		 }

		if(timedout==0)
		pWR[0]=1;
		else
		Ex=-8467;
	 }
	 }
	if(SW==2) {

	 // disable cv
	synchronized(pChan.pSO) {
	 pChan.CSW=null;
	 pChan.CEF&=~1;
	 pChan.SEC=0;
	}
   }


	 	if(Ex!=0) {
		if(RW==0) {
	   		pChan.CRW=null;
	  		}
	 		else {
	  			pChan.CWW=null;
			}
		}
	 	else {
		 // CEF bits 4 and 8 gate every notify of CRW and CWW. They are set only once the thread
		 // runs, so no one signals a wait object that is about to be dropped.
		 synchronized(pChan.pSO) {
		  if(RW==0)
		   pChan.CEF|=0x24;
		  else
		   pChan.CEF|=0x28;
		 }
		}


	 	return(Ex);
}

/**********************************************************************************************************/
// CX: 1=input, 2=output, 3=listen, 4=connect thread; SN=2 waits for the start transition and checks the result

public static int SSH_CreateChannelThread(HCHAN pChan,int CX,int SN,int TT,int[] pWR,int[] pWX)
{
	// With SN 2, a thread that is missing, has exited or has not started is cancelled and given 4
	// seconds. It is stopped if it still runs. The call then returns -8466, with the thread's
	// status in pWR and its result in pWX.
	int ttbit,tsbit,tebit,tcbit,TRW;
	int Ex;
	int[] pWS=new int[1];

	if(pWR!=null) pWR[0]=0;
	if(pWX!=null) pWX[0]=0;

	switch(CX) {
	case 1:
	 ttbit=1;
	 tsbit=1;
	 tebit=1;
	 tcbit=1;
	 TRW=0;
	 break;
	case 2:
	 ttbit=2;
	 tsbit=2;
	 tebit=2;
	 tcbit=2;
	 TRW=1;
	 break;
	case 3:
	 ttbit=4;
	 tsbit=4;
	 tebit=4;
	 tcbit=4;
	 TRW=0;
	 break;
	case 4:
	 ttbit=8;
	 tsbit=8;
	 tebit=8;
	 tcbit=8;
	 TRW=0;
	 break;
	default:
	 return(-8460);
	}

	synchronized(pChan.pSO) {

	// Cleared so that a cancel bit or status left by an earlier thread of the same kind is not
	// taken as this thread's.
	pChan.TC&=~tcbit; 	// remove any previous cancel request
	if(TRW==0) {
	 pChan.TRS=0;
	 pChan.TRE=0;
	}
	else {
	 pChan.TWS=0;
	 pChan.TWE=0;
	}
	}


	 if((Ex=SSH_InitChannelThread(pChan,CX,TRW,SN,TT,pWS))!=0)
	  	return(Ex);

	if(SN!=2)
	 	return(0);

	// now check state of executing thread since it may have exited immediately.

	int nowork=0,exitst=0,exitcode=0;
	synchronized(pChan.pSO) {
	// exitst is 1 when the thread is no longer tracked, 2 or the thread's own status when it has
	// exited, and 3 when it never started.
	if((pChan.TT&ttbit)==0)
	 exitst=1;
	else if((pChan.TE&tebit)!=0) {
	  exitst=2;
	  if(TRW==0) {
	   if(pChan.TRS!=0)
		exitst=pChan.TRS;
	   exitcode=pChan.TRE;
	  }
	  else {
	   if(pChan.TWS!=0)
		exitst=pChan.TWS;
	   exitcode=pChan.TWE;
	  }

	  // A connect thread (CX 4) that exited with result 0 has finished its work and counts as
	  // success.
	  if(CX==4&&exitcode==0)
	   nowork=2;						// not an error
	 }
	 else if((pChan.TS&tsbit)==0) {
	  exitst=3;
	  nowork=1;
	 }
	 else
	  nowork=2;						// running
	}

	if(nowork==2)
	 return(0);

	if(nowork!=0) {
	 synchronized(pChan.pSO) {
	  pChan.TC|=tcbit;
	 }

	 try{
	  Thread.sleep(4000);
	 }
	 catch(InterruptedException e){}

	 synchronized(pChan.pSO) {
	  if((pChan.TE&tebit)==0) {		// if still running, forcibly stop
	   Thread hT;
	   if(TRW==0)
	    hT=pChan.hRT;
	   else
	    hT=pChan.hWT;
	   hT.stop();
	  }
	 }
	}

	 if(TRW==0) {
	 	pChan.hRT=null;
	  pChan.CRW=null;
	 }
	 else {
	 pChan.hWT=null;
	  pChan.CWW=null;
	 }
	 if(pWR!=null)
	    pWR[0]=exitst;
	 if(pWX!=null)
	    pWX[0]=exitcode;
	 return(-8466);
}

/**********************************************************************************************************/
// TN: 0=read stream, 1=write stream, 2=error stream

public static int SSHForceCloseStream(HCHAN pChan,int TN) {
	// TN 0 closes rs, 1 closes ws, 2 closes es. An already closed stream is only dropped. A
	// running stream thread is woken and given 2 seconds. Returns -8471 only if the thread neither
	// signalled nor exited in that time, and 0 otherwise, also when there was nothing to close.
	int 					ttbit,tcbit,tebit,Done;

	if(pChan==null)
	 return(-1);

	switch(TN) {
	case 0:
	 ttbit=16;
	 tcbit=16;
	 tebit=16;
	 break;
	case 1:
	 ttbit=32;
	 tcbit=32;
	 tebit=32;
	 break;
	case 2:
	 ttbit=64;
	 tcbit=64;
	 tebit=64;
	 break;
	default:
	 return(-8470);
	}

	pChan.CXW=new Object();
	if(pChan.CXW==null)	return(-2);

	Done=1;

	synchronized(pChan.pSO) {
	check: {
	if(TN==0) {
	 OutputStream rs;
	 if((rs=pChan.rs)==null)
	  break check;
	 if(((hsshostr)rs).GetCloseState()!=0) {
	  pChan.rs = null;
	  break check;
	 }
	  ((hsshostr)rs).ForceClose();
	  // Input is marked finished, so the output poll and SSH_ChannelDead stop waiting for it.
	  pChan.IS = 3;
	}
	else if(TN==1)
	{
	 InputStream ws;
	 if((ws=pChan.ws)==null)
	  break check;
	 if(((hsshistr)ws).GetCloseState()!=0) {
	  pChan.ws = null;
	  break check;
	 }
	  ((hsshistr)ws).ForceClose();
	  pChan.OS = 3;
	}
	else {
	 InputStream es;
	 if((es=pChan.es)==null)
	  break check;
	 if(((hsshistr)es).GetCloseState()!=0) {
	  pChan.es = null;
	  break check;
	 }
	  ((hsshistr)es).ForceClose();
	  // Closing the error stream also ends the output state.
	  pChan.OS = 3;
	}

	pChan.TC |=tcbit;

	if((pChan.TT&ttbit)!=0) {				// only if "running"

	pChan.CEF|=2;

	if(TN==0&&(pChan.CEF&4)!=0) {						// notify read thread again
	  synchronized(pChan.CRW) {
	   if(pChan.REC==0)
	    pChan.REC++;
	   pChan.CRW.notify();
	  }
	}
	else if(TN==1&&(pChan.CEF&8)!=0) {						// notify write thread again
	  synchronized(pChan.CWW) {
	   if(pChan.WEC==0)
	    pChan.WEC++;
	   pChan.CWW.notify();
	  }
	}
	else if(TN==2&&(pChan.CEF&0x10)!=0) {						// notify error thread again
	  synchronized(pChan.CEW) {
	   if(pChan.EEC==0)
	    pChan.EEC++;
	   pChan.CEW.notify();
	  }
	}

	Done=0;
   }
	}
	}

	if(Done==0) {

	int timedout=0;
	 synchronized(pChan.CXW) {

	  for(;;) {
	   try
	   {
	    if(pChan.XEC==0)
		 pChan.CXW.wait(2000);
	   }
	   catch(InterruptedException e)
	   {
		System.out.print("*!*");
		continue;
	   }
	   if(pChan.XEC!=0)					// new return value available
		pChan.XEC--;
	   else
		timedout=1;
	   break;
    	}
	}		// CXW

	if(timedout==0)
	 Done=1;

	synchronized(pChan.pSO) {
	 if((pChan.TE&tebit)!=0||(pChan.TT&ttbit)==0)
	  Done=1;
	}

	}

	synchronized(pChan.pSO) {
	pChan.CEF&=~2;
	pChan.XEC=0;
	 pChan.CXW=null;
	 if(TN==0)
	  pChan.rs = null;
	 else if(TN==1)
	  pChan.ws = null;
	 else
	  pChan.es = null;
	}


	if(Done==0)
	return(-8471);
	else
	return(0);
}


/**********************************************************************************************************/
/*
 * cancel supervisor thread.
 */

public static int SSH_CancelSupervisorThread(HSSHCON  pConnStrucPtr)
{
	// Sets the termination request and signals SEW, so the supervisor does not sit out its 3
	// second wait. Then waits up to 20 seconds for STF bit 4 and stops a supervisor that has not
	// finished.
	int st;
	int Running=0;

	if(pConnStrucPtr==null)
	return(-1);

	pConnStrucPtr.SXW=new Object();
	if(pConnStrucPtr.SXW==null)	return(-8600);

	 synchronized(pConnStrucPtr.pCO) {

	  pConnStrucPtr.STF |= 8;						// terminate
	  pConnStrucPtr.SEF |= 2;
	  pConnStrucPtr.SEF &= ~4;
	  st=pConnStrucPtr.STF;
	  // A supervisor that never ran or has already finished has nothing to wait for.
	  if((st&1)!=0&&(st&2)!=0&&(st&4)==0)		// running and not yet finished
	   Running=1;
	 }

	if(Running!=0) {

	 synchronized(pConnStrucPtr.pCO) {
	  synchronized(pConnStrucPtr.SEW) {
	   if(pConnStrucPtr.SVC==0)
		pConnStrucPtr.SVC++;
	   pConnStrucPtr.SEW.notify();
	  }
	 }

	 synchronized(pConnStrucPtr.SXW) {
	  for(;;) {
	   try{
		if(pConnStrucPtr.SXC==0)
	 	 pConnStrucPtr.SXW.wait(20000);
	   }
	   catch(InterruptedException e){
		System.out.print("*!*");
		continue;
	   }
	   if(pConnStrucPtr.SXC!=0) {
		pConnStrucPtr.SXC--;
	   }
	   break;
	}
	}

	 if((pConnStrucPtr.STF&4)!=0)
	  Running=0;

	}

	synchronized(pConnStrucPtr.pCO) {

	pConnStrucPtr.SEF &= ~2;
	pConnStrucPtr.SXW = null;
	}


if(Running!=0)
{
	synchronized(pConnStrucPtr.pCO) {
	pConnStrucPtr.hST.stop();
	pConnStrucPtr.hST =null;
	}
}

	synchronized(pConnStrucPtr.pCO) {
	pConnStrucPtr.SEW=null;
	pConnStrucPtr.hST=null;
	// Clears the finished and terminate bits so a new supervisor can be started.
	pConnStrucPtr.STF &= ~0xc;
	}

	 return(0);
}

/**********************************************************************************************************/
/*
 * start the supervisor thread and wait until it reports running
 */

public static int SSH_InitSupervisorThread(HSSHCON  pConnStrucPtr)
{
	// SSW and SEW exist before the thread starts, since the supervisor signals SSW and waits on
	// SEW. The start signal is awaited for up to 2 seconds. STF then gives -8610 if not online,
	// -8611 if already finished, and -8612 if not running. On -8612 termination is requested and
	// the thread is stopped after 4 seconds if it has not finished.
	int Ex,st;

	pConnStrucPtr.SSW=new Object();
	if(pConnStrucPtr.SSW==null)	return(-8600);

	pConnStrucPtr.SEW=new Object();
	if(pConnStrucPtr.SEW==null)	{
		pConnStrucPtr.SSW = null;
						return(-8601);
	}


	Thread thr=new Thread(new hchannel(pConnStrucPtr));
	if(thr==null) {
	 pConnStrucPtr.SSW = null;
	 pConnStrucPtr.SEW = null;
	 return(-8602);
	}
		pConnStrucPtr.hST = thr;
	pConnStrucPtr.SEF |= 1;

	thr.start();

	 synchronized(pConnStrucPtr.SSW) {
	  for(;;) {
	   try{
		if(pConnStrucPtr.SSC==0)
		 pConnStrucPtr.SSW.wait(2000);
	   }
	   catch(InterruptedException e){
		System.out.print("*!*");
		continue;
	   }
	   if(pConnStrucPtr.SSC!=0)
		pConnStrucPtr.SSC--;
	   break;
	  }
	 }

	// check correct state of supervisor thread
	int nowork=0;
	synchronized(pConnStrucPtr.pCO) {

	pConnStrucPtr.SEF &= ~1;
	pConnStrucPtr.SSW=null;
	st=pConnStrucPtr.STF;
	Ex=0;

	if((st&1)==0) {
	Ex=-8610;
	} else if((st&4)!=0) {
	Ex=-8611;
	} else if((st&2)==0)
	{
	Ex=-8612;
	nowork=1;
	} else {
	nowork=2;
	}
	}

	if(Ex!=0&&nowork==0) {
	 pConnStrucPtr.SEW=null;
	 return(Ex);
	}

	if(nowork==2) {
	synchronized(pConnStrucPtr.pCO) {
	pConnStrucPtr.SEF |= 4;
	}
 return(0);
 }
 if(nowork!=0)
 {
	synchronized(pConnStrucPtr.pCO) {
			pConnStrucPtr.STF |= 8;
		}
	try{
     Thread.sleep(4000);
	}
	catch(InterruptedException e){}

	 synchronized(pConnStrucPtr.pCO) {

	 if((pConnStrucPtr.STF&4)==0) {
	  thr.stop();
	 }
	}
 	}
	 pConnStrucPtr.SEW=null;
	 pConnStrucPtr.hST=null;
 	return(Ex);
}

}
