/*
 * Runs an SFTP client session over an SSH connection and carries out single file and directory
 * requests. The call order is SFTP_ClientInitAndConnectEX, then SFTP_ClientEstablishSession, then
 * SFTP_ClientNegotiateVersion, then any number of SFTP_ProcessRequest calls, and finally
 * SFTP_ClientCloseSession or SFTP_ClientShutdown. Each request writes its fields into the
 * connection's transmit fifo, SFTP_Send frames them with length, type and request id, and
 * SFTP_RxMessage loads one reply into the receive fifo for a reply-type reader that fills the
 * request structure. All state lives in the SFCONSTR passed in: flags, streams, fifos, the next
 * request id and the last reply's type, id, status and error text.
 */
package hob.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Every member is static and the class keeps no state of its own, so one class serves any number
 * of connections, each described by its own SFCONSTR.
 */
public class hsftpif
{

    // -----------------------------------------------------------------------
    // Command Check Table
    // -----------------------------------------------------------------------

	// one entry per request code (from 1 to 21), bits:
	// 0x01 source path needed, 0x02 destination path needed, 0x04 handle needed,
	// 0x08 open mode checked, 0x10 attribute structure needed,
	// 0x20 data buffer needed, 0x40 server SFTP version 3 and up needed
	private static int[] CmdChkTab =
	{
		25,   // open file          (1)
		1,    // open directory     (2)
		4,    // close handle       (3)
		4,    // read directory     (4)
		1,    // get dir entries    (5)
		36,   // read file          (6)
		36,   //                    (7)
		36,   // write file         (8)
		36,   //                    (9)
		1,    // stat              (10)
		1,    // lstat             (11)
		4,    // fstat             (12)
		17,   // setstat           (13)
		20,   // fsetstat          (14)
		1,    // remove file       (15)
		3,    // rename            (16)
		1,    // remove directory  (17)
		17,   // make directory    (18)
		67,   // create link       (19)
		65,   // read link         (20)
		1     // real path         (21)
	};

    // -----------------------------------------------------------------------
    // Private Functions
    // -----------------------------------------------------------------------


	private static int ExceptionToRetcode(Throwable e)
	{
		// A null exception gives -1.
		if (e == null)
			return -1;
		// The code is the text after the last "HSSH-RETCODE:" marker in the exception's string
		// form, so "...HSSH-RETCODE:-8982" yields -8982. No marker, or any trailing text that is
		// not a plain integer, gives -3.
		String estr = e.toString();
		int markerpos = estr.lastIndexOf("HSSH-RETCODE:");
		if (markerpos < 0)
			return -3;
		// 13 is the length of the marker, so the substring starts at the first character after the
		// colon.
		String rcstr = estr.substring(markerpos+13);
		int rc;
		try {
			rc = Integer.parseInt(rcstr);
		}
		catch (NumberFormatException nfe) {
			rc = -3;
		}
		return rc;
	}

    // -----------------------------------------------------------------------
    // Connection Structure Functions
    // -----------------------------------------------------------------------

	public static void FreeSFTPConnStruc(SFCONSTR conn)
	{
	}

    // -----------------------------------------------------------------------
    // Directory Descriptor Structure Functions
    // -----------------------------------------------------------------------

	public static void FreeSFTPDirDescStruc(SFDIRDSC pDirDesc)
	{
		// A null descriptor is ignored, so callers may pass a local that was never allocated.
		if (pDirDesc == null)
			return;
		// Walks all AllocedSize slots, not only the UsedSize ones, and drops each entry's names
		// and attributes. Null slots, such as those left by ReAllocSFTPDirDescStruc, are skipped.
		int sz = pDirDesc.AllocedSize;
		SFDIRENT[] pdirEntArr = pDirDesc.pDirEntArr;
		while (sz > 0)
		{
			sz--;
			SFDIRENT pDirEntStruc = pdirEntArr[sz];
			if (pDirEntStruc != null)
			{
				pDirEntStruc.pShortName   = null;
				pDirEntStruc.ShortNameLen = 0;
				pDirEntStruc.pLongName    = null;
				pDirEntStruc.LongNameLen  = 0;
				pDirEntStruc.pAttsStruc   = null;
			}
		}
		// With both sizes at zero, a later ReAllocSFTPDirDescStruc sees no free room and allocates
		// a new array.
		pDirDesc.pDirEntArr  = null;
		pDirDesc.AllocedSize = 0;
		pDirDesc.UsedSize    = 0;
	}

	public static SFDIRDSC AllocSFTPDirDescStruc(int size)
	{
		// Zero or a negative size still gets one slot.
		if (size <= 0)
			size = 1;
		SFDIRDSC pDirDesc = new SFDIRDSC();
		if (pDirDesc == null)
			return null;
		SFDIRENT[] pdirEntArr = new SFDIRENT[size];
		if (pdirEntArr == null)
			return null;
		pDirDesc.pDirEntArr  = pdirEntArr;
		pDirDesc.AllocedSize = size;
		// Fills every slot with a fresh entry, from the last index down, so the name reader can
		// write into any slot below AllocedSize without a null check.
		while (size != 0)
		{
			size--;
			pdirEntArr[size] = new SFDIRENT();
			if (pdirEntArr[size] == null)
			{
				FreeSFTPDirDescStruc(pDirDesc);
				return null;
			}
		}
		return pDirDesc;
	}

	/**
	 * newsize is the number of additional entries the caller needs, not a total.
	 */
	public static SFDIRDSC ReAllocSFTPDirDescStruc(SFDIRDSC pDirDesc, int newsize)
	{
		if (pDirDesc == null)
			return AllocSFTPDirDescStruc(newsize);
		// Example: AllocedSize 10 and UsedSize 8 leave 2 free. A request for 2 returns the same
		// descriptor, while a request for 5 builds a new one of 13 slots and moves the first 8
		// entries into it.
		int UnUsedSize = pDirDesc.AllocedSize - pDirDesc.UsedSize;
		if (newsize <= UnUsedSize)
			return pDirDesc;
		int usedsize = pDirDesc.UsedSize;
		newsize += usedsize;
		SFDIRDSC pNewDirDesc = AllocSFTPDirDescStruc(newsize);
		if (pNewDirDesc == null)
			return null;
		pNewDirDesc.UsedSize = usedsize;
		SFDIRENT[] pTheOldDirEntArr = pDirDesc.pDirEntArr;
		SFDIRENT[] pTheNewDirEntArr = pNewDirDesc.pDirEntArr;
		while (usedsize != 0)
		{
			usedsize -= 1;
			pTheNewDirEntArr[usedsize] = pTheOldDirEntArr[usedsize];
			// Nulling the old slot keeps FreeSFTPDirDescStruc on the old descriptor from clearing
			// the names of entries that the new descriptor now holds.
			pTheOldDirEntArr[usedsize] = null; // prepare for FreeSFTPDirDescStruc()
		}
		// The old descriptor is emptied here, so the caller must use the returned descriptor from
		// now on.
		FreeSFTPDirDescStruc(pDirDesc);
		return pNewDirDesc;
	}

    // -----------------------------------------------------------------------
    // Attribute Structure Functions
    // -----------------------------------------------------------------------

	public static SFTPATTS AllocInitSFTPAttsStruc()
	{
		return new SFTPATTS();
	}

    // -----------------------------------------------------------------------
    // Connection Setup/Close Functions
    // -----------------------------------------------------------------------

