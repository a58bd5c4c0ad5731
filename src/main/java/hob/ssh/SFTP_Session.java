/*
 * Opens an SFTP session over the hsftpif interface and exposes file and directory operations on
 * it. Construction builds a handshake structure, connects, starts the sftp subsystem and
 * negotiates the protocol version; if any step fails it shuts down, frees and nulls the connection
 * structure and throws. Each operation fills a fresh request structure with path bytes or a
 * handle, runs it through ProcessRequest with a numeric request code, and reads results back from
 * that structure. All requests share pSFTP_ConnStruc, and the handle from openFile feeds readFile,
 * writeFile, close and getAttr.
 */
package hob.ssh;

import java.net.Socket;

public class SFTP_Session {
	
	public SFCONSTR pSFTP_ConnStruc = new SFCONSTR();
	
	/**
	 * RxTimeout and MaxBlockSize are read only during version negotiation inside the constructor,
	 * so changing them afterwards does not affect this session.
	 */
	public int RxTimeout    = 2000;
	public int MaxBlockSize = 0;

	/**
	 * Prefixed to path arguments by plain concatenation with no separator added, so strPath
	 * "/home/u/" with dir "docs" gives "/home/u/docs"; resolvePath does not use it.
	 */
	public String strPath = "";
	
	private void m_start_sftp(	String strHost ,
								String strUser ,
								String strPwd,
								String strCfgData,
								String strKnownHostData,
								int iPort,
								Socket inputSocket) throws Exception
	{
		String strCmdLine = null;
		
		// With iPort 22, user "bob" and host "h" this gives "-p 22 bob@h"; a port of 0 or below
		// leaves out the option.
		strCmdLine = (iPort > 0 ? "-p " + iPort + " " : "") + strUser + '@' + strHost;
		/* configuration data (cipher algorithms, etc.) */
		HSHINS pHandshakeInsStruc = new HSHINS();
		// Strings are encoded with the platform default charset, and each length field holds the
		// byte count, not the character count.
		pHandshakeInsStruc.pCmdLine  = strCmdLine.getBytes();
		pHandshakeInsStruc.CmdLineLen = pHandshakeInsStruc.pCmdLine.length;
		pHandshakeInsStruc.pCfgDataBuf = strCfgData.getBytes();
		pHandshakeInsStruc.CfgDataLen = pHandshakeInsStruc.pCfgDataBuf.length;
		pHandshakeInsStruc.pPwdBuf     = strPwd.getBytes();
		pHandshakeInsStruc.PwdLen     = pHandshakeInsStruc.pPwdBuf.length;
		pHandshakeInsStruc.pKnownHostDataBuf = strKnownHostData.getBytes();
		pHandshakeInsStruc.KnownHostDataLen = pHandshakeInsStruc.pKnownHostDataBuf.length;
		pHandshakeInsStruc.InitFlags = 1;
		pHandshakeInsStruc.Retcode = 0;
		
		pHandshakeInsStruc.pUserMsgClassObj = CallSshDlg.class;
		pHandshakeInsStruc.pUserMsgMethName = "displayDialog";
		
		// Null when the six-argument constructor is used.
		pHandshakeInsStruc.pInputSocket = inputSocket;
		
		int iRetcode = 0;
		
				
		// The steps are chained: the subsystem starts only after a successful connect, and
		// negotiation runs only after the subsystem starts, so iRetcode ends up holding the first
		// nonzero code.
		if ( (iRetcode = hsftpif.SFTP_ClientInitAndConnectEX( this.pSFTP_ConnStruc, pHandshakeInsStruc)) != 0 )
		{
			System.out.println("Acme SSH Connect failed: " + iRetcode);
		}
		else
		{
			// The trailing NUL is part of the buffer, and its full length of 5 is passed with it.
			byte[] subsysbuf = {'s','f','t','p','\0'};
			
			/* start the "sftp" subsystem (request type 3) */
			if ( (iRetcode = hsftpif.SFTP_ClientEstablishSession( this.pSFTP_ConnStruc,
					 subsysbuf,
					 subsysbuf.length,
					 3)) != 0 )
			{
				System.out.print("Acme SFTP Subsystem Session start failed: " + iRetcode);
			}
			else
				/* negotiate SFTP-Version */
				if ( (iRetcode = hsftpif.SFTP_ClientNegotiateVersion(this.pSFTP_ConnStruc,
						this.RxTimeout, this.MaxBlockSize, 0)) != 0 )
				{
					System.out.print("Acme SFTP-Server Version negotiate failed: " + iRetcode);
				}
		}
		
		// Cleanup runs for a failure at any of the three steps: shutdown first, then free, then
		// drop the reference before throwing.
		if ( iRetcode != 0 )
		{
			hsftpif.SFTP_ClientShutdown( this.pSFTP_ConnStruc );
			hsftpif.FreeSFTPConnStruc( this.pSFTP_ConnStruc );
			this.pSFTP_ConnStruc = null;
			throw new Exception("AcmeSFTP: " + iRetcode);
		}
	}

