/*
 * Frames SSH binary packets for one HSSHCON connection and moves them between the socket and byte
 * FIFOs with a receive thread and a transmit thread. Outgoing packets are built in pTP with
 * SSH_PktStart and the Put methods. SSH_PktSend then compresses, pads, MACs and encrypts each
 * packet into pTS, which the transmit thread drains to the socket. The receive thread appends
 * socket bytes to pRS, and SSH_PktReadPoll2 decrypts and verifies one packet at a time into pRP
 * for the Get methods. Each direction switches to new keys on the packet after a type-21 packet,
 * using the NKR bits set by FinalizeNewParams. Shared fields are guarded by the monitors pPST,
 * pPSR, pPRS, pPTS and pDS, and threads hand off through counter-plus-wait pairs such as TEC on
 * PTW, whose counters are capped at 1.
 */
package hob.ssh;

import hob.hclib.hcsock;
import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;
import hob.ssl.rn2;

/**
 * Runnable whose run method enters the receive loop when built with type 0 and the transmit loop
 * when built with type 1.
 */
public class hsshpkt implements Runnable{  // packet threads
/***************************************************************/

private HSSHCON	pConnStrucPtr = null;
/**
 * Packet thread type read by run: 0 selects the receive loop, 1 the transmit loop, and any other
 * value makes run throw.
 */
private int	ThreadTypeID = -1;

/***************************************************************/

public hsshpkt(HSSHCON pInConnStrucPtr, int InThreadTypeID)
{
// The connection is required because both thread loops dereference it immediately.
if (pInConnStrucPtr == null) throw new NullPointerException();
pConnStrucPtr = pInConnStrucPtr;
ThreadTypeID = InThreadTypeID;
}

/***************************************************************/

public static int SSH_PacketInit( HSSHCON pHSshCon )	{

HSSCNKY pATP,pARP;
int rc;
int EncAlgorID, HMacAlgorID;
byte NoneAlgorName[];

// Returns -1 when the connection or either active parameter set (pATP for sending, pARP for
// receiving) is missing; otherwise it returns the first negative lookup result or nonzero init
// code.
if ((pHSshCon == null) ||
	((pATP = pHSshCon.pATP) == null) || 
	((pARP = pHSshCon.pARP) == null))
	return( -1 );

// Both directions start with the "none" cipher and the "none" MAC, so the first packets are sent
// in clear; the length 4 passed below is the byte length of this name.
NoneAlgorName = hstring.toByteArray( "none" );

if ((EncAlgorID = hsshclib.GetEncAlgorByName(NoneAlgorName,0,4)) < 0)
	return( EncAlgorID );

if ((rc = hsshclib.EncBaseInit( pATP, EncAlgorID )) != 0) return( rc );
if ((rc = hsshclib.EncBaseInit( pARP, EncAlgorID )) != 0) return( rc );

if ((HMacAlgorID = hsshclib.GetHMacAlgorByName(NoneAlgorName,0,4)) < 0)
	return( HMacAlgorID );

if ((rc = hsshclib.HMacBaseInit( pATP, HMacAlgorID )) != 0) return( rc );
if ((rc = hsshclib.HMacBaseInit( pARP, HMacAlgorID )) != 0) return( rc );

return( 0 );
}

/***************************************************************/

public static int SSH_PktClose( HSSHCON pHSshCon )	{  // always successful

// InF serves as the open flag; clearing it first makes a repeated call return 0 without touching
// resources that are already released.
if ((pHSshCon == null) || (pHSshCon.InF == 0)) return( 0 );
pHSshCon.InF = 0;
// The socket is shut down before the threads are cancelled, because each thread loop ends once its
// socket receive returns zero or less or its send returns a negative value.
hcsock.shutdownSocket( pHSshCon.CSo, 2 );  // shutdown socket (both directions)
SSH_CancelpacketThreads( pHSshCon );
if (pHSshCon.CSo != null) { hcsock.closeSocket( pHSshCon.CSo ); pHSshCon.CSo = null; }
// The FIFOs are freed only after the threads are cancelled, because both thread loops read and
// write pTS and pRS.
hsshbuf.FreeFifo( pHSshCon.pTS ); hsshbuf.FreeFifo( pHSshCon.pRS );
hsshbuf.FreeFifo( pHSshCon.pTP ); hsshbuf.FreeFifo( pHSshCon.pRP );
pHSshCon.pTS = null; pHSshCon.pRS = null; pHSshCon.pTP = null; pHSshCon.pRP = null;
hsshclib.CleanupComprZlib( pHSshCon, 0 );
hsshclib.CleanupComprZlib( pHSshCon, 1 );
hsshbuf.FreeFifo( pHSshCon.TCF ); hsshbuf.FreeFifo( pHSshCon.RCF );
pHSshCon.TCF = null; pHSshCon.RCF = null;
hsshclib.CleanupEnc( pHSshCon.pATP );
hsshclib.CleanupEnc( pHSshCon.pARP );

return( 0 );
}

/***************************************************************/

public static int SSH_PktStart( HSSHCON pHSshCon, int InPacketType )
{
// Only the first 6 bytes are used; the first 5 stay zero as placeholders for the length and
// padding-length fields, which SSH_PktSend2 fills in.
byte Data[] = new byte[9];

if (pHSshCon == null) return( -1 );

// InitialHead: 4 bytes length, 1 byte padding length, 1 byte packet type

int Len = 6;
// The packet type goes at index 5, directly after the 4-byte length and the 1-byte padding length.
Data[ Len - 1 ] = (byte) InPacketType;

// ReuseBuf

hsshbuf.ResetFifo( pHSshCon.pTP );

// Clearing pTP first discards any unsent packet, so only one outgoing packet can be under
// construction at a time.
return( hsshbuf.FifoAppendData( pHSshCon.pTP, Data, 0, Len ) );
}

/***************************************************************/

public static int SSH_PktPutByte( HSSHCON pHSshCon, int InByte )
{

if (pHSshCon == null) return( -1 );
// Each Put method appends to the packet in pTP and is meaningful only between SSH_PktStart and
// SSH_PktSend, because the send resets pTP.
return( hsshbuf.FifoPutByte( pHSshCon.pTP, (byte) InByte ) );
}

/***************************************************************/

public static int SSH_PktPutBit32( HSSHCON pHSshCon, int InBit32 )
{

if (pHSshCon == null) return( -1 );
return( hsshbuf.FifoPutBit32( pHSshCon.pTP, InBit32 ) );
}

/***************************************************************/

public static int SSH_PktPutBinString( HSSHCON pHSshCon, byte pInData[], int InDOffs, int InDLen )
{

if (pHSshCon == null) return( -1 );
// The encoding of the string is left to hsshbuf.FifoPutBinStr; this method only routes it into
// pTP.
return( hsshbuf.FifoPutBinStr( pHSshCon.pTP, pInData, InDOffs, InDLen ) );
}

/***************************************************************/

public static int SSH_PktPutAsciizString( HSSHCON pHSshCon, byte pInData[], int InDOffs )
{

if (pHSshCon == null) return( -1 );
return( hsshbuf.FifoPutAsciizStr( pHSshCon.pTP, pInData, InDOffs ) );
}

/***************************************************************/

public static int SSH_PktPutRaw( HSSHCON pHSshCon, byte pInData[], int InDOffs, int InDLen )
{

if (pHSshCon == null) return( -1 );
// Appends bytes unchanged, with no encoding added.
return( hsshbuf.FifoAppendData( pHSshCon.pTP, pInData, InDOffs, InDLen ) );
}

/***************************************************************/

public static int SSH_PktPutLnumV2( HSSHCON pHSshCon, BigNumBuffer pInLNumV2 )
{

if (pHSshCon == null) return( -1 );
return( hsshbuf.FifoPutV2Lnum( pHSshCon.pTP, pInLNumV2 ) );
}

/***************************************************************/

private static int FinalizeNewParams( HSSHCON pHSshCon, int TR )	// TR : 0=TS, 1=RS
{
// TR 0 prepares the send side from pNTP and TK and sets NKR bit 1; TR 1 prepares the receive side
// from pNRP and RK and sets NKR bit 2.
int rc;
int KRFlag = 0;
HSSCNKY pNAP = null;
byte KeyArr[][] = null;
int CryptMode = 0;

if (pHSshCon == null) return( -1 );

// The new parameters are only staged here; they replace the active set at the start of the next
// send or read, so the NEWKEYS packet itself still uses the old keys.
if (TR == 0) { KRFlag = 1; pNAP = pHSshCon.pNTP; KeyArr = pHSshCon.TK; CryptMode = 0; }
	else { KRFlag = 2; pNAP = pHSshCon.pNRP; KeyArr = pHSshCon.RK; CryptMode = 1; }

// KeyArr[0]: IV, KeyArr[1]: encryption key, KeyArr[2]: MAC key
if (pNAP == null || KeyArr[0] == null ||
	KeyArr[1] == null || (pNAP.MA > 0 && KeyArr[2] == null))
	return( -1 );

// install new params

if ((rc = hsshclib.EncInit( pNAP, pNAP.EA, KeyArr[1], 0, pNAP.EKL,
				KeyArr[0], 0, pNAP.EIL, CryptMode )) != 0) return( rc );
// A missing MAC key is accepted earlier only when MA is 0, so in that case HMacInit receives a
// null key.
if ((rc = hsshclib.HMacInit( pNAP, pNAP.MA, KeyArr[2], 0, pNAP.MK )) != 0) return( rc );
// Encryption is always switched on, while MAC and compression are switched on only when their
// algorithm ids are positive.
pNAP.EEn = 1; if (pNAP.MA > 0) pNAP.ME = 1; if (pNAP.CA > 0) pNAP.CE = 1;
// success
pHSshCon.NKR |= KRFlag;  // set new keys ready flag
return( 0 );
}

/***************************************************************/
// "Send" side
/***************************************************************/

private static int SSH_PktSend2( HSSHCON pHSshCon )
{
// Completes the packet in pTP by optionally compressing it, padding it, writing the length fields,
// MACing and encrypting it into pTS. It then advances the send sequence number and wakes the
// transmit thread.
int rc;
int Len, PadLen, MacLen;
byte TmpBuf[] = new byte[5], HMacBuf[] = new byte[20];
byte Buf[][] = new byte[1][];
int RetDataLen[] = new int[1];
int FullLen, SendPos;
HSSCNKY pATP;
HFIFO pTS, pTP;
int CipherBlockLen, PacketType, ExtraPad;

// PreExec

if (pHSshCon == null) return( -1 );
pATP = pHSshCon.pATP; pTS = pHSshCon.pTS; pTP = pHSshCon.pTP;
MacLen = 0;

// A NEWKEYS packet sent earlier left bit 1 of NKR set; the staged parameters replace the active
// set before this packet is built.
if (((pHSshCon.NKR & 1) != 0) && (pHSshCon.pNTP != null))
	{  // trade new keys (linear program)
	if (pATP != null)
		{ hsshclib.CleanupComprZlib( pHSshCon, 0 ); hsshclib.FreeSSHParamStruc( pATP ); }
	pHSshCon.pATP = pATP = pHSshCon.pNTP;  pHSshCon.pNTP = null;
	// The compression FIFO is created on first use and kept across later key changes.
	if (pATP.CE != 0)
		{ if ((pHSshCon.TCF == null) && ((pHSshCon.TCF = hsshbuf.AllocFifo()) == null)) return( -2 );
		if ((rc = hsshclib.ComprZlibInit( pHSshCon, 0, pHSshCon.CpL )) != 0) return( rc ); }
		else hsshbuf.FreeFifo( pHSshCon.TCF );
	pHSshCon.NKR &= (~1);  // reset send side new keys ready flag
	}  // trade new keys

// The padding block size is never below 8, even with the "none" cipher.
CipherBlockLen = 8; if ((pATP.EEn != 0) && (pATP.EB > 8)) CipherBlockLen = pATP.EB;

// read current packet

if ((rc = hsshbuf.FifoGetBufAndLen( pTP, Buf, RetDataLen )) < 0) return( rc );
byte BufT[] = Buf[0];

// The type is read before compression, because compression replaces the payload bytes.
PacketType = BufT[rc + 5] & 0x00FF;

if (pATP.CE != 0)  // compress packet
	{
	// The 5-byte length and padding header is skipped so that only the type and payload are
	// compressed; afterwards the header is rebuilt from the zeroed TmpBuf in front of the
	// compressed data.
	hsshbuf.FifoStartSkipData( pTP, 5 );
	HFIFO pTC = pHSshCon.TCF;
	hsshbuf.ResetFifo( pTC );
	if ((rc = hsshclib.ZlibCompress( pHSshCon, pTP, pTC )) != 0) return( rc );
	hsshbuf.ResetFifo( pTP );  // reuse OrgTP
	// ReuseBuf
	if ((rc = hsshbuf.FifoAppendData( pTP, TmpBuf, 0, 5 )) != 0) return( rc );
	if ((rc = hsshbuf.FifoGetBufAndLen( pTC, Buf, RetDataLen )) < 0) return( rc );
	if ((rc = hsshbuf.FifoAppendData( pTP, Buf[0], rc, RetDataLen[0] )) != 0) return( rc );
	}  // compress packet

// rc now counts the whole unpadded packet, including the 5 header bytes.
if ((rc = hsshbuf.FifoGetDataCnt( pTP )) < 0) return( rc );

// The result keeps at least 4 bytes of padding: 20 bytes with block 8 gives 8-4=4, while 22 bytes
// gives 8-6=2, which is raised to 10 for a total of 32.
PadLen = CipherBlockLen - (rc % CipherBlockLen);
if (PadLen < 4) PadLen += CipherBlockLen;

// Ex is a one-shot request from SSH_SetExtraPadding and is cleared once it has been used.
if ((ExtraPad = pHSshCon.Ex) != 0)  // ExPadding
	{
	// PruneLen rounds Ex up to whole blocks, and the packet is then padded to a multiple of it.
	// With Ex=20 and block 8, PruneLen is 24, so a 32-byte packet gets 48-32=16 more padding
	// bytes; an exact multiple still gets a full 24.
	int PruneLen = ((ExtraPad + CipherBlockLen - 1) / CipherBlockLen) * CipherBlockLen;
	PadLen += (PruneLen - ((rc + PadLen) % PruneLen));
	pHSshCon.Ex = 0;
	}  // ExPadding

// The return value is the offset of the new space inside Buf[0].
if ((rc = hsshbuf.FifoAppendSpace( pTP, PadLen, Buf )) < 0) return( rc );

byte PadBuf[] = Buf[0];
// Random padding is used when encryption is on and zero padding otherwise.
if (pATP.EEn != 0)  // read random data
	{ if ((rc = rn2.SecDrbgRandBytes( PadBuf, rc, PadLen )) != 0) return( rc ); }
	else hstring.fillBytes( PadBuf, rc, 0, PadLen );

// The whole packet is fetched again because appending the padding may have moved it to another
// array.
if ((rc = hsshbuf.FifoGetBufAndLen( pTP, Buf, RetDataLen )) < 0) return( rc );
byte BufB[] = Buf[0];
Len = RetDataLen[0];

// FullLen is the full packet length; the length field stores it minus its own 4 bytes.
FullLen = Len;
// Example: a 32-byte packet stores 28 in its length field.
Len -= 4;
// packet length, big endian at position 0
BufB[ rc + 3 ] = (byte) (Len & 0xFF);
BufB[ rc + 2 ] = (byte) ((Len >> 8) & 0xFF);
BufB[ rc + 1 ] = (byte) ((Len >> 16) & 0xFF);
BufB[ rc ] = (byte) ((Len >> 24) & 0xFF);
// Byte 4 carries the padding length, which the receiver uses to strip the padding.
BufB[ rc + 4 ] = (byte) PadLen;  // Position 4

// The MAC covers the unencrypted packet together with the send sequence number TS; any result of
// zero or less becomes -8215.
if (pATP.ME != 0)  // generate HMAC
	if ((MacLen = hsshclib.GenHMac( pATP, pHSshCon.TS, BufB, rc, FullLen, HMacBuf, 0 )) <= 0) return( -8215 );

// SendPos keeps the packet offset, because rc is reused for the offset in pTS.
SendPos = rc;
// pPST serializes access to pTS with the transmit thread, which removes data from it.
synchronized( pHSshCon.pPST ) {
	if ((rc = hsshbuf.FifoAppendSpace( pTS, FullLen, Buf )) < 0) return( rc );
	// Encryption writes straight into the space reserved in pTS, and the MAC follows the
	// ciphertext.
	if ((rc = hsshclib.SSHCrypt( pATP, BufB, SendPos, Buf[0], rc, FullLen )) != 0) return( rc );
	if (MacLen != 0)
		if ((rc = hsshbuf.FifoAppendData( pTS, HMacBuf, 0, MacLen )) != 0) return( rc );  // append hmac to packet
	}

// TS advances only after a packet has been queued, because any earlier failure returns first.
pHSshCon.TS++;  // increase send sequence number counter
hsshbuf.ResetFifo( pTP );  // reset TP FIFO

// KeyRekeying

if (PacketType == 21)  // this was a NEWKEYS packet
	{  // prepare NewKeys
	// After the NEWKEYS packet is queued under the old keys, the new send parameters are staged
	// for the next call.
	if ((rc = FinalizeNewParams( pHSshCon, 0 )) != 0) return( rc );
	}  // prepare NewKeys

// PEF bit 8 is set only once the transmit thread has started successfully; TEC is capped at 1, so
// repeated sends give at most one pending wakeup.
if ((pHSshCon.PEF & 8) != 0)
	synchronized( pHSshCon.PTW ) {  // wake up send thread
	if (pHSshCon.TEC == 0) pHSshCon.TEC++;
	pHSshCon.PTW.notify();
	}

return( 0 );
}

/***************************************************************/

public static int SSH_PktSend( HSSHCON pHSshCon )
{

if (pHSshCon == null) return( -1 );
return( SSH_PktSend2( pHSshCon ) );	
}

/***************************************************************/

public static int SSH_PktWriteWait( HSSHCON pHSshCon )
{
// Blocks until the transmit thread has emptied pTS. It returns 0 when pTS is empty, a negative
// FIFO error, or -8212 when the transmit thread is no longer ready.
int rc;
int FifoDataCnt;

if (pHSshCon == null) return( -1 );
	
synchronized( pHSshCon.pPST ) {
	FifoDataCnt = hsshbuf.FifoGetDataCnt( pHSshCon.pTS );
	}
// A FIFO that is already empty, or a count error, returns without waiting.
if (FifoDataCnt <= 0) return( FifoDataCnt );  // nothing to send or error

// TCW is the monitor that the transmit thread notifies when it finds pTS empty while PCF bit 2 is
// set.
pHSshCon.TCW = new Object();

if (pHSshCon.TCW == null) return( -8257 );

synchronized( pHSshCon.pPTS ) { pHSshCon.TCC = 0; pHSshCon.PCF |= 2; }  // Notifier

while (true) {
	boolean ExitF = false;

	synchronized( pHSshCon.pPTS ) {
		// The transmit thread is nudged only while it is ready (bit 2), has not ended (bit 4) and
		// its notifier is usable; any other state ends the wait with -8212.
		if (((pHSshCon.PTF & 2) != 0) &&
			((pHSshCon.PTF & 4) == 0) &&
			((pHSshCon.PEF & 8) != 0))
			{
			synchronized( pHSshCon.PTW ) {
				if (pHSshCon.TEC == 0) pHSshCon.TEC++;
				pHSshCon.PTW.notify();
				}
			}
			else ExitF = true;  // send thread not alive anymore
		}  // synch

	if (ExitF) { rc = -8212; break; }

	synchronized( pHSshCon.TCW ) {
		while (true)
			{
			try {
				// Waits last at most 2 seconds, so a lost notify only delays the next check of
				// pTS.
				if (pHSshCon.TCC == 0) pHSshCon.TCW.wait( 2000 );
				} catch (InterruptedException e) { System.out.print( "*!*" ); continue; }
			if (pHSshCon.TCC != 0) pHSshCon.TCC--;
			break;
			}  // TRUE
		}

	synchronized( pHSshCon.pPST ) {
		FifoDataCnt = hsshbuf.FifoGetDataCnt( pHSshCon.pTS );
		}  // synch
	// Data remaining in pTS means another round: nudge the thread, then wait again.
	if (FifoDataCnt > 0)
		continue;  // loop on
	rc = FifoDataCnt;  // 0 means success (Fifo empty), neg means error
	break;
	}  // TRUE

// cleanup
synchronized( pHSshCon.pPTS ) { pHSshCon.TCC = 0; pHSshCon.PCF &= (~2); }
// Dropping TCW after PCF bit 2 is cleared stops the transmit thread from choosing it as a notify
// target.
pHSshCon.TCW = null;

return( rc );
}

/***************************************************************/
// "Read" side
/***************************************************************/

private static int SSH_PktReadPoll2( HSSHCON pHSshCon, int []out_CalcedSeqNo )
{
// Non-blocking read of one packet from pRS into pRP. It returns 0 while data is incomplete, the
// packet type once a packet is complete, or a negative error. RPG keeps the decoded length between
// calls, so the first block is decrypted only once per packet.
int rc;
int Len, PacketType;
HSSCNKY pARP;
HFIFO pRS, pRP;
int RestLen, PadL;
int PktPos, MacLen, BlkLen;
int SrcPos, DstPos;
byte DstBuf[], BufR[];
int RecvLen;
byte HMacBuf[] = new byte[20];
byte Buf[][] = new byte[1][];
int RetDataLen[] = new int[1];

if (pHSshCon == null) return( -1 );

pRS = pHSshCon.pRS; pRP = pHSshCon.pRP; pARP = pHSshCon.pARP;

// Mirrors the send side: a received NEWKEYS packet left NKR bit 2 set, and the staged receive
// parameters take over for this packet.
if (((pHSshCon.NKR & 2) != 0) && (pHSshCon.pNRP != null))
	{  // trade new keys (linear program)
	if (pARP != null) { hsshclib.CleanupComprZlib( pHSshCon, 1 ); hsshclib.FreeSSHParamStruc( pARP ); }
	pHSshCon.pARP = pARP = pHSshCon.pNRP;  pHSshCon.pNRP = null;
	if (pARP.CE != 0)
		{ if ((pHSshCon.RCF == null) && ((pHSshCon.RCF = hsshbuf.AllocFifo()) == null)) return( -2 );
		if ((rc = hsshclib.ComprZlibInit( pHSshCon, 1, 0 )) != 0) return( rc ); }
		else hsshbuf.FreeFifo( pHSshCon.RCF );
	pHSshCon.NKR &= (~2);  // reset read side new keys ready flag
	}  // trade new keys

// MacLen counts the trailing MAC bytes that must arrive after the encrypted packet.
MacLen = 0; if (pARP.ME != 0) MacLen = pARP.ML;
BlkLen = 8; if ((pARP.EEn != 0) && (pARP.EB > 8)) BlkLen = pARP.EB;

// RPG is 0 when no packet is in progress and holds its length field otherwise.
if ((Len = pHSshCon.RPG) == 0)  // need new packet
	{
	// read first block
	synchronized( pHSshCon.pPSR ) {
		rc = hsshbuf.FifoGetDataCnt( pRS );
		}  // sync
	if (rc < 0) return( rc );
	if (rc < BlkLen) return( 0 );  // not enough data yet
	// pRP is reused for the new packet, which discards any unread bytes of the previous one.
	hsshbuf.ResetFifo( pRP );
	// reuse RP
	if ((DstPos = hsshbuf.FifoAppendSpace( pRP, BlkLen, Buf )) < 0) return( DstPos );
	DstBuf = Buf[0];

	synchronized( pHSshCon.pPSR ) {
		// FifoGetBuffer gives the offset of unread data in pRS; the first block is decrypted into
		// pRP to reveal the length.
		if ((SrcPos = hsshbuf.FifoGetBuffer( pRS, Buf )) < 0) rc = SrcPos;
			else rc = hsshclib.SSHCrypt( pARP, Buf[0], SrcPos, DstBuf, DstPos, BlkLen );
		}  // sync
	if (rc != 0) return( rc );

	// packet length, big endian
	Len = ( DstBuf[DstPos + 3] & 0x00FF ) | ( (DstBuf[DstPos + 2] & 0x00FF) << 8 ) |
			( (DstBuf[DstPos + 1] & 0x00FF) << 16 ) | ( (DstBuf[DstPos] & 0x00FF) << 24 );

	// Lengths outside 5 to 262144 are rejected with -8220 before any space is reserved for them.
	if ((Len < 5) || (Len > 262144))
		return( -8220 );

	synchronized( pHSshCon.pPSR ) {
		// The first block is consumed from pRS only after it has been decrypted successfully.
		hsshbuf.FifoStartSkipData( pRS, BlkLen );
		}  // sync

	pHSshCon.RPG = Len;
	}  // need new packet

// Example: length field 28 with block 8 leaves 28+4-8=24 bytes still to decrypt.
RestLen = Len + 4 - BlkLen;  // packet remaining len

// The total packet, length field included, must be a whole number of cipher blocks, or the call
// returns -8221.
if ((RestLen % BlkLen) != 0) return( -8221 );

// check if packet complete
synchronized( pHSshCon.pPSR ) {
	rc = hsshbuf.FifoGetDataCnt( pRS );
	}  // sync
if (rc < 0) return( rc );
// The call waits until both the rest of the packet and its MAC are in pRS.
if (rc < (RestLen + MacLen)) return( 0 );  // not enough data yet

if ((DstPos = hsshbuf.FifoAppendSpace( pRP, RestLen, Buf )) < 0) return( DstPos );
DstBuf = Buf[0];

synchronized( pHSshCon.pPSR ) {
	// The rest is decrypted after the first block, continuing the cipher state, and is skipped in
	// pRS only when decryption succeeds.
	if ((SrcPos = hsshbuf.FifoGetBuffer( pRS, Buf )) < 0) rc = SrcPos;
		else if ((rc = hsshclib.SSHCrypt( pARP, Buf[0], SrcPos, DstBuf, DstPos, RestLen )) == 0)
			hsshbuf.FifoStartSkipData( pRS, RestLen );  // skip data
	}  // sync

if (rc != 0) return( rc );

if ((rc = hsshbuf.FifoGetBufAndLen( pRP, Buf, RetDataLen )) < 0) return( rc );
BufR = Buf[0]; RecvLen = RetDataLen[0];
PktPos = rc;

// check mac as new packet is now completed
if (pARP.ME != 0)
	{
	// The MAC is computed over the whole decrypted packet with the receive sequence number RS.
	if ((rc = hsshclib.GenHMac( pARP, pHSshCon.RS, BufR, PktPos, RecvLen,
		HMacBuf, 0 )) <= 0) return( rc );

	synchronized( pHSshCon.pPSR ) {
		if ((rc = hsshbuf.FifoGetBuffer( pRS, Buf )) < 0) return( rc );
		// The MAC still sits at the head of pRS; a mismatch returns -8222 and leaves RS unchanged.
		if (hstring.compareBytes( HMacBuf, 0, Buf[0], rc, MacLen ) != 0)
			return( -8222 );
		hsshbuf.FifoStartSkipData( pRS, MacLen );  // skip data
		}
	}  // check mac

// The caller gets the sequence number of this packet, before RS advances.
if (out_CalcedSeqNo != null) out_CalcedSeqNo[0] = pHSshCon.RS;
pHSshCon.RS++;

// remove padding and check packet type

PadL = BufR[PktPos+4] & 0x00FF;
// Padding shorter than 4 bytes is rejected with -8223.
if (PadL < 4) return( -8223 );

// The length and padding-length bytes are dropped from the front and the padding from the end, so
// reading starts at the type byte.
hsshbuf.FifoStartSkipData( pRP, 5 );
hsshbuf.FifoEndSkipData( pRP, PadL );  // adjust packet size - do not remove anything inside buf

if (pARP.CE != 0)  // uncompress packet
	{
	HFIFO pRC = pHSshCon.RCF;
	hsshbuf.ResetFifo( pRC );
	// The uncompressed data replaces the contents of pRP, beginning with the type byte.
	if ((rc = hsshclib.ZlibUncompress( pHSshCon, pRP, pRC )) != 0) return( rc );
	hsshbuf.ResetFifo( pRP );
	// ReuseBuf
	if ((rc = hsshbuf.FifoGetBufAndLen( pRC, Buf, RetDataLen )) < 0) return( rc );
	if ((rc = hsshbuf.FifoAppendData( pRP, Buf[0], rc, RetDataLen[0] )) != 0) return( rc );
	}  // uncompress packet

if ((rc = hsshbuf.FifoGetByte( pRP )) < 0) return( rc );
// Type 0 is rejected with -8224.
if (rc < 1) return( -8224 );

PacketType = rc;

if (PacketType == 21)  // NEWKEYS packet
	{  // prepare NewKeys
	// Received NEWKEYS stages the new receive parameters, which take effect on the next poll.
	if ((rc = FinalizeNewParams( pHSshCon, 1 )) != 0) return( rc );
	}  // prepare NewKeys

// Clearing RPG makes the next call start a new packet.
pHSshCon.RPG = 0;

return( PacketType );
}

/***************************************************************/

public static int SSH_PktReadPollSeqnr( HSSHCON pHSshCon, int []out_CalcedSeqNo )
{
// Repeats SSH_PktReadPoll2 and consumes DISCONNECT, IGNORE, UNIMPLEMENTED and DEBUG packets
// itself. A result of 0 (no complete packet yet) reaches the default case and is returned as 0.
int rc;
byte StrOut[][] = new byte[1][];
int Bit32Out[] = new int[1];
HFIFO pRP;

pRP = pHSshCon.pRP;

while (true) {
	if ((rc = SSH_PktReadPoll2( pHSshCon, out_CalcedSeqNo )) < 0 ) return( rc );

	switch (rc) {
		case 1:  // SSH_MSG_DISCONNECT
			// The reason code and text are read and discarded, and the call reports -8230.
			hsshbuf.FifoGetBit32( pRP, Bit32Out );
			hsshbuf.FifoGetString( pRP, StrOut, null );
			return( -8230 );
		case 2:  // SSH_MSG_IGNORE
			continue;
		case 3:  // SSH_MSG_UNIMPLEMENTED
			hsshbuf.FifoGetBit32( pRP, Bit32Out );
			continue;
		case 4:  // SSH_MSG_DEBUG
			hsshbuf.FifoGetByte( pRP );
			hsshbuf.FifoGetString( pRP, StrOut, null );	
			hsshbuf.FifoGetString( pRP, StrOut, null );	
			continue;
		default:
			return( rc );
		}
	}
}

/***************************************************************/

public static int SSH_PktRead( HSSHCON pHSshCon )
{
// Signals under pDS that a read is pending, wakes the receive thread (unless PRF bit 8 is set) and
// the supervisor on SEW, then blocks on RCW until RCC becomes nonzero. It returns PRe when that is
// nonzero and PRM otherwise.
int rc;

if (pHSshCon == null) return( -1 );

pHSshCon.RCW = new Object();

if (pHSshCon.RCW == null) return( -8250 );
	
synchronized( pHSshCon.pDS ) {
	pHSshCon.PDR = 1;
	pHSshCon.PRe = 0;
	pHSshCon.RCC = 0;
	pHSshCon.PCF |= 1;  // Notifier
	// PRF bit 8 is set by SetPktSupervisorEvent once the receive thread has posted an event.
	if ((pHSshCon.PRF & 8) == 0)
		synchronized( pHSshCon.PRW ) { if (pHSshCon.REC == 0) pHSshCon.REC++; pHSshCon.PRW.notify(); }
	synchronized( pHSshCon.SEW ) { if (pHSshCon.SVC == 0) pHSshCon.SVC++; pHSshCon.SEW.notify(); }
	}

// wait until a reply is signalled
while (true) {
	synchronized( pHSshCon.RCW ) {
		// There is no overall timeout; the loop wakes every 2 seconds and ends only when RCC is
		// nonzero.
		if (pHSshCon.RCC == 0)
			{
			try {
				pHSshCon.RCW.wait( 2000 );
				} catch (InterruptedException e) { }
			continue;
			}
		pHSshCon.RCC--;
		}  // sync

	break;
	}  // TRUE

int Re;
synchronized( pHSshCon.pDS ) {
	pHSshCon.PCF &= (~1);  // Notifier
	pHSshCon.RCC = 0;
	// Both results are read under pDS, the same lock used to set up the request.
	Re = pHSshCon.PRe; rc = pHSshCon.PRM;
	}  // sync
pHSshCon.RCW = null;
	
if (Re != 0) return( Re );
return( rc );
}

/***************************************************************/

public static int SSH_PktGetByte( HSSHCON pHSshCon )
{

// The Get methods read the packet that a poll left in pRP, after its type byte.
if (pHSshCon == null) return( -1 );

return( hsshbuf.FifoGetByte( pHSshCon.pRP ) );
}

/***************************************************************/

public static int SSH_PktGetBit32( HSSHCON pHSshCon, int LP_Bit32[] )
{

if ((pHSshCon == null) || (LP_Bit32 == null)) return( -1 );
return( hsshbuf.FifoGetBit32( pHSshCon.pRP, LP_Bit32 ) );
}

/***************************************************************/

public static int SSH_PktGetLnumV2( HSSHCON pHSshCon, BigNumBuffer OutLnumV2[] )
{

if ((pHSshCon == null) || (OutLnumV2 == null)) return( -1 );
return( hsshbuf.FifoGetV2Lnum( pHSshCon.pRP, OutLnumV2 ) );
}

/***************************************************************/

public static int SSH_PktGetRaw( HSSHCON pHSshCon, byte Data[][], int []RetDataLen )
{

if ((pHSshCon == null) || (Data == null)) return( -1 );
// RetDataLen receives the count of unread bytes, and the return value is their offset in Data[0].
if (RetDataLen != null)
	if ((RetDataLen[0] = hsshbuf.FifoGetDataCnt( pHSshCon.pRP )) < 0) return( RetDataLen[0] );
return( hsshbuf.FifoGetBuffer( pHSshCon.pRP, Data ) );
}

/***************************************************************/

public static int SSH_PktRemaining( HSSHCON pHSshCon )
{

if (pHSshCon == null) return( -1 );
return( hsshbuf.FifoGetDataCnt( pHSshCon.pRP ) );
}

/***************************************************************/

public static int SSH_PktGetString( HSSHCON pHSshCon, byte Data[][], int []DataLen )
{

if ((pHSshCon == null) || (Data == null)) return( -1 );
return( hsshbuf.FifoGetString( pHSshCon.pRP, Data, DataLen ) );
}

/***************************************************************/

public static int SSH_PktSkipData( HSSHCON pHSshCon, int N )
{

if (pHSshCon == null) return( -1 );
return( hsshbuf.FifoStartSkipData( pHSshCon.pRP, N ) );
}

/***************************************************************/

public static int SSH_PktSetInteractive( HSSHCON pHSshCon, int OnOffFlag )
{

if (pHSshCon == null) return( -1 );
// Always returns 0; Ita is written only when the on/off state changes, and any nonzero flag counts
// as on.
if (pHSshCon.Ita == 0)
	{ if (OnOffFlag == 0) return( 0 ); }
	else if (OnOffFlag != 0) return( 0 );
pHSshCon.Ita = OnOffFlag;
return( 0 );
}

/***************************************************************/

public static int SSH_SetExtraPadding( HSSHCON pHSshCon, int ExtraPaddingBlocks )
{
if (pHSshCon == null) return( -1 );
// Negative values return -3; the value is applied by the next SSH_PktSend2, which rounds it up to
// whole cipher blocks and then clears it.
if (ExtraPaddingBlocks < 0) return( -3 );
pHSshCon.Ex = ExtraPaddingBlocks;
return( 0 );
}

/***************************************************************/
// Packet Thread Routines
/***************************************************************/

private static int SetPktSupervisorEvent( HSSHCON pHSshCon, int PacketThreadType, int InPackState, int InPackErrCode )
{

// Records the thread's state and error and sets bit 8 under the thread's own lock. The supervisor
// is notified on SEW only when SEF bit 4 is set under pCO.
if (PacketThreadType == 0) synchronized( pHSshCon.pPRS )
	{ pHSshCon.PRF |= 8; pHSshCon.PRS = InPackState; pHSshCon.PRE = InPackErrCode; }
else synchronized( pHSshCon.pPTS )
	{ pHSshCon.PTF |= 8; pHSshCon.PTS = InPackState; pHSshCon.PTE = InPackErrCode; }

synchronized( pHSshCon.pCO ) {
	if ((pHSshCon.SEF & 4) != 0)
		synchronized( pHSshCon.SEW ) {
			if (pHSshCon.SVC == 0) pHSshCon.SVC++;
			pHSshCon.SEW.notify();
			}
	}

// 1 if the thread has been asked to exit
return( ((((PacketThreadType == 0) ? (pHSshCon.PRF & 0x10) : (pHSshCon.PTF & 0x10)) != 0) ? 1 : 0) );
}

/***************************************************************/

private static int SetPktSupervisorEvtWaitReply( HSSHCON pHSshCon, int PacketThreadType, int InPackState, int InPackErrCode )
{
// Posts the event, then waits in 3-second slices on PRW/REC (receive) or PTW/TEC (transmit). It
// returns 1 as soon as an exit request (bit 0x10) is seen and 0 after a real signal.
int rc;
boolean Signaled;

if ((rc = SetPktSupervisorEvent( pHSshCon, PacketThreadType, InPackState, InPackErrCode )) != 0) return( rc );

while (true) {
	Signaled = false;

	if (PacketThreadType == 0)
		synchronized( pHSshCon.PRW ) {
			while (true)
				{
				try {
					if (pHSshCon.REC == 0) pHSshCon.PRW.wait( 3000 );
					} catch (InterruptedException e) { System.out.print( "*!*" ); continue; }
				if (pHSshCon.REC != 0) { pHSshCon.REC--; Signaled = true; }
				break;
				}
			}
		else
			synchronized( pHSshCon.PTW ) {
				while (true)
					{
					try {
						if (pHSshCon.TEC == 0) pHSshCon.PTW.wait( 3000 );
						} catch (InterruptedException e) { System.out.print( "*!*" ); continue; }
					if (pHSshCon.TEC != 0) { pHSshCon.TEC--; Signaled = true; }
					break;
					}
				}  // else

	// The exit bit is checked after every wake or timeout, so a cancel is noticed within about 3
	// seconds even without a notify.
	if (((PacketThreadType == 0) ? (pHSshCon.PRF & 0x10) : (pHSshCon.PTF & 0x10)) != 0) return( 1 );

	if (Signaled) break;  // on timeout wait again
	}  // TRUE

return( 0 );
}

/***************************************************************/

private static int PacketRxThreadFunct( HSSHCON pHSshCon )
{
// Receives socket data in chunks of up to 32768 bytes into pRS and waits for a reply after each
// chunk. It records an end state: 1 remote close, 2 receive error, 3 receive result -2, 4 FIFO
// error, 5 exit requested.
int rc = 0, rc1;
byte Buf[] = new byte[32768];
int PackState, PackErrCode;	


// State initialize

synchronized( pHSshCon.pPRS ) {  // set packet threads ready flags
	// Bits 1 and 2 mark the thread as initialized and ready; SSH_CreatePacketThread and
	// SSH_CancelPacketThread test both.
	pHSshCon.PRF |= 3;
	}

// Thread Initialize Finished Notify

if ((pHSshCon.PEF & 1) != 0) synchronized( pHSshCon.PSW ) {
	if (pHSshCon.SEC == 0) pHSshCon.SEC++;
	pHSshCon.PSW.notify();
	}
	
// Phase 2

while (true) {
	PackState = PackErrCode = 0;

	rc = hcsock.receiveSock( pHSshCon.CSo, Buf, 0, Buf.length );

	if (rc <= 0) { rc1 = -1;
		// An exit request takes precedence, so the socket closed by a cancel is reported as state
		// 5 rather than as a remote close.
		if ((pHSshCon.PRF & 0x10) != 0) PackState = 5;  // exit requested
		if (PackState == 0)
			if (rc == 0) PackState = 1;  // closed by remote site
				else { PackState = 2;
					if (rc == -2) PackState = 3;
						else PackErrCode = rc; }
		break;
		}

	synchronized( pHSshCon.pPSR ) {  // Append buffer to FIFO
		rc1 = hsshbuf.FifoAppendData( pHSshCon.pRS, Buf, 0, rc );
		}  // Append buffer to FIFO
	if (rc1 != 0)
		{ PackState = 4; PackErrCode = rc1; break; }

	// Each chunk is followed by a wait for acknowledgement, so reading advances one chunk per
	// wakeup on PRW.
	if ((rc1 = SetPktSupervisorEvtWaitReply( pHSshCon, 0, PackState, PackErrCode )) != 0)
		{ PackState = 5; PackErrCode = 0; break; }
	}  // TRUE

// Disconnect Phase

synchronized( pHSshCon.pPRS ) {
	pHSshCon.PRS = PackState;  // State phase 1
	pHSshCon.PRE = PackErrCode;
	pHSshCon.PRF |= 4;  // Announce End
	// 0x20 is set when the transmit thread is cancelled, and it suppresses both end notifications
	// here.
	if ((pHSshCon.PRF & 0x20) == 0)
		{
		// PEF bit 2 means SSH_CancelPacketThread is waiting on PXW for this thread to end.
		if ((pHSshCon.PEF & 2) != 0) // packet threads exit safe
			{
			synchronized( pHSshCon.PXW ) {
				if (pHSshCon.XEC == 0) pHSshCon.XEC++;
				pHSshCon.PXW.notify();
			   	}  // sync
			}
		else if ((pHSshCon.SEF & 4) != 0)
			{  // send exception code
			pHSshCon.PRF |= 8;
			synchronized( pHSshCon.SEW ) {
				if (pHSshCon.SVC == 0) pHSshCon.SVC++;
				pHSshCon.SEW.notify();
				}
			}
		}
	}  // sync

return( rc1 );
}

/***************************************************************/

private static int PacketTxThreadFunct( HSSHCON pHSshCon )
{
// Moves data from pTS to the socket in chunks of up to 32768 bytes; once pTS is empty it wakes any
// SSH_PktWriteWait caller and sleeps until woken. It records end state 3 for a send error, 4 for a
// FIFO error and 5 for an exit request.
int rc, FifoCnt;
int PackState, PackErrCode;	
byte Buf[] = new byte[32768];
int DataLen;
int STPos;

rc = DataLen = 0;
PackState = PackErrCode = 0;

// State initialize

synchronized( pHSshCon.pPTS ) {  // set packet threads ready flags
	pHSshCon.PTF |= 3;
	}

// Thread Initialize Finished Notify

if ((pHSshCon.PEF & 1) != 0) synchronized( pHSshCon.PSW ) {
	if (pHSshCon.SEC == 0) pHSshCon.SEC++;
	pHSshCon.PSW.notify();
	}
	
// Phase 2

while (true) {
	synchronized( pHSshCon.pPST ) {
		FifoCnt = hsshbuf.FifoGetDataCnt( pHSshCon.pTS );
		}
	if (FifoCnt < 0) { PackState = 4; PackErrCode = DataLen; break; }

	if (FifoCnt > 0) {  // doing output
		// The chunk is removed under pPST and sent without the lock, so SSH_PktSend2 can queue
		// more data during a slow send.
		DataLen = (FifoCnt > 32768) ? 32768 : FifoCnt;
		STPos = 0;
		synchronized( pHSshCon.pPST ) {
			rc = hsshbuf.FifoGetData( pHSshCon.pTS, Buf, 0, DataLen );
			}
		if (rc != 0)
			{ PackState = 4; PackErrCode = rc; break; }

		PackState = PackErrCode = 0;
		// Partial sends advance STPos until the chunk is fully written.
		while (true) {
			if (DataLen == 0) break;

			if ((pHSshCon.PTF & 0x10) != 0)
				{ PackState = 5; break; }  // exit requested

			rc = hcsock.sendSocket( pHSshCon.CSo, Buf, STPos, DataLen );
			if (rc < 0)
				{ PackState = 3; PackErrCode = rc; break; }  // error occurred

			STPos += rc; DataLen -= rc;
			}

		if (PackState != 0) break;
		continue;
		}  // doing output

	// pTS is empty at this point, so a writer blocked in SSH_PktWriteWait can be released.
	synchronized( pHSshCon.pPTS ) {  // check if a writer waits for the flush
		if ((pHSshCon.PCF & 2) != 0)  // Notifier
			synchronized( pHSshCon.TCW ) { if (pHSshCon.TCC == 0) pHSshCon.TCC++; pHSshCon.TCW.notify(); }
		}  // if flush packet

	// A zero reply means the thread was woken by a send, a flush request or a cancel, and pTS is
	// checked again.
	if ((rc = SetPktSupervisorEvtWaitReply( pHSshCon, 1, PackState, PackErrCode )) == 0) continue;
	PackState = 5; PackErrCode = 0;
	break;
	}  // TRUE

// Disconnect Phase

synchronized( pHSshCon.pPTS ) {
	pHSshCon.PTS = PackState;  // State phase 1
	pHSshCon.PTE = PackErrCode;
	pHSshCon.PTF |= 4;  // Announce End
	if ((pHSshCon.PEF & 2) != 0) {
		synchronized( pHSshCon.PXW ) {
			if (pHSshCon.XEC == 0) pHSshCon.XEC++;
			pHSshCon.PXW.notify();
			}
		}  // packet threads sync
	else
		if (((pHSshCon.SEF & 4) != 0) && ((pHSshCon.PTF & 0x20) == 0)) {
			pHSshCon.PTF |= 8;
			synchronized( pHSshCon.SEW ) {
				if (pHSshCon.SVC == 0) pHSshCon.SVC++;
				pHSshCon.SEW.notify();
				}
			}  // if send exception code
	}  // sync

return( rc );
}

/***************************************************************/

@Override
public void run()
{

// Dispatcher

switch( ThreadTypeID )
{
// The return codes of the loops are not used once the thread ends.
case 0: PacketRxThreadFunct( pConnStrucPtr ); break;
case 1: PacketTxThreadFunct( pConnStrucPtr ); break;
default: throw new IllegalArgumentException("Invalid PacketThreadType");
}
}

/***************************************************************/

private static int SSH_InitPacketThread( HSSHCON pHSshCon, int PacketThreadType, int ReqType, int TimeOutMS,
			int []OutThreadStateStartSuccessful )
{
// ReqType 0 only creates the thread, 1 starts it without waiting, and 2 starts it and waits for
// its ready signal.
OutThreadStateStartSuccessful[0] = 0;

// make notifiers

if (PacketThreadType == 0)
	{ pHSshCon.PRW = new Object(); if (pHSshCon.PRW == null) return( -8255 ); }
	else
		{ pHSshCon.PTW = new Object(); if (pHSshCon.PTW == null) return( -8255 ); }

// create thread objects

Thread NewThreadHandle;
if ((NewThreadHandle = new Thread( new hsshpkt( pHSshCon, PacketThreadType ) )) == null) // create thread
	{ if (PacketThreadType == 0) pHSshCon.PRW = null; else pHSshCon.PTW = null;
												return( -8256 ); }

if (PacketThreadType == 0) pHSshCon.hPRT = NewThreadHandle; else pHSshCon.hPTT = NewThreadHandle;

// On this path the PEF notifier bit is not set, so senders will not try to wake the thread.
if (ReqType == 0) return( 0 );  // create thread only, do not start

// optionally created notification event
int rc = 0;
if (ReqType == 2)
	{
	pHSshCon.PSW = new Object();
	if (pHSshCon.PSW == null) { rc = -8257;  }
		else
			{
			pHSshCon.PEF |= 1; pHSshCon.SEC = 0;
			}
	}  // create notification event

if (rc == 0)
	{
	NewThreadHandle.start(); Thread.yield();
	// Thread Start Finished Notify

	if (ReqType == 2)
		{
		// A timeout of 0 means 5000 ms.
		if (TimeOutMS == 0) TimeOutMS = 5000;
		boolean TimedOut = false;

		synchronized( pHSshCon.PSW ) {
			while (true)
				{
				try {
					// SEC is set by the thread once it has initialized; still being 0 after the
					// wait counts as a timeout and returns -8259.
					if (pHSshCon.SEC == 0) pHSshCon.PSW.wait( TimeOutMS );
					} catch (InterruptedException e) { System.out.print( "*!*" ); continue; }
				if (pHSshCon.SEC != 0) pHSshCon.SEC--;
					else TimedOut = true;
				break;
				}  // END loop
			}  // sync

		if (!TimedOut) { OutThreadStateStartSuccessful[0] = 1; }
			else rc = -8259;  // Timeout occurred
		
		}  // notification	
	}

// cleanup notification
if (ReqType == 2)
	{ pHSshCon.PSW = null; pHSshCon.PEF &= (~1); pHSshCon.SEC = 0; }

if (rc != 0)
	{	// cleanup Notifiers
	if (PacketThreadType == 0) pHSshCon.PRW = null; else pHSshCon.PTW = null;
	}
	else	// mark notifier as usable
		{
		// PEF bit 4 (receive) or bit 8 (transmit) tells the wakeup code elsewhere in this class
		// that PRW or PTW may be notified.
		if (PacketThreadType == 0) pHSshCon.PEF |= 4;
			else pHSshCon.PEF |= 8;
		}  // else

return( rc );
}

/***************************************************************/

public static int SSH_CreatePacketThread( HSSHCON pHSshCon, int PacketThreadType, int ReqType, int TimeOutMS,
			int []PThreadState, int[] PExitPackErrCode )
{
// Clears the thread's flags and starts it. A nonzero result from SSH_InitPacketThread is returned
// as is, and without ReqType 2 the result is 0. With ReqType 2, a thread found alive returns 0;
// otherwise the state is reported and -8261 is returned.
int rc;
int OutThreadStateStartSuccessful[] = new int[1];
int XPThreadState, XPExitPackErrCode;
int ThreadState, ExitErrCode, KillMode;
// CheckParameters
if (PThreadState != null) PThreadState[0] = 0;
if (PExitPackErrCode != null) PExitPackErrCode[0] = 0;

if ((PacketThreadType != 0) && (PacketThreadType != 1)) return( -8260 );

if (PacketThreadType == 0)
	{
	synchronized( pHSshCon.pPRS )
		{
		pHSshCon.PRF = 0; pHSshCon.PRS = 0; pHSshCon.PRE = 0;
		}
	}
	else
		{
		synchronized( pHSshCon.pPTS )
			{
			pHSshCon.PTF = 0; pHSshCon.PTS = 0; pHSshCon.PTE = 0;
			}
		}  // else

if ((rc = SSH_InitPacketThread( pHSshCon, PacketThreadType, ReqType, TimeOutMS, OutThreadStateStartSuccessful )) != 0) return( rc );

// PacketThreadStartNotify

if (ReqType != 2) return( 0 );

ThreadState = ExitErrCode = KillMode = 0;

if (PacketThreadType == 0)
	{
	synchronized( pHSshCon.pPRS )
		{
		rc = pHSshCon.PRF; XPThreadState = pHSshCon.PRS; XPExitPackErrCode = pHSshCon.PRE;
		}
	}
	else
		{
		synchronized( pHSshCon.pPTS )
			{
			rc = pHSshCon.PTF; XPThreadState = pHSshCon.PTS; XPExitPackErrCode = pHSshCon.PTE;
			}
		}  // else

// Example: flags 3 without bit 4 mean alive, so 0 is returned; bit 4 set reports the stored end
// state (2 if none). Bit 1 clear gives state 1 and bit 2 clear gives state 3, and only state 3
// leads to a forced stop.
if ((rc & 1) == 0)
	{ ThreadState = 1; }  // thread never became ready
	else if ((rc & 4) != 0)
		{  // thread has already ended
		ThreadState = 2; if (XPThreadState != 0) ThreadState = XPThreadState;
		ExitErrCode = XPExitPackErrCode;
		}
	else if ((rc & 2) == 0)
		{ ThreadState = 3; KillMode = 1; }
	else KillMode = 2;  // thread is alive

if (KillMode == 2) return( 0 );

// The thread is first asked to exit through bit 0x10 and given 4 seconds; it is stopped only if it
// still has not set bit 4.
if (KillMode != 0)
	{
	if (PacketThreadType == 0)
		{ synchronized( pHSshCon.pPRS ) { pHSshCon.PRF |= 0x10; } }
		else { synchronized( pHSshCon.pPTS ) { pHSshCon.PTF |= 0x10; } }
	// thread forced killing
	try {
		Thread.sleep( 4000 );
		} catch ( InterruptedException e ) {  }
	if (PacketThreadType == 0)
		{ synchronized( pHSshCon.pPRS ) { if ((pHSshCon.PRF & 4) == 0) pHSshCon.hPRT.stop(); } }
		else { synchronized( pHSshCon.pPTS ) { if ((pHSshCon.PTF & 4) == 0) pHSshCon.hPTT.stop(); } }
	}

// cleanup

if (PacketThreadType == 0) { pHSshCon.hPRT = null; pHSshCon.PRW = null; }
	else { pHSshCon.hPTT = null; pHSshCon.PTW = null; }

if (PThreadState != null) PThreadState[0] = ThreadState;
if (PExitPackErrCode != null) PExitPackErrCode[0] = ExitErrCode;

return( -8261 );
}

/***************************************************************/

public static int SSH_CancelPacketThread( HSSHCON pHSshCon, int PacketThreadType )
{
// Asks one packet thread to exit, closes the socket to unblock it, waits up to 4 seconds for its
// end signal on PXW and stops it if it is still running. Only the exit bit is kept in its flags.
int StillRunning = 0;  // thread still running and has to be woken up

if ((PacketThreadType != 0) && (PacketThreadType != 1))
	return( -8260 );

pHSshCon.PXW = new Object(); if (pHSshCon.PXW == null) return( -8257 );


if (PacketThreadType == 0)
	{
	synchronized( pHSshCon.pPRS )
		{
		synchronized( pHSshCon.pPTS )
			{
			pHSshCon.PEF |= 2; pHSshCon.XEC = 0;
			int Flags = pHSshCon.PRF;
			// A thread counts as running when it is initialized and ready (bits 1 and 2) and has
			// not ended (bit 4).
			if (((Flags & 1) != 0) && ((Flags & 2) != 0) &&
				((Flags & 4) == 0))
				{ StillRunning = 1; }
			pHSshCon.PRF &= ~8;  // no need for supervisor event
			pHSshCon.PRF |= 0x10;  // signalize thread exit

			// The other thread also gets 0x10 to exit and 0x20, which suppresses the supervisor
			// notification when that thread ends.
			pHSshCon.PTF |= 0x30;  // although not started, please exit
			}
		}
	}
	else
		{
		 synchronized( pHSshCon.pPTS )
			{
			synchronized( pHSshCon.pPRS ) {
				pHSshCon.PEF |= 2; pHSshCon.XEC = 0;
				int Flags = pHSshCon.PTF;
				if (((Flags & 1) != 0) && ((Flags & 2) != 0) &&
					((Flags & 4) == 0))
					{ StillRunning = 1; }
				pHSshCon.PTF &= ~8;  // no need for supervisor event
				pHSshCon.PTF |= 0x10;  // please exit

				pHSshCon.PRF |= 0x30;
				}
			}
		}

	// Only a running thread is woken and awaited; otherwise cleanup follows directly.
	if (StillRunning != 0)
		{  // Up and Running
		if (PacketThreadType == 0)
			{
			synchronized( pHSshCon.pPRS )
				{
				if ((pHSshCon.PEF & 4) != 0)
					synchronized( pHSshCon.PRW ) { if (pHSshCon.REC == 0) pHSshCon.REC++; pHSshCon.PRW.notify(); }
				}  // PRS
			}
			else
				{
				synchronized( pHSshCon.pPTS )
					{
					if ((pHSshCon.PEF & 8) != 0)
						synchronized( pHSshCon.PTW ) { if (pHSshCon.TEC == 0) pHSshCon.TEC++; pHSshCon.PTW.notify(); }
					}
				}

		// Closing the socket makes a blocked receive or send return, so the thread can reach its
		// exit code.
		if (pHSshCon.CSo != null) { hcsock.closeSocket( pHSshCon.CSo ); pHSshCon.CSo = null; }

		// wait for thread exit
		synchronized( pHSshCon.PXW ) {
			while (true)
				{
				try {
					// XEC is raised by the exiting thread when PEF bit 2 is set; the wait covers a
					// single slice of at most 4 seconds.
					if (pHSshCon.XEC == 0) pHSshCon.PXW.wait( 4000 );
					} catch (InterruptedException e) { System.out.print( "*!*" ); continue; }
				if (pHSshCon.XEC != 0) pHSshCon.XEC--;
				break;
				}
			}

		// The end bit is checked directly, because the wait may have timed out.
		if (PacketThreadType == 0)
			{ if ((pHSshCon.PRF & 4) != 0) { StillRunning = 0; } }
			else { if ((pHSshCon.PTF & 4) != 0) { StillRunning = 0; } }
		}  // Up and Running

	// Cleanup

	synchronized( pHSshCon.pPTS )
		{
		synchronized( pHSshCon.pPRS )
			{
			// Clearing PEF bit 2 stops later thread exits from signalling PXW.
			pHSshCon.PEF &= ~2; pHSshCon.XEC = 0;
			}
		}

	if (StillRunning != 0)
		{ if (PacketThreadType == 0)
			{
			synchronized( pHSshCon.pPRS )
				{ pHSshCon.hPRT.stop(); pHSshCon.hPRT = null; }
			}
			else
				{
				synchronized( pHSshCon.pPTS )
					{ pHSshCon.hPTT.stop(); pHSshCon.hPTT = null; }
				}
		}

	if (PacketThreadType == 0)
		{
		synchronized( pHSshCon.pPRS )
			{
			pHSshCon.PRW = null;
			pHSshCon.hPRT = null;
			pHSshCon.PEF &= ~4;
			// Keeping only 0x10 clears the ready bit 1, so SSH_CancelpacketThreads will not cancel
			// this thread again.
			pHSshCon.PRF &= 0x10;
			}
		}
		else
			{
			synchronized( pHSshCon.pPTS )
				{
				pHSshCon.PTW = null;
				pHSshCon.hPTT = null;
				pHSshCon.PEF &= ~8;
				pHSshCon.PTF &= 0x10;
				}
			}  // else

return( 0 );
}

/***************************************************************/

public static int SSH_CancelpacketThreads( HSSHCON pHSshCon )
{
// Cancels only threads whose ready bit 1 is set and returns the OR of their result codes.
int rc = 0;

if ((pHSshCon.PRF & 1) != 0) rc |= SSH_CancelPacketThread( pHSshCon, 0 );

Thread.yield();

if ((pHSshCon.PTF & 1) != 0) rc |= SSH_CancelPacketThread( pHSshCon, 1 );

return( rc );  // combined error codes
}

/***************************************************************/

public static int SSH_CreatePacketThreads( HSSHCON pHSshCon )
{

// The transmit thread is started first, then the receive thread, each with a 1000 ms ready wait;
// if the receive thread fails, the transmit thread is cancelled and -8265 is returned.
if (SSH_CreatePacketThread( pHSshCon, 1, 2, 1000, null, null ) != 0)
	return( -8265 );

if (SSH_CreatePacketThread( pHSshCon, 0, 2, 1000, null, null ) != 0)
	{
	SSH_CancelPacketThread( pHSshCon, 1 );
	return( -8265 );
	}

return( 0 );
}

/***************************************************************/

}  // eof hsshpkt.java