	public static int SFTP_ClientInitAndConnectEX
		( SFCONSTR conn
		, HSHINS   InitParams )
		{
		hsshcpro ProtInst = null;
		if (conn == null  ||  InitParams == null)
			return -1;
		// -9000 refuses a second connect on a conn that is already connected.
		if (conn.SSHConnectedFlag != 0)
			return -9000;

		int retcode = 0;
		try {
			// The constructor reports failure in two ways: by throwing, with the code recovered
			// from the message, or through InitParams.Retcode. Retcode is only consulted when
			// nothing was thrown.
			ProtInst = new hsshcpro(InitParams);
			}
		catch (IOException ioe)
			{ retcode = ExceptionToRetcode(ioe); }

		if (retcode == 0)
			retcode = InitParams.Retcode;
		if (retcode != 0)
			return retcode;

		// The fields are set only after success, so a failed call leaves conn as it was.
		conn.ProtInst          = ProtInst;
		conn.SSHConnectedFlag  = 1;
		conn.SSHClosedFlag     = 0;

		return 0;
		}


	public static int SFTP_ClientEstablishSession
		( SFCONSTR       conn
		, byte[]         pCmdLine
		, int            CmdLineLen
		, int            RequestType )
		{
		int retcode;
		hstrcsoc HsshSocket = null;
		int[] rccell = new int[1];
		InputStream  pReadStream  = null;
		OutputStream pWriteStream = null;
		if (conn == null  ||  pCmdLine == null)
			return -1;
		// -2 refuses an empty command line.
		if (CmdLineLen <= 0)
			{ return -2; }
		// -9001 means the SSH layer is not connected yet, and -9002 means a session is already
		// open on this conn.
		if (conn.SSHConnectedFlag == 0)
			return -9001;
		if (conn.SFTPConnectedFlag != 0)
			return -9002;

		// Copies the command with a trailing zero byte. For example, CmdLineLen 4 gives a 5-byte
		// buffer with 0 at index 4; pCmdLine must hold at least CmdLineLen bytes.
		byte[] cmdbuf = new byte[CmdLineLen+1];
		if (cmdbuf == null)
			return -3;
		// Make AsciiZ
		System.arraycopy(pCmdLine,0, cmdbuf,0, CmdLineLen);
		cmdbuf[CmdLineLen] = 0;

		try {
			// Opens the channel with RequestType and the zero-terminated command. When no
			// exception is thrown, the outcome comes back through rccell[0].
			HsshSocket = new hstrcsoc
				( conn.ProtInst
				,RequestType,cmdbuf
				,null,0,null,0,rccell );
			retcode = rccell[0];
			}
		catch (IOException ioe)
			{ retcode = ExceptionToRetcode(ioe); }
		if (retcode != 0)
			return retcode;

		// The session is flagged connected before the streams are fetched. If a fetch fails,
		// SFTP_ClientCloseSession still closes the socket and skips the stream that is null.
		conn.HsshSocket        = HsshSocket;
		conn.SFTPConnectedFlag = 1;
		conn.SFTPClosedFlag    = 0;
		// A new session must go through SFTP_ClientNegotiateVersion again before any requests are
		// sent.
		conn.SFTPInitializedFlag = 0;

		try {
			pReadStream = HsshSocket.getInputStream();
			}
		catch (IOException ioe)
			{ return ExceptionToRetcode(ioe); }
		conn.pReadStream = pReadStream;

		try {
			pWriteStream = HsshSocket.getOutputStream();
			}
		catch (IOException ioe)
			{ return ExceptionToRetcode(ioe); }
		conn.pWriteStream = pWriteStream;

		return 0;
		}


	public static int SFTP_ClientNegotiateVersion
		( SFCONSTR       conn
		, int            SetTimeOutInmSec
		, int            MaxBufBlockSize
		, int            MaxRequests )
		{
		int    retcode;
		int[]  rccell = new int[1];

		if (conn == null)
			return -1;
		// Negative values are rejected with -2, and zero is allowed for all three.
		if (SetTimeOutInmSec < 0  ||  MaxRequests < 0  ||  MaxBufBlockSize < 0)
			return -2;

		if (conn.SSHConnectedFlag == 0)
			return -9001;
		if (conn.SFTPConnectedFlag == 0)
			return -9003;

		if (conn.SFTPInitializedFlag != 0)
			return -9004;

		// Example: 0 becomes 32768, 1000 is raised to 4096, and 50000 stays as it is.
		if (MaxBufBlockSize == 0)
			MaxBufBlockSize = 32768;
		if (MaxBufBlockSize < 4096)
			MaxBufBlockSize = 4096;

		// Both fifos are sized from the block size as clamped so far, before the version-0 cap
		// below, so they hold at least MaxBufBlockSize plus 32 bytes.
		conn.pTxFifo = hsshbuf.AllocFifoSized(MaxBufBlockSize+32);
		if (conn.pTxFifo == null)
			return -3;
		conn.pRxFifo = hsshbuf.AllocFifoSized(MaxBufBlockSize+32);
		if (conn.pRxFifo == null)
			return -3;

		// Setup handshake timeout
		retcode = 0;
		try {
			// A fixed 3000 ms timeout covers the handshake only; the caller's timeout replaces it
			// once the version reply has been read.
			conn.HsshSocket.setSoTimeout(3000);
			}
		catch (SocketException se)
			{ retcode = ExceptionToRetcode(se); }
		if (retcode != 0)
			return retcode;

		// The init payload is the client version, 3. Message type 1 makes SFTP_Send write only the
		// length and the type, with no request id.
		retcode = hsshbuf.FifoPutBit32(conn.pTxFifo,3);
		if (retcode != 0)
			return retcode;

		retcode = SFTP_Send(conn,1);
		if (retcode != 0)
			return retcode;

		retcode = SFTP_RxMessage(conn);
		if (retcode != 0)
			return retcode;

		// The reply must be type 2, the version reply; SFTP_RxMessage reads no request id for this
		// type, so the next fifo word is the server version.
		if (conn.RxMsgType != 2)
			return -9020;

		// Any extension data after the version number stays in the receive fifo until the next
		// SFTP_RxMessage resets it.
		retcode = hsshbuf.FifoGetBit32(conn.pRxFifo,rccell);
		if (retcode != 0)
			return retcode;
		conn.ServerSFTPVersion = rccell[0];

		retcode = 0;
		// Setup normal timeout
		try {
			conn.HsshSocket.setSoTimeout(SetTimeOutInmSec);
			}
		catch (SocketException se)
			{ retcode = ExceptionToRetcode(se); }

		// A server at version 0 caps the block size at 20480, so 32768 becomes 20480 while 8192
		// stays.
		if (conn.ServerSFTPVersion == 0)
			{
			if (MaxBufBlockSize > 20480)
				MaxBufBlockSize = 20480;
			}

		conn.MaxTimeout      = SetTimeOutInmSec;
		conn.MaxRequests     = MaxRequests;
		conn.MaxBufBlockSize = MaxBufBlockSize;

		// Read and write chunks are sized from MaxBufBlockSize, which is stored just above.
		conn.SFTPInitializedFlag = 1;

		return 0; // ok
		}


	public static int SFTP_ClientCloseSession(SFCONSTR conn)
	{
		int retcode;

		if (conn == null)
			return -1;

		// The closed flag is set even when there was no session. Streams not fetched are skipped and
		// stream close errors are ignored; only the socket close result is returned.
		conn.SFTPClosedFlag = 1;

		// Without a session the call succeeds and only the closed flag changes.
		if (conn.SFTPConnectedFlag == 0)
			return 0;

		try { if (conn.pReadStream != null) conn.pReadStream.close(); }
		catch (IOException ioe) {}

		try { if (conn.pWriteStream != null) conn.pWriteStream.close(); }
		catch (IOException ioe) {}

		conn.pReadStream  = null;
		conn.pWriteStream = null;

		retcode = 0;
		try {
			// The socket is closed after both streams, and the flags are cleared whatever the
			// close returns.
			conn.HsshSocket.close();
			}
		catch (IOException e)
			{ retcode = ExceptionToRetcode(e); }

		conn.HsshSocket          = null;  
		conn.SFTPConnectedFlag   = 0;
		conn.SFTPInitializedFlag = 0;

		return retcode;
	}