	public SFTP_Session(String strHost , String strUser , String strPwd,
			String strCfgData, String strKnownHostData, int iPort) throws Exception
	{
		m_start_sftp(strHost, strUser , strPwd, strCfgData, strKnownHostData, iPort, null);
	}

	public SFTP_Session(String strHost , String strUser , String strPwd,
			String strCfgData, String strKnownHostData, int iPort, Socket inputSocket) throws Exception
	{
		m_start_sftp(strHost, strUser , strPwd, strCfgData, strKnownHostData, iPort, inputSocket);
	}
		
	/**
	 * Uses dir exactly as given, without strPath, and decodes exactly DstPathNameLen bytes of the
	 * returned name.
	 */
	public String resolvePath(String dir) throws Exception {
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pSrcPathName = dir.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		ProcessRequest(pSFTP_ReqStruc, 21);
		return new String(pSFTP_ReqStruc.pDstPathName, 0, pSFTP_ReqStruc.DstPathNameLen);
	}
	
	public SFDIRDSC getDirEntries(String dir) throws Exception
	{
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		final String dirPath = strPath+dir;
		pSFTP_ReqStruc.pSrcPathName = dirPath.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		ProcessRequest(pSFTP_ReqStruc, 5);
		return pSFTP_ReqStruc.pDirectoryDesc;

	}
	
	public void createDir(String dir, SFTPATTS pAtts) throws Exception
	{
		final String dirPath = strPath+dir;
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pSrcPathName = dirPath.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		pSFTP_ReqStruc.pAttsStruc = pAtts;
		ProcessRequest(pSFTP_ReqStruc, 18);
	}

	public void renameFile(String oldName, String newName) throws Exception
	{
		final String oldPath = strPath+oldName;
		final String newPath = strPath+newName;

		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pSrcPathName = oldPath.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		pSFTP_ReqStruc.pDstPathName = newPath.getBytes();
		pSFTP_ReqStruc.DstPathNameLen = pSFTP_ReqStruc.pDstPathName.length;
		ProcessRequest(pSFTP_ReqStruc, 16);
	}
	
	public void delFileDir(String dir, int iReqCode) throws Exception
	{
		final String dirPath = strPath+dir;
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pSrcPathName = dirPath.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		// iReqCode goes straight through as the request code, so the caller picks which operation
		// runs.
		ProcessRequest(pSFTP_ReqStruc, iReqCode);
	}
	
	/* Open remote file - returns file handle */
	public byte[] openFile(String remotefile, int iFlag, SFTPATTS pAttsStruc) throws Exception
	{
		final String filePath = strPath+remotefile;
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pSrcPathName = filePath.getBytes();
		pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		pSFTP_ReqStruc.pAttsStruc = pAttsStruc;
		pSFTP_ReqStruc.OpenMode = iFlag;
		ProcessRequest(pSFTP_ReqStruc, 1);
		
		// Copies exactly HandleSize bytes, so the returned array's length is the handle size,
		// which later calls pass back as handle.length.
		byte[] handle = new byte[pSFTP_ReqStruc.HandleSize];
		System.arraycopy(pSFTP_ReqStruc.pHandle, 0, handle, 0, pSFTP_ReqStruc.HandleSize);
		return handle;
	}
	
