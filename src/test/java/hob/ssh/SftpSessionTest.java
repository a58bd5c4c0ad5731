/*
 * Runs SFTP_Session operations against a test sshd and checks the results directly on the server's
 * file system. connect opens one session s and shutdown ends it; all tests share it, so a test
 * that changes its state, such as strPath, must restore it. The tests work in a temp dir owned by
 * the test user.
 */
package hob.ssh;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SFTP_Session jobs against the test sshd's sftp subsystem, checked on the server's file system. */
public class SftpSessionTest {

	static TestSshd sshd;
	static SFTP_Session s;
	static Path dir; // a temp dir the test user owns

	@BeforeClass
	public static void connect() throws Exception {
		sshd = new TestSshd();
		dir = Files.createTempDirectory("sftp");
		// chown lets the session, logged in as the test user, create and delete entries in dir.
		TestSshd.run("chown", TestSshd.USER, dir.toString());
		// the port is given only as the constructor argument, not in the config text
		s = new SFTP_Session("127.0.0.1", TestSshd.USER, TestSshd.PWD, "StrictHostKeyChecking no\n", "#\n", sshd.port);
	}

	@AfterClass
	public static void shutdown() throws Exception {
		if (s != null) hsftpif.SFTP_ClientShutdown(s.pSFTP_ConnStruc);
		if (sshd != null) sshd.close();
		TestSshd.run("rm", "-rf", dir.toString());
	}

	/**
	 * p("") gives dir with a trailing slash.
	 */
	static String p(String name) { return dir + "/" + name; }

	@Test
	public void resolvePathGivesTheRealPath() throws Exception {
		// toRealPath is compared because the temp path may pass through a symbolic link that the
		// server resolves.
		assertEquals(dir.toRealPath().toString(), s.resolvePath(dir + "/."));
	}

	@Test
	public void getDirEntriesListsNamesAndAttributes() throws Exception {
		Files.write(dir.resolve("list.txt"), new byte[1234]);
		SFDIRDSC d = s.getDirEntries(p(""));
		// Scans the first UsedSize entries and stops at the first short name equal to list.txt.
		for (int i = 0; i < d.UsedSize; i++) {
			SFDIRENT e = d.pDirEntArr[i];
			if (new String(e.pShortName, 0, e.ShortNameLen).equals("list.txt")) {
				assertEquals(1234, e.pAttsStruc.FileSizeLow);
				assertTrue(new String(e.pLongName, 0, e.LongNameLen).endsWith("list.txt"));
				return;
			}
		}
		fail("list.txt not listed");
	}

	@Test
	public void createRenameAndRemoveDir() throws Exception {
		s.createDir(p("d1"), new SFTPATTS());
		assertTrue(Files.isDirectory(dir.resolve("d1")));
		s.renameFile(p("d1"), p("d2"));
		assertTrue(Files.isDirectory(dir.resolve("d2")));
		assertFalse(Files.exists(dir.resolve("d1")));
		s.delFileDir(p("d2"), 17);
		assertFalse(Files.exists(dir.resolve("d2")));
	}

	@Test
	public void removeFile() throws Exception {
		Files.write(dir.resolve("rm.txt"), new byte[1]);
		s.delFileDir(p("rm.txt"), 15);
		assertFalse(Files.exists(dir.resolve("rm.txt")));
	}

	@Test
	public void writeReadRoundTripOverSeveralBlocks() throws Exception {
		byte[] data = new byte[70000];
		new Random(6).nextBytes(data);
		byte[] h = s.openFile(p("big.bin"), 8 | 2 | 0x10, new SFTPATTS()); // CREAT|WRITE|TRUNC
		assertEquals(data.length, s.writeFile(h, data, 0, data.length, 0));
		s.close(h);
		assertArrayEquals(data, Files.readAllBytes(dir.resolve("big.bin")));

		byte[] back = new byte[data.length];
		h = s.openFile(p("big.bin"), 1, new SFTPATTS()); // READ
		assertEquals(data.length, s.readFile(h, back, 0, back.length, 0));
		// A read at offset 70000, the file's end, must return 0 bytes.
		assertEquals(0, s.readFile(h, new byte[10], 0, 10, data.length)); // end of file
		s.close(h);
		assertArrayEquals(data, back);
	}

	@Test
	public void getAttrByPathAndByHandle() throws Exception {
		Files.write(dir.resolve("attr.txt"), new byte[4321]);
		// A null handle makes getAttr query by path.
		assertEquals(4321, s.getAttr(null, p("attr.txt")).FileSizeLow);
		byte[] h = s.openFile(p("attr.txt"), 1, new SFTPATTS());
		SFTPATTS a, b;
		s.strPath = dir + "/"; // a path prefix does not turn a query by handle into one by path
		// With a handle, both an empty and a null path must query by handle. The finally block
		// clears strPath for the other tests that share s.
		try { a = s.getAttr(h, ""); b = s.getAttr(h, null); } finally { s.strPath = ""; }
		s.close(h);
		assertEquals(4321, a.FileSizeLow);
		// The mask 0170000 keeps only the file-type bits of the mode.
		assertEquals(0100000, a.TypePermissions & 0170000); // regular file
		assertEquals(4321, b.FileSizeLow);
	}

	@Test
	public void nonAsciiConfigAndNamesGoThroughWhole() throws Exception {
		// A second session whose config text starts with a non-ASCII comment line.
		SFTP_Session u = new SFTP_Session("127.0.0.1", TestSshd.USER, TestSshd.PWD, "# Gr\u00fc\u00dfe\nStrictHostKeyChecking no\n", "#\n", sshd.port);
		try {
			u.createDir(p("d\u00fcr"), new SFTPATTS());
			u.close(u.openFile(p("d\u00fcr/gr\u00fc\u00dfe.txt"), 8 | 2, new SFTPATTS())); // CREAT|WRITE
			assertEquals(3, u.getDirEntries(p("d\u00fcr")).UsedSize); // ".", ".." and the file
		} finally { hsftpif.SFTP_ClientShutdown(u.pSFTP_ConnStruc); }
	}

	@Test
	public void missingFileThrowsTheServerStatus() throws Exception {
		try {
			s.openFile(p("nonexistent"), 1, new SFTPATTS());
			fail("no exception");
		} catch (Exception e) {
			// The message ends with the SFTP status code the server sent.
			assertEquals("AcmeSFTP: 2", e.getMessage()); // SSH_FX_NO_SUCH_FILE
		}
	}
}