	public static int SFTP_ClientShutdown(SFCONSTR conn)
		{
		int retcode;
		if (conn == null)
			return -1;
		// The session is closed before the protocol instance beneath it.
		if (conn.SFTPConnectedFlag != 0)
			retcode = SFTP_ClientCloseSession(conn);
		else
			retcode = 0;

		conn.SSHClosedFlag = 1;

		// Without an SSH connection the session close result is what gets returned.
		if (conn.SSHConnectedFlag == 0)
			return retcode;

		// When the SSH layer is connected, the return value comes from closing the protocol
		// instance, not from the session close above.
		retcode = 0;
		try {
			conn.ProtInst.close();
			}
		catch (IOException ioe)
			{ retcode = ExceptionToRetcode(ioe); }

		// Clearing SSHConnectedFlag lets the same conn be passed to SFTP_ClientInitAndConnectEX
		// again.
		conn.ProtInst = null;
		conn.SSHConnectedFlag    = 0;
		conn.SFTPConnectedFlag   = 0;
		conn.SFTPInitializedFlag = 0;
		conn.SSHClosedFlag    = 1;
		conn.SFTPClosedFlag   = 1;

		return retcode;
		}


    // -----------------------------------------------------------------------
    // SFTP Communication Functions
    // -----------------------------------------------------------------------

	private static int SFTP_ReceiveRaw
		( SFCONSTR       conn
		, byte[]         pData
		, int            DataOff
		, int            DataLen )
		{
		// Blocks until exactly DataLen bytes are in pData from DataOff on. A read of zero or
		// fewer bytes means the peer closed and gives -9012; a socket timeout (-8982) becomes
		// -9011.
		int   cnt      = 0;

		while (DataLen > 0)
			{
			try {
				// A read may return fewer bytes than asked. For example, a 4-byte request answered
				// with 3 bytes loops once more for the last 1, with DataOff advanced by 3.
				cnt = conn.pReadStream.read(pData,DataOff,DataLen);
				}
			catch (IOException ioe)
				{
				int rc = ExceptionToRetcode(ioe);
				if (rc == -8982) { rc = -9011; } // timeout
				return rc;
				}
			if (cnt <= 0) // connection closed
				return -9012;
			DataLen -= cnt;
			DataOff    += cnt;
			}
		return 0;
		}


	/**
	 * Reads one framed packet: a 4-byte length, then that many bytes into the receive fifo. It
	 * then consumes the type byte and, except for the version reply, the request id, and sets
	 * conn's RxMsgType, RxMsgID and RxMsgLen.
	 */
	private static int SFTP_RxMessage(SFCONSTR conn)
		{
		byte[] rdcmdbuf = new byte[4096];
		byte[][] ppFifoStrBuf = new byte[1][];
		int[]  rccell = new int[1];
		int    retcode;
		int    blkcount;
		int    NumRecvRemaining;

		HFIFO rx_fifo = conn.pRxFifo;

		if (conn == null)
			return -1;

		//------------ Read message Length

		NumRecvRemaining = 4; // always an int for len
		retcode = SFTP_ReceiveRaw(conn,rdcmdbuf,0,NumRecvRemaining);
		if (retcode != 0)
			return retcode;

		// big endian length
		NumRecvRemaining = rdcmdbuf[3] & 0x00ff;
		NumRecvRemaining|= (rdcmdbuf[2] & 0x00ff) <<  8;
		NumRecvRemaining|= (rdcmdbuf[1] & 0x00ff) << 16;
		// Shifting by 8 and then by 16 is a shift by 24, which places byte 0 in the top bits.
		NumRecvRemaining|= (rdcmdbuf[0] & 0x00ff) <<  8 << 16;

		// The length counts the type byte and everything after it, so zero is rejected; anything
		// over 102400 is refused before any payload is read.
		if (NumRecvRemaining < 1)
			return -9015;
		if (NumRecvRemaining > 102400)
			return -9016;

		// The fifo is reset only after the length check passes, so an early failure leaves its old
		// contents in place.
		hsshbuf.ResetFifo(rx_fifo);

		// Add the Payload to the message Fifo
		while (NumRecvRemaining > 0)
			{
			// The payload passes through the 4096-byte scratch buffer in chunks. For example,
			// 10000 bytes arrive as 4096, 4096 and 1808.
			blkcount = NumRecvRemaining;
			if (blkcount > 4096) { blkcount = 4096; }
			retcode= SFTP_ReceiveRaw(conn,rdcmdbuf,0,blkcount);
			if (retcode != 0)
				return retcode;
			retcode= hsshbuf.FifoAppendData(rx_fifo,rdcmdbuf,0,blkcount);
			if (retcode != 0)
				return retcode;
			NumRecvRemaining -= blkcount;
			}

		// read the message type identifier
		retcode = hsshbuf.FifoGetByte(rx_fifo);
		// A negative value is an error from the fifo and is passed up as is.
		if (retcode < 0)
			return retcode;
		conn.RxMsgType = retcode;
		NumRecvRemaining = hsshbuf.FifoGetDataCnt(rx_fifo);

		if (retcode != 2) // every message but the version reply has a request id
			{
			// get the request id
			if (NumRecvRemaining < 4)
				return -9015;
			retcode = hsshbuf.FifoGetBit32(rx_fifo,rccell);
			if (retcode != 0)
				return retcode;
			conn.RxMsgID      = rccell[0];
			NumRecvRemaining -= 4;
			}
		// RxMsgLen is the payload left after the type byte and the request id.
		conn.RxMsgLen = NumRecvRemaining;

		// A status reply is fully consumed here and the fifo is reset. Readers see the status only
		// through conn.RxStatusCode and the error text fields, with RxMsgLen at 0.
		if (conn.RxMsgType == 101) // status message
			{
			retcode = hsshbuf.FifoGetBit32(rx_fifo,rccell);
			if (retcode != 0)
				return retcode;
			conn.RxStatusCode    = rccell[0];
			conn.pSrvrErrorMsg   = null;
			conn.SrvrErrorMsgLen = 0;

			// Error text is read only from servers at version 3 and up, and only for a non-zero
			// status; anything after the text in the packet is dropped by the reset.
			if (conn.ServerSFTPVersion >= 3)
				{
				if (conn.RxStatusCode != 0)
					{
					retcode = hsshbuf.FifoGetString(rx_fifo,ppFifoStrBuf,rccell);
					if (retcode != 0)
						return retcode;

					// conn holds the text until a reply reader moves it into the request.
					conn.pSrvrErrorMsg   = ppFifoStrBuf[0];
					conn.SrvrErrorMsgLen = rccell[0];
					}
				}

			conn.RxMsgLen = 0;
			hsshbuf.ResetFifo(rx_fifo);
			}

		return 0;
		}


	/**
	 * A timeout maps to -9011 and every other write failure to -9010; the read side passes other
	 * codes through instead.
	 */
	private static int SFTP_SendRaw(SFCONSTR conn,byte[] cmdbuf,int off,int cmdlen)
		{
		try {
			conn.pWriteStream.write(cmdbuf,off,cmdlen);
			}
		catch (IOException ioe)
			{
			int rc = ExceptionToRetcode(ioe);
			if (rc == -8982) { return -9011; } // timeout
			return -9010; 
			}
		return 0;
		}