	/**
	 * Reads into data starting at off and returns DataLen as the request leaves it, i.e. the count
	 * the request reports back rather than len.
	 */
	public int readFile(byte[] handle, byte[] data, int off, int len, int fileoffset) throws Exception
	{
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pHandle = handle;
		pSFTP_ReqStruc.HandleSize = handle.length;
		pSFTP_ReqStruc.DataBufLen = data.length;
		pSFTP_ReqStruc.pDataBuf = data;
		pSFTP_ReqStruc.DataOff = off;
		pSFTP_ReqStruc.DataLen = len;
		// The file offset goes only into the low position field, with the high field set to zero.
		pSFTP_ReqStruc.FilePosLow = fileoffset;
		pSFTP_ReqStruc.FilePosHigh = 0; // TODO: long files may work wrong
		ProcessRequest(pSFTP_ReqStruc, 6);
		
		return pSFTP_ReqStruc.DataLen;
	}
	
	/**
	 * Sends len bytes of data from off at the given file offset and returns the DataLen the
	 * request reports back.
	 */
	public int writeFile(byte[] handle, byte[] data, int off, int len, int fileoffset) throws Exception
	{

	    SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pHandle = handle;
		pSFTP_ReqStruc.HandleSize = handle.length;
		pSFTP_ReqStruc.DataOff = off;
		pSFTP_ReqStruc.pDataBuf = data;
		pSFTP_ReqStruc.DataLen = len;
		pSFTP_ReqStruc.FilePosLow = fileoffset;
		pSFTP_ReqStruc.FilePosHigh = 0; // TODO: long files may work wrong
		ProcessRequest(pSFTP_ReqStruc, 8);
		
		return pSFTP_ReqStruc.DataLen;
	}
	
	/**
	 * Checks in a fixed order: the call's return value, then ErrorStatus, then ResponseStatus, and
	 * the first nonzero one is thrown. For example, a return of 0, ErrorStatus 0 and
	 * ResponseStatus 2 throws an exception whose message ends in 2.
	 */
	private void ProcessRequest(SFREQSTR pSFTP_ReqStruc, int iReqCode) throws Exception
	{
		int res = hsftpif.SFTP_ProcessRequest( this.pSFTP_ConnStruc,pSFTP_ReqStruc,iReqCode);
		if (res == 0) {
			if (pSFTP_ReqStruc.ErrorStatus != 0) {
				res = pSFTP_ReqStruc.ErrorStatus;
			}
		}
		if (res == 0) {
			if (pSFTP_ReqStruc.ResponseStatus != 0)
				res = pSFTP_ReqStruc.ResponseStatus;
		}
		if (res!=0)
			throw new Exception("AcmeSFTP: "+res);
	}
	
	/**
	 * Only the handle is filled in; the handle must come from openFile on this session.
	 */
	public void close(byte[] handle) throws Exception
	{
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		pSFTP_ReqStruc.pHandle = handle;
		pSFTP_ReqStruc.HandleSize = handle.length;
		
		ProcessRequest(pSFTP_ReqStruc, 3);
	}
	
	public SFTPATTS getAttr(byte[] handle, String filename) throws Exception
	{
		// Built before the null check, but only used on the path branch.
		final String filePath = strPath+filename;
		int iReqCode = 12;
		
		SFREQSTR pSFTP_ReqStruc = new SFREQSTR();
		
		/* query by path if one is given, else by handle */
		if ( (filename != null) && (filename.length() > 0) ) {
			iReqCode = 11;
			pSFTP_ReqStruc.pSrcPathName = filePath.getBytes();
			pSFTP_ReqStruc.SrcPathNameLen = pSFTP_ReqStruc.pSrcPathName.length;
		}
		else {
			pSFTP_ReqStruc.pHandle = handle;
			pSFTP_ReqStruc.HandleSize = handle.length;
		}
		ProcessRequest(pSFTP_ReqStruc, iReqCode);
		return pSFTP_ReqStruc.pAttsStruc;
	}
	
    
}