	/**
	 * Sends whatever is pending in the transmit fifo as one packet of type msgtype. The header is
	 * the 4-byte length, the type byte and, except for type 1, the 4-byte request id taken from
	 * conn.CurrentID.
	 */
	private static int SFTP_Send(SFCONSTR conn, int msgtype)
		{
		int     retcode;
		int[]   rccell = new int[1];
		byte[]  TxBuf;
		byte[][]ppTxBuf = new byte[1][];
		int     BufOff;
		int     BufLen;
		byte[]  hdrbuf = new byte[10]; // 4 byte length + type + 4 byte request id

		HFIFO tx_fifo = conn.pTxFifo;

		// A non-negative result is the offset of the pending data in the fifo's backing array, and
		// rccell[0] is its length.
		retcode = hsshbuf.FifoGetBufAndLen(tx_fifo,ppTxBuf,rccell);
		if (retcode < 0)
			return retcode;
		BufOff = retcode;
		TxBuf  = ppTxBuf[0];
		BufLen = rccell[0];
		// NOTE: don't reset tx_fifo, bcs there are still data,
		//       we cleanup the fifo at the end of the function

		BufLen += 1; // add 'type'

		// Example: a 20-byte payload of type 3 gives a length of 20+1+4 = 25 (bytes 00 00 00 19)
		// and a 9-byte header. Type 1 with a 4-byte payload gives a length of 5 and a 5-byte
		// header.
		if (msgtype != 1) // the init message has no request id
			{
			BufLen += 4; // add 'id'
			// set the request id
			hdrbuf[8] = (byte)((conn.CurrentID           ) & 0xff);
			hdrbuf[7] = (byte)((conn.CurrentID      >>  8) & 0xff);
			hdrbuf[6] = (byte)((conn.CurrentID      >> 16) & 0xff);
			hdrbuf[5] = (byte)((conn.CurrentID      >> 24) & 0xff);
			// After sending, CurrentID is one past the id in flight, which is why every reply
			// reader checks RxMsgID+1 against CurrentID.
			conn.CurrentID++; // prepare for next request id
			}

		// set the request 'length'
		hdrbuf[3] = (byte)((BufLen           ) & 0xff);
		hdrbuf[2] = (byte)((BufLen      >>  8) & 0xff);
		hdrbuf[1] = (byte)((BufLen      >> 16) & 0xff);
		hdrbuf[0] = (byte)((BufLen      >> 24) & 0xff);

		// set the request message type
		hdrbuf[4] = (byte)(msgtype & 0xff);

		// BufLen goes back to the payload size alone, which is the amount still to send from the
		// fifo.
		BufLen -= 1; // sub 'type'
		if (msgtype != 1)
			BufLen -= 4; // sub 'id'

		// write the header
		int hdrlen = (msgtype == 1) ? 5 : 9;
		// If a write fails, the payload stays in the transmit fifo; only the read and write loops
		// reset the fifo before building each chunk.
		retcode = SFTP_SendRaw(conn,hdrbuf,0,hdrlen);
		if (retcode != 0)
			return retcode;

		// An empty payload leaves nothing in the fifo to skip.
		if (BufLen == 0)
			return 0; // no more data to transmit

		retcode = SFTP_SendRaw(conn,TxBuf,BufOff,BufLen);
		if (retcode != 0)
			return retcode;

		// cleanup
		hsshbuf.FifoStartSkipData(tx_fifo,BufLen);

		// The sent bytes are marked as consumed, so the next request starts with an empty fifo.
		return 0; // ok
		}


    // -----------------------------------------------------------------------
    // SFTP Supporting Functions
    // -----------------------------------------------------------------------


	private static int SFTP_EncodeAttStruc(SFCONSTR conn,SFTPATTS pAttsStruc)
		{
		int retcode;
		int BitMask;
		HFIFO fifo = conn.pTxFifo;

		// The flags word is written as given, but only its four low bits add fields after it, in
		// the same order the decoder reads them.
		BitMask = pAttsStruc.PresenceFlags;
		retcode = hsshbuf.FifoPutBit32(fifo,BitMask);
		if (retcode != 0) return retcode;

		if ((BitMask & 0x01) != 0) // file size
			{
			// The file size goes out as two 32-bit words, the high word first.
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.FileSizeHigh);
			if (retcode != 0) return retcode;
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.FileSizeLow);
			if (retcode != 0) return retcode;
			}

		if ((BitMask & 0x02) != 0) // user and group id
			{
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.UserID);
			if (retcode != 0) return retcode;
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.GroupID);
			if (retcode != 0) return retcode;
			}

		if ((BitMask & 0x04) != 0) // permissions
			{
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.TypePermissions);
			if (retcode != 0) return retcode;
			}

		if ((BitMask & 0x08) != 0) // access and modification time
			{
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.LastAccessTime);
			if (retcode != 0) return retcode;
			retcode = hsshbuf.FifoPutBit32(fifo,pAttsStruc.LastModifyTime);
			if (retcode != 0) return retcode;
			}
		return 0;
		}


	/**
	 * Reads an attribute block from the receive fifo in the encoder's order. Fields whose flag bit
	 * is clear keep the values the structure already held.
	 */
	private static int SFTP_DecodeAttStruc(SFCONSTR conn,SFTPATTS pAttsStruc)
		{
		int    retcode;
		int    BitMask;
		int[]  rccell = new int[1];

		byte[][]ppFifoStrBuf = new byte[1][];

		HFIFO fifo = conn.pRxFifo;

		retcode = hsshbuf.FifoGetBit32(fifo,rccell);
		if (retcode != 0) return retcode;
		BitMask = rccell[0];

		if ((BitMask & 0x01) != 0) // file size
			{
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.FileSizeHigh = rccell[0];
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.FileSizeLow  = rccell[0];
			}

		if ((BitMask & 0x02) != 0) // user and group id
			{
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.UserID  = rccell[0];
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.GroupID = rccell[0];
			}

		if ((BitMask & 0x04) != 0) // permissions
			{
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.TypePermissions = rccell[0];
			}

		if ((BitMask & 0x08) != 0) // access and modification time
			{
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.LastAccessTime = rccell[0];
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			pAttsStruc.LastModifyTime = rccell[0];
			}

		// Extended attributes are name/value string pairs that are read and dropped.
		if ((BitMask & 0x80000000) != 0) // extended attributes are skipped
			{
			retcode = hsshbuf.FifoGetBit32(fifo,rccell);
			if (retcode != 0) return retcode;
			int cnt = rccell[0];
			// A count with the sign bit set, such as 0xFFFFFFFF, is refused with -9025 instead of
			// looping.
			if ((cnt & 0x80000000) != 0) // negative count??
				return -9025;

			while (cnt != 0)
				{
				retcode = hsshbuf.FifoGetString(fifo,ppFifoStrBuf,null);
				if (retcode != 0) return retcode;
				retcode = hsshbuf.FifoGetString(fifo,ppFifoStrBuf,null);
				if (retcode != 0) return retcode;
				cnt -= 1;
				}
			}

		// Only the four low flag bits are kept, so the extended-attribute bit never reaches the
		// caller.
		pAttsStruc.PresenceFlags = BitMask & 0xf;
		return 0;
		}


	/**
	 * Always returns 0. The outcome goes into req: ErrorStatus holds transport or protocol
	 * failures, and ResponseStatus holds the server's status code.
	 */
	private static int SFTP_RxStatusMsg(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		req.ErrorStatus = 0;
		retcode = SFTP_RxMessage(conn);
		if (retcode == 0)
			{
			// The reply must answer the request just sent: a wrong id gives -9030, and any type
			// other than status gives -9031.
			if (conn.RxMsgID+1 != conn.CurrentID)
				{ retcode = -9030; }
			else
			if (conn.RxMsgType != 101)
				{ retcode = -9031; }
			else
				{
				req.ResponseStatus   = conn.RxStatusCode;
				req.pSrvrErrorMsg    = conn.pSrvrErrorMsg;
				req.SrvrErrorMsgLen  = conn.SrvrErrorMsgLen;
				// Clearing conn's reference leaves the error text with the request only.
				conn.pSrvrErrorMsg   = null;
				conn.SrvrErrorMsgLen = 0;
				}
			}
		req.ErrorStatus = retcode;
		return 0;
		}

	/**
	 * Accepts either a handle reply (type 102) or a status reply. A handle sets req.pHandle and a
	 * ResponseStatus of 0, and a status copies the server's code and text.
	 */
	private static int SFTP_RxHandleStatMsg(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		byte[][] ppFifoStrBuf = new byte[1][];
		int[]  rccell = new int[1];

		HFIFO fifo = conn.pRxFifo;
		req.ErrorStatus = 0;
		retcode = SFTP_RxMessage(conn);
		if (retcode == 0)
			{
			if (conn.RxMsgID+1 != conn.CurrentID)
				{ retcode = -9030; }
			else
			if (conn.RxMsgType != 102
			&&  conn.RxMsgType != 101 )
				{ retcode = -9031; }
			else
				{
				if (conn.RxMsgType == 102) // handle message
					{
					retcode = hsshbuf.FifoGetString(fifo,ppFifoStrBuf,rccell);
					if (retcode == 0)
						{
						// The handle must be 1 to 255 bytes long; any other length gives -9032 and
						// leaves req.pHandle unchanged.
						if (rccell[0] < 1  ||  rccell[0] > 255)
							{ retcode = -9032; }
						else
							{
							req.pHandle       = ppFifoStrBuf[0];
							req.HandleSize    = rccell[0];
							req.ResponseStatus= 0;
							}
						}
					}
					else
					{
					req.ResponseStatus   = conn.RxStatusCode;
					req.pSrvrErrorMsg    = conn.pSrvrErrorMsg;
					req.SrvrErrorMsgLen  = conn.SrvrErrorMsgLen;
					conn.pSrvrErrorMsg   = null;
					conn.SrvrErrorMsgLen = 0;
					}
				}
			}
		req.ErrorStatus = retcode;
		return 0;
		}


	private static int SFTP_RxAttribStatMsg(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;

		req.ErrorStatus = 0;
		retcode = SFTP_RxMessage(conn);
		if (retcode == 0)
			{
			if (conn.RxMsgID+1 != conn.CurrentID)
				{ retcode = -9030; }
			else
			if (conn.RxMsgType != 105
			&&  conn.RxMsgType != 101 )
				{ retcode = -9031; }
			else
				{
				if (conn.RxMsgType == 105) // attributes message
					{
					// The new structure is stored in req before decoding, so a decode failure
					// leaves req with a partly filled structure.
					SFTPATTS pAttsStruc = AllocInitSFTPAttsStruc();
					if (pAttsStruc == null)
						{ retcode = -3; }
					else
						{
						req.pAttsStruc    = pAttsStruc;
						retcode           = SFTP_DecodeAttStruc(conn,pAttsStruc);
						}
					}
					else
					{
					req.ResponseStatus   = conn.RxStatusCode;
					req.pSrvrErrorMsg    = conn.pSrvrErrorMsg;
					req.SrvrErrorMsgLen  = conn.SrvrErrorMsgLen;
					conn.pSrvrErrorMsg   = null;
					conn.SrvrErrorMsgLen = 0;
					}
				}
			}
		req.ErrorStatus = retcode;
		return 0;
		}


	/**
	 * Reads a name reply (type 104) into req.pDirectoryDesc, or a status reply. with_attrs 0
	 * requires exactly one name and decodes no attributes after it, as used by read link and real
	 * path.
	 */
	private static int SFTP_RxNamesStatMsg(SFCONSTR conn, SFREQSTR req, int with_attrs)
		{
		int retcode;
		int cnt;
		SFDIRDSC   pUsedDirDesc = null;
		SFDIRDSC   pTheDirDesc  = null;
		SFDIRENT[] pdirEntArr   = null;
		SFDIRENT   pDirEntStruc = null;
		SFTPATTS   pAttsStruc   = null;

		byte[][] ppFifoStrBuf = new byte[1][];
		int[]  rccell = new int[1];

		HFIFO fifo = conn.pRxFifo;
		req.ErrorStatus = 0;
		retcode = SFTP_RxMessage(conn);
		if (retcode == 0)
			{
			if (conn.RxMsgID+1 != conn.CurrentID)
				{ retcode = -9030; }
			else
			if (conn.RxMsgType != 104
			&&  conn.RxMsgType != 101)
				{ retcode = -9031; }
			else
				{
				if (conn.RxMsgType == 104) // name message
					{
					retcode = hsshbuf.FifoGetBit32(fifo,rccell);
					if (retcode == 0)
						{
						cnt = rccell[0];
						// every entry holds at least two string length fields
						int avail = hsshbuf.FifoGetDataCnt(fifo);
						// A negative count is a fifo error. With 100 bytes left, for example, at
						// most 12 names are accepted, and a larger count gives -9033.
						if (avail < 0)
							{ retcode = avail; }
						else
						if (cnt <= 0  ||  (with_attrs == 0  &&  cnt != 1)
						||  cnt > avail / 8)
							{ retcode = -9033; }
						else
							{
							// When req already holds a descriptor, the new names are appended
							// after its UsedSize entries; otherwise a fresh descriptor sized to
							// the count is used.
							pUsedDirDesc = req.pDirectoryDesc;
							if (pUsedDirDesc == null)
								{
								pTheDirDesc = AllocSFTPDirDescStruc(cnt);
								if (pTheDirDesc == null)
									{
									retcode = -3;
									req.ErrorStatus = retcode;
									FreeSFTPDirDescStruc(pTheDirDesc);
									return 0;
									}
								pUsedDirDesc = pTheDirDesc;
								}
								else
								{
								// ReAllocSFTPDirDescStruc may replace and empty the old
								// descriptor, so the result goes back into req at once.
								pUsedDirDesc = ReAllocSFTPDirDescStruc(pUsedDirDesc,cnt);
								if (pUsedDirDesc == null)
									{
									retcode = -3;
									req.ErrorStatus = retcode;
									FreeSFTPDirDescStruc(pTheDirDesc);
									return 0;
									}
								req.pDirectoryDesc = pUsedDirDesc;
								}
							pdirEntArr = pUsedDirDesc.pDirEntArr;
							// The index starts at the current UsedSize, so earlier ReadDir results
							// stay in front.
							int array_i = pUsedDirDesc.UsedSize; // Index Counter
							while (cnt != 0)
								{
								pDirEntStruc = pdirEntArr[array_i]; array_i++;
								// UsedSize is raised before the strings are read, so on a failure
								// the partly filled entry is still counted.
								pUsedDirDesc.UsedSize += 1;

								retcode = hsshbuf.FifoGetString(fifo,ppFifoStrBuf,rccell);
								if (retcode != 0) break;
								pDirEntStruc.pShortName   = ppFifoStrBuf[0];
								pDirEntStruc.ShortNameLen = rccell[0];

								retcode = hsshbuf.FifoGetString(fifo,ppFifoStrBuf,rccell);
								if (retcode != 0) break;
								pDirEntStruc.pLongName   = ppFifoStrBuf[0];
								pDirEntStruc.LongNameLen = rccell[0];

								if (with_attrs != 0)
									{
									pAttsStruc = AllocInitSFTPAttsStruc();
									if (pAttsStruc == null)
										{ retcode = -3; break;}
									retcode = SFTP_DecodeAttStruc(conn,pAttsStruc);
									if (retcode != 0) break;
									pDirEntStruc.pAttsStruc = pAttsStruc; pAttsStruc = null;
									}

								pDirEntStruc = null;
								cnt -= 1;
								}
							// On success req keeps the descriptor and pTheDirDesc is cleared, so
							// the final free does not touch it.
							if (retcode == 0)
								{
								req.pDirectoryDesc = pUsedDirDesc;
								pTheDirDesc = null;
								}
							}
						}
					}
					else
					{
					req.ResponseStatus   = conn.RxStatusCode;
					req.pSrvrErrorMsg    = conn.pSrvrErrorMsg;
					req.SrvrErrorMsgLen  = conn.SrvrErrorMsgLen;
					conn.pSrvrErrorMsg   = null;
					conn.SrvrErrorMsgLen = 0;
					}
				}
			}
		req.ErrorStatus = retcode;
		// After a failure, a descriptor allocated in this call is freed. One that was already in
		// req keeps the entries appended so far.
		FreeSFTPDirDescStruc(pTheDirDesc); // clean up in case an error occurred
		return 0;
		}


	private static int SFTP_RxDataStatMsg(SFCONSTR conn, SFREQSTR req)
		{
		int  retcode;
		int[]  rccell = new int[1];

		HFIFO fifo = conn.pRxFifo;
		req.ErrorStatus = 0;
		retcode = SFTP_RxMessage(conn);
		if (retcode == 0)
			{
			if (conn.RxMsgID+1 != conn.CurrentID)
				{ retcode = -9030;}
			else
			if (conn.RxMsgType != 103
			&&  conn.RxMsgType != 101 )
				{ retcode = -9031;}
			else
				{
				if (conn.RxMsgType == 103) // data message
					{
					retcode = hsshbuf.FifoGetBit32(fifo,rccell);
					// A declared length of zero ends with success and leaves req untouched.
					if (retcode == 0  &&  rccell[0] != 0)
						{
						int cnt = hsshbuf.FifoGetDataCnt(fifo);
						if (cnt < 0)
							{ retcode = cnt; }
						// the declared data length differs from the data in the fifo
						else if (cnt != rccell[0])
							{
							// Skipping the data empties the fifo before the error is reported.
							hsshbuf.FifoStartSkipData(fifo,cnt);
							retcode = -9034; 
							}
						else if (req.DataBufLen < cnt)
							{
							// -9035 means the remaining buffer room is smaller than the data
							// received.
							hsshbuf.FifoStartSkipData(fifo,cnt);
							retcode = -9035; 
							}
						else
							{
							// Data goes after the bytes already collected. For example, with
							// DataOff 0, DataLen 4096, DataBufLen 6000 and 2000 bytes received,
							// the copy lands at 4096, DataLen becomes 6096 and DataBufLen becomes
							// 4000.
							retcode = hsshbuf.FifoGetData
								(fifo,req.pDataBuf,req.DataOff+req.DataLen,cnt);

							if (retcode == 0)
								{
								req.DataBufLen -= cnt;
								req.DataLen    += cnt;
								}
							}
						}
					}
					else
					{
					req.ResponseStatus   = conn.RxStatusCode;
					req.pSrvrErrorMsg    = conn.pSrvrErrorMsg;
					req.SrvrErrorMsgLen  = conn.SrvrErrorMsgLen;
					conn.pSrvrErrorMsg   = null;
					conn.SrvrErrorMsgLen = 0;
					}
				}
			}
		req.ErrorStatus = retcode;
		return 0;
		}


    // -----------------------------------------------------------------------
    // Single SFTP Command Functions
    // -----------------------------------------------------------------------


	private static int SFTP_OpenFile(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		// The open request carries the path, the 32-bit open mode and an attribute block, and is
		// sent as type 3.
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = hsshbuf.FifoPutBit32(fifo,req.OpenMode);
		if (retcode != 0) return retcode;
		retcode = SFTP_EncodeAttStruc(conn,req.pAttsStruc);
		if (retcode != 0) return retcode;
		retcode = SFTP_Send(conn,3);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxHandleStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_OpenDir(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		// Sent as type 11; a handle comes back in req.pHandle when the server grants it.
		retcode = SFTP_Send(conn,11);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxHandleStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_CloseHandle(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pHandle,0,req.HandleSize);
		if (retcode != 0) return retcode;
		// Sent as type 4 with the handle; the reply is a plain status.
		retcode = SFTP_Send(conn,4);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_ReadDir(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pHandle,0,req.HandleSize);
		if (retcode != 0) return retcode;
		// Sent as type 12; names and attributes from the reply are appended to req.pDirectoryDesc.
		retcode = SFTP_Send(conn,12);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxNamesStatMsg(conn,req,1);
		return retcode;
		}

	// pathname is always a directory
	// is same as: OPENDIR+(READDIR[mult]+CLOSE)
	private static int SFTP_GetDirEntries(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		int sts_code, sts_code_rd;
		int closerc;
		byte[] old_pSrvrErrorMsg = null;
		int old_SrvrErrorMsgLen;

		// A non-zero result here is a send failure and comes back directly, without any close.
		retcode  = SFTP_OpenDir(conn, req);
		if (retcode != 0)
			return retcode;
		// A protocol failure while opening is left in req.ErrorStatus and the call returns 0.
		sts_code = req.ErrorStatus;
		if (sts_code != 0)
			return retcode; // retcode == 0
		// sts_code == 0 but
		if (conn.RxMsgType == 101)
			// return with retcode == 0,
			// sts_code   == 0 and
			// req.ResponseStatus has the actual status code
			return retcode;

		// Each ReadDir appends a batch of names until the server replies with a status instead of
		// names.
		for (;;)
			{
			retcode  = SFTP_ReadDir(conn,req);
			if (retcode != 0)
				break;
			sts_code = req.ErrorStatus;
			if (sts_code != 0)
				break;
			sts_code = req.ResponseStatus;
			if (sts_code == 0)
				continue; // directory not finished, proceed...
			if (sts_code == 1)
				{
				// end of directory is no error
				req.ResponseStatus  = 0;
				req.pSrvrErrorMsg   = null;
				req.SrvrErrorMsgLen = 0;
				}
			break;
			}


		// NOTE: save the status and error response around the close
		sts_code    = req.ErrorStatus;
		// Closing overwrites req's status and error text, so the read outcome is saved here and
		// restored afterwards.
		sts_code_rd = req.ResponseStatus;
		old_pSrvrErrorMsg   = req.pSrvrErrorMsg;
		old_SrvrErrorMsgLen = req.SrvrErrorMsgLen;
		req.pSrvrErrorMsg= null;
		req.SrvrErrorMsgLen = 0;
		closerc = SFTP_CloseHandle(conn,req);
		// restore local setting
		req.pHandle         = null;
		// The handle has been closed, so req no longer refers to it.
		req.HandleSize      = 0;
		req.ErrorStatus     = sts_code;
		req.ResponseStatus  = sts_code_rd;
		req.pSrvrErrorMsg   = old_pSrvrErrorMsg;
		req.SrvrErrorMsgLen = old_SrvrErrorMsgLen;

		// The return value reports only the close; the directory read outcome is in
		// req.ErrorStatus and req.ResponseStatus.
		return closerc;
		}


	private static int SFTP_ReadFileSingle(SFCONSTR conn, SFREQSTR req)
		{
		int retcode  = 0;
		HFIFO tx_fifo = conn.pTxFifo;

		int MaxReqDataSize = conn.MaxBufBlockSize;
		// On entry DataLen is the number of bytes wanted; on return it is the number actually
		// read.
		int TotRemLen = req.DataLen;
		req.DataLen   = 0;

		int OldFilePosLow;
		int FilePosLow  = req.FilePosLow;
		int FilePosHigh = req.FilePosHigh;

		req.ErrorStatus  = 0;
		req.ResponseStatus= 0;

		// A zero request ends at once with DataLen 0.
		if (TotRemLen <= 0)
			return 0;

		do
			{
			// Example: 50000 bytes with a block size of 20480 are asked for as 20480, 20480 and
			// 9040.
			int ReqDataSize = TotRemLen;
			if (ReqDataSize > MaxReqDataSize)
				ReqDataSize = MaxReqDataSize;
			int PrevDataLen = req.DataLen;

			// fill the request structure
			hsshbuf.ResetFifo(tx_fifo);
			// The position is kept in locals, so req.FilePosLow and req.FilePosHigh are left as
			// given.
			retcode  = hsshbuf.FifoPutBinStr(tx_fifo,req.pHandle,0,req.HandleSize);
			if (retcode != 0) break;
			retcode  =  hsshbuf.FifoPutBit32(tx_fifo,FilePosHigh);
			if (retcode != 0) break;
			retcode  =  hsshbuf.FifoPutBit32(tx_fifo,FilePosLow);
			if (retcode != 0) break;
			retcode  =  hsshbuf.FifoPutBit32(tx_fifo,ReqDataSize);
			if (retcode != 0) break;

			retcode  = SFTP_Send(conn,5);
			// A send failure returns at once, with DataLen holding the bytes read so far.
			if (retcode != 0) return retcode;

			retcode = SFTP_RxDataStatMsg(conn,req);
			if (retcode != 0)
				break;
			if (req.ErrorStatus != 0)
				break;

			// A status reply ends the loop. Status 1, end of file, counts as success, so a read
			// past the end returns the bytes it got and a ResponseStatus of 0.
			if (conn.RxMsgType == 101)
				{
				// end of file or error reached
				if (req.ResponseStatus == 1)
					{
					req.ResponseStatus = 0;
					req.pSrvrErrorMsg= null;
					req.SrvrErrorMsgLen= 0;
					}
				break;
				}

			int ActReadLen = req.DataLen - PrevDataLen;
			TotRemLen  = TotRemLen - ActReadLen;
			// A chunk shorter than asked means the server has no more data, so the loop ends even
			// though bytes remain wanted.
			if (ActReadLen < ReqDataSize)
				{
				// read done
				break;
				}

			// update the 64 bit file position, carry from the low into the high part
			OldFilePosLow = FilePosLow;
			FilePosLow  += ActReadLen;
			// The expression is the unsigned carry out of the low-word add, moved to the sign bit,
			// and the arithmetic shift turns it into -1 or 0. For example, 0xFFFFF000 plus 0x2000
			// gives a low word of 0x00001000 and adds 1 to the high word.
			FilePosHigh -= (OldFilePosLow  & ActReadLen
				| ~FilePosLow & (   OldFilePosLow | ActReadLen ) ) >> 31;
			}
		while (TotRemLen != 0);

		return retcode;
		}


	private static int SFTP_WriteFileSingle(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO tx_fifo = conn.pTxFifo;

		int MaxReqDataSize = conn.MaxBufBlockSize;
		// The write does not change req.DataLen; each chunk is taken from pDataBuf starting at
		// ActWrOffs.
		int TotRemLen = req.DataLen;
		int ActWrOffs = req.DataOff;
		byte[] ActDataBuf = req.pDataBuf;

		int OldFilePosLow;
		int FilePosLow  = req.FilePosLow;
		int FilePosHigh = req.FilePosHigh;

		req.ErrorStatus   = 0;
		req.ResponseStatus= 0;

		if (TotRemLen <= 0)
			return 0;

		do
			{
			int ReqDataSize = TotRemLen;
			if (ReqDataSize > MaxReqDataSize)
				ReqDataSize = MaxReqDataSize;

			// fill the request structure
			hsshbuf.ResetFifo(tx_fifo);
			retcode = hsshbuf.FifoPutBinStr(tx_fifo,req.pHandle,0,req.HandleSize);
			if (retcode != 0) break;
			retcode = hsshbuf.FifoPutBit32(tx_fifo,FilePosHigh);
			if (retcode != 0) break;
			retcode = hsshbuf.FifoPutBit32(tx_fifo,FilePosLow);
			if (retcode != 0) break;
			retcode = hsshbuf.FifoPutBinStr(tx_fifo,ActDataBuf,ActWrOffs,ReqDataSize);
			if (retcode != 0) break;

			retcode = SFTP_Send(conn,6);
			if (retcode != 0) return retcode;

			// Each chunk waits for its status before the next one is built, so only one write is
			// in flight at a time.
			retcode = SFTP_RxStatusMsg(conn,req);
			if (retcode != 0)
				break;
			if (req.ErrorStatus != 0)
				break;
			// A non-zero server status stops the loop; the remaining bytes are not sent, and the
			// status stays in req.ResponseStatus.
			if (req.ResponseStatus != 0)
				break;

			// update the data pointer and counter
			TotRemLen = TotRemLen - ReqDataSize;
			ActWrOffs = ActWrOffs + ReqDataSize;

			// update the 64 bit file position, carry from the low into the high part
			OldFilePosLow = FilePosLow;
			FilePosLow  += ReqDataSize;
			// Same carry rule as in the read loop, here with the chunk size.
			FilePosHigh -= (OldFilePosLow & ReqDataSize |
				~FilePosLow & (   OldFilePosLow | ReqDataSize )
				) >> 31;
			}
		while (TotRemLen != 0);

		return retcode;
		}


	private static int SFTP_Stat(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		int msgtype;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		msgtype = 17;
		// A version-0 server gets type 7 here, the same type that SFTP_LStat sends; lstat itself
		// is refused for version 0 in SFTP_ProcessRequest.
		if (conn.ServerSFTPVersion == 0)
			msgtype = 7;
		retcode = SFTP_Send(conn,msgtype);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxAttribStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_LStat(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		// Sent as type 7 with the path; the reply is attributes or a status.
		retcode = SFTP_Send(conn,7);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxAttribStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_FStat(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pHandle,0,req.HandleSize);
		if (retcode != 0) return retcode;
		// Sent as type 8 with the handle instead of a path.
		retcode = SFTP_Send(conn,8);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxAttribStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_SetStat(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = SFTP_EncodeAttStruc(conn,req.pAttsStruc);
		if (retcode != 0) return retcode;
		// The path and the attribute block go out as type 9, and the reply is a plain status.
		retcode = SFTP_Send(conn,9);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_FSetStat(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pHandle,0,req.HandleSize);
		if (retcode != 0) return retcode;
		retcode = SFTP_EncodeAttStruc(conn,req.pAttsStruc);
		if (retcode != 0) return retcode;
		// The same as SFTP_SetStat but with the handle, sent as type 10.
		retcode = SFTP_Send(conn,10);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_RemoveFile(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		// Sent as type 13.
		retcode = SFTP_Send(conn,13);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_RenameFileObj(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pDstPathName,0,req.DstPathNameLen);
		if (retcode != 0) return retcode;
		// The old path is written first, then the new one, and both go out as type 18.
		retcode = SFTP_Send(conn,18);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_RemoveDir(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		// Sent as type 15.
		retcode = SFTP_Send(conn,15);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	private static int SFTP_MakeDir(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = SFTP_EncodeAttStruc(conn,req.pAttsStruc);
		if (retcode != 0) return retcode;
		retcode = SFTP_Send(conn,14);
		if (retcode != 0) return retcode;
		// The reply is read by the handle reader, which also accepts the plain status the server
		// sends for this request.
		retcode = SFTP_RxHandleStatMsg(conn,req);
		return retcode;
		}


	private static int SFTP_CreateLink(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		HFIFO fifo = conn.pTxFifo;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = hsshbuf.FifoPutBinStr(fifo,req.pDstPathName,0,req.DstPathNameLen);
		if (retcode != 0) return retcode;
		// The source path is written before the destination path, and both go out as type 20.
		retcode = SFTP_Send(conn,20);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxStatusMsg(conn,req);
		return retcode;
		}


	/**
	 * Takes the first entry's short name, or its long name if the short one is empty, and moves it
	 * into req.pDstPathName. The descriptor is freed and removed from req in every case, so the
	 * name survives only in req.
	 */
	private static int GetNameFromDirDesc(SFREQSTR req)
		{
		int retcode = 0;
		SFDIRDSC pTheDirDesc;
		SFDIRENT[] pdirEntArr;
		SFDIRENT  pDirEntStruc = null;
		pTheDirDesc = req.pDirectoryDesc;
		if (pTheDirDesc==null  ||  (pdirEntArr=pTheDirDesc.pDirEntArr)==null
		||  (pDirEntStruc=pdirEntArr[0])==null)
			{ retcode = -9036; }
		else
		   if (pDirEntStruc.pShortName!=null  &&  pDirEntStruc.ShortNameLen>0)
			{
			req.pDstPathName     = pDirEntStruc.pShortName;
			req.DstPathNameLen   = pDirEntStruc.ShortNameLen;
			// Dropping the entry's reference hands the bytes over to req before the descriptor is
			// freed.
			pDirEntStruc.pShortName   = null; // NOTE: 'disconnect'
			pDirEntStruc.ShortNameLen = 0;
			}
			else if (pDirEntStruc.pLongName!=null  &&  pDirEntStruc.LongNameLen>0)
			{
			req.pDstPathName     = pDirEntStruc.pLongName;
			req.DstPathNameLen   = pDirEntStruc.LongNameLen;
			pDirEntStruc.pLongName   = null; // NOTE: 'disconnect'
			pDirEntStruc.LongNameLen = 0;
			}
			else
			{ retcode = -9036; }
		FreeSFTPDirDescStruc(pTheDirDesc);
		req.pDirectoryDesc = null;
		return retcode;
		}


	private static int SFTP_ReadLink(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		retcode = SFTP_Send(conn,19);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxNamesStatMsg(conn,req,0);
		if (retcode != 0) return retcode;
		// A failed or refused reply returns 0 and leaves req.pDirectoryDesc as the name reader
		// left it.
		if (req.ErrorStatus != 0) return retcode;
		if (req.ResponseStatus != 0) return retcode;
		retcode = GetNameFromDirDesc(req);
		return retcode;
		}


	private static int SFTP_RealPath(SFCONSTR conn, SFREQSTR req)
		{
		int retcode;
		retcode = hsshbuf.FifoPutBinStr(conn.pTxFifo,req.pSrcPathName,0,req.SrcPathNameLen);
		if (retcode != 0) return retcode;
		// Sent as type 16; the resolved path ends up in req.pDstPathName.
		retcode = SFTP_Send(conn,16);
		if (retcode != 0) return retcode;
		retcode = SFTP_RxNamesStatMsg(conn,req,0);
		if (retcode != 0) return retcode;
		if (req.ErrorStatus != 0) return retcode;
		if (req.ResponseStatus != 0) return retcode;
		retcode = GetNameFromDirDesc(req);
		return retcode;
		}


    // -----------------------------------------------------------------------
    // Public Interface
    // -----------------------------------------------------------------------

	public static int SFTP_ProcessRequest
		(SFCONSTR conn, SFREQSTR req, int cmd)
		{
		if (conn==null  ||  req==null)
			return -1;
		if (cmd < 1  ||  cmd > 21)
			return -2;

		// Bits from the table select the checks below. For example, 25 = 0x19 means open file
		// needs a source path, a valid open mode and attributes; 36 = 0x24 means a handle and a
		// data buffer; 67 = 0x43 means both paths and server version 3 or later.
		int commandchecktab = CmdChkTab[cmd-1];

		if ( (commandchecktab & 0x01) != 0)
			{
			if (req.pSrcPathName == null  ||  req.SrcPathNameLen <= 0)
				return -9040;  // Error missing src pathname
			}

		if ( (commandchecktab & 0x02) != 0)
			{
			if (req.pDstPathName == null  ||  req.DstPathNameLen <= 0)
				return -9041;  // Error missing dst pathname
			}

		if ( (commandchecktab & 0x04) != 0)
			{
			if (req.pHandle == null  ||  req.HandleSize <= 0)
				return -9042;  // Error missing handle string
			}

		if ( (commandchecktab & 0x10) != 0)
			{ if (req.pAttsStruc == null)
				return -9043;  // Error no attribute structure set
			}

		// Codes 6 and 7 also need DataBufLen to be at least DataLen, while codes 8 and 9 only need
		// a positive DataLen.
		if ( (commandchecktab & 0x20) != 0)
			{
			if (req.pDataBuf == null)
				return -9044;  // Error missing data buffer
			if (cmd == 6  ||  cmd == 7)
				{
				if (req.DataLen <= 0)
					return -9044;  // Error zero or negative length
				if (req.DataBufLen < req.DataLen)
					return -9045;  // Error buffer smaller than length
				}
			else if (req.DataLen <= 0)
				return -9045;  // Error zero or negative length
			}

		// At least one of the low six bits must be set and no higher bit. For example, 0x01
		// passes, while 0 and 0x40 give -9046.
		if ( (commandchecktab & 0x08) != 0)
			{ // NOTE: check all possible open modes at once
			// => check if some bits are set at all
			if ((req.OpenMode & 0x3f) == 0)
				return -9046;  // Error invalid open mode
			if ((req.OpenMode & ~0x3f) != 0)
				return -9046;  // Error invalid open mode
			}

		// Versions 0 to 2 get -9037 for link creation and link reading.
		if ( (commandchecktab & 0x40) != 0)
			{
			// some functions are not allowed with versions less than 3
			if (conn.ServerSFTPVersion <= 2)
				return -9037;  // Command not implemented in server
			}

		// Both statuses are cleared before dispatch, so any value left in them afterwards comes
		// from this request.
		req.ErrorStatus  = 0;
		req.ResponseStatus= 0;

		int retcode;
		switch (cmd)
			{
			case 1:
				retcode = SFTP_OpenFile(conn,req);
				break;
			case 2:
				retcode = SFTP_OpenDir(conn,req);
				break;
			case 3:
				retcode = SFTP_CloseHandle(conn,req);
				break;
			case 4:
				retcode = SFTP_ReadDir(conn,req);
				break;
			case 5:
				retcode = SFTP_GetDirEntries(conn,req);
				break;
			case 6:
				retcode = SFTP_ReadFileSingle(conn,req);
				break;
			case 8:
				retcode = SFTP_WriteFileSingle(conn,req);
				break;
			case 10:
				retcode = SFTP_Stat(conn,req);
				break;
			case 11:
				// Version 0 has no separate lstat, so this case is refused.
				if (conn.ServerSFTPVersion == 0)
					return -9037;  // Command not implemented in SFTP V0
				retcode = SFTP_LStat(conn,req);
				break;
			case 12:
				retcode = SFTP_FStat(conn,req);
				break;
			case 13:
				retcode = SFTP_SetStat(conn,req);
				break;
			case 14:
				retcode = SFTP_FSetStat(conn,req);
				break;
			case 15:
				retcode = SFTP_RemoveFile(conn,req);
				break;
			case 16:
				retcode = SFTP_RenameFileObj(conn,req);
				break;
			case 17:
				retcode = SFTP_RemoveDir(conn,req);
				break;
			case 18:
				retcode = SFTP_MakeDir(conn,req);
				break;
			case 19:
				retcode = SFTP_CreateLink(conn,req);
				break;
			case 20:
				retcode = SFTP_ReadLink(conn,req);
				break;
			case 21:
				retcode = SFTP_RealPath(conn,req);
				break;
			default:
				// INTERNAL_ERROR: Invalid Command
				retcode = -9050;
				// Codes 7 and 9 pass the checks but have no case, so they end here with -9050.
				req.ErrorStatus = 0;
				break;
			}
		return retcode;
		}

}
