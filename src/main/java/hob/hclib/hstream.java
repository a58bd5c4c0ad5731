package hob.hclib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class hstream {
    public static int FileLock = 0;
    
    /**
     * Set on failure to the C errno numbers noted at each assignment; only checkAccess resets it
     * to 0.
     */
    public static int errno = 0;
    
    /**
     * The index is the handle number. Slots 0 to 2 are reserved and never filled here. topHandle
     * is the highest index in use, never below 2, and openCount counts used slots including those
     * three.
     */
    private static HCS[] handles = null;
    private static int topHandle = 0;
    private static int openCount = 0;
    
    private static int initialized = 0;
    private static String currentDir = null; // always containing a terminating DirSep !
    private static String drivePrefix = null; // a drive prefix or null (prefix is ALWAYS 2 chars long: X:)
    private static String fileSeparator = null;
    private static char separatorChar = 0;
    private static String osName = null;
    private static int isDos = 0;

    static {
        // The three reserved handles count as open from the start.
        handles = new HCS[32];
        topHandle = 2;
        openCount = 3;
    }

    /**
     * Runs once; initialized is set only on success, so a failure is retried on the next call.
     * Returns 0, or -1 to -3. An os.name starting with "WIN" in any case selects DOS rules, which
     * then require '\' as the separator.
     */
    private static int initPlatform() {
        if (initialized != 0)
            return 0;

        osName = System.getProperty("os.name");
        if ((osName == null) || (osName.length() <= 0)){
            System.out.println("FATAL: Could not get OS-System Type!\n");
            return -1;
        }

        fileSeparator = System.getProperty("file.separator");
        if ((fileSeparator == null) || (fileSeparator.length() <= 0)) {
            System.out.println("FATAL: Could not get System File Separator!\n");
            return -2;
        }

        separatorChar = fileSeparator.charAt(0);

        if (osName.regionMatches(true, 0, "WIN", 0, 3)) {
            if (separatorChar != '\\') {
                System.out.println("FATAL Wrong File Separator for DOS Filesystem!\n");
                return -3;
            }
            isDos = 1;
        }

        initialized = 1;
        return 0;
    }

    // collapses repeated directory separators into one
    private static String collapseSeparators (String name) {
        if (name == null)
            return null;

        int len = name.length();
        if (len <= 0)
            return name;

        // Example: "//a//b///" becomes "/a/b/". A leading or trailing run keeps one separator.
        int i = 0;
        while (i < len) {
            if (name.charAt(i) == separatorChar) {
                if (i + 1 == len) {
                    // '/' at very end of name
                    if ((i == 0) ||
                        (name.charAt(i-1) != separatorChar)) // just trailing '/'
                        return name;
        
                    // String "{...}//"
                    return name.substring(0, i);
                }
                else if (i == 0) {
                    // String "/..."
                    i++;
                    continue;
                }
                else if (name.charAt(i-1) == separatorChar) {
                    // String "{...}{char}//{...}"
                    name = new String(name.substring(0, i)
                                          + name.substring(i+1));
                    if (name == null)
                        return new String("");

                    len = name.length();
                    if (len <= 0)
                        return name;

                    // note: now i points to first char after first '/'
                    // of former double-char string (see above)
                    // and len is decremented by one because of the string
                    // operation
                    // so no need to increment i anymore here!
                    continue;
                }
            }
            i++;
        }

        return name;
    }

    /**
     * Removes "./" at the start, "/./" anywhere and a trailing "/.", keeping the separator; "."
     * alone becomes "". Example: "./a/./b/." gives "a/b/". ".." and names like ".x" are left
     * alone. Separators are expected to be collapsed already.
     */
    private static String removeCurrentDirRefs (String name) {
        if (name == null)
            return null;

        int len = name.length();
        if (len <= 0)
            return name;

        int i = 0;
        while (i < len) {
            if (name.charAt(i) == '.') {
                if (i + 1 == len) {
                    // '.' at very end of name

                    if (i == 0)
                        // String "."
                        return new String("");

                    if (name.charAt(i-1) != separatorChar)
                        // not "/." at the end
                        return name;

                    // in String "{...}/."
                    // cut the dot off of the end
                    return name.substring(0, i);
                }
                else if (i == 0) {
                    // String "."{char} at begin
                    if (name.charAt(1) == separatorChar) {
                        // String "./{...}"
                        name = name.substring(2);
                        if (name == null)
                            return new String("");

                        len = name.length();
                        if (len <= 0)
                            return name;

                        // note: i still points to the first char, which now
                        // is the char that followed the removed "./",
                        // so check it again without incrementing the counter.
                        continue;
                    }
                    // String ".{char}..." - not "./..."
                }
                else if (name.charAt(i-1) == separatorChar) {
                    // enclosed '.' right in the middle
                    if (name.charAt(i+1) == separatorChar) {
                        // String "/./{...}"
                        name = new String(name.substring(0, i-1)
                                              + name.substring(i+1));
                        if (name == null)
                            return new String("");

                        len = name.length();
                        if (len <= 0)
                            return name;

                        // note: now i points to the char following the
                        // remaining '/' of the former '/./' triplet,
                        // and the remaining len was reduced by two,
                        // so check this position again.
                        continue;
                    }
                }
            }
            i++;
        }

        return name;
    }

    /**
     * Removes "dir/.." pairs using the last two separator positions seen. Examples: "/a/b/../c"
     * gives "/a/c", "/a/b/.." gives "/a" and "/.." stays "/"; "a/..", ".." and any name starting
     * with "../" give "".
     */
    private static String resolveParentRefs (String name) {
        if (name == null)
            return null;

        int len = name.length();
        if (len <= 0)
            return name;

        int lastTwoSeparators = -1;
        int lastSeparator = -1;
        int i = 0;
        while (i < len) {
            if (name.charAt(i) == separatorChar) {
                lastTwoSeparators = lastSeparator;
                lastSeparator = i;
            }
            else if (name.charAt(i) == '.') {
                boolean isDoubleDot = false;
                if (i + 1 == len) {
                    // '.' at very end of name
                    if ((i >= 1) &&
                        (name.charAt(i-1) == '.')) {
                        // this is something ending with ".."

                        if (i == 1)
                            // String ".."
                            return new String("");

                        if (lastSeparator != i-2)
                            return name;

                        // String "{...}/.."
                        if (lastTwoSeparators == -1) {
                            if (lastSeparator != 0)
                                // String "{dir}/.."
                                return new String("");

                            // String "/.." stays at the root
                            return name.substring(0, 1);
                        }

                        // cut the parent directory and the ".." away
                        return name.substring(0, lastTwoSeparators);
                    }
                    else
                        return name;
                }
                else if (i < 2) {
                    if (i == 1) {
                        // String "../{...}"?
                        if ((name.charAt(0) == '.') &&
                            (name.charAt(2) == separatorChar)) {
                            return new String("");
                        }
                    }
                }
                else { // if (i >= 2)
                    if ((lastSeparator == i-2) &&
                        (name.charAt(i-1) == '.') &&
                        (name.charAt(i+1) == separatorChar)) {
                        isDoubleDot = true;
                    }
                    // else not "/../"
                }

                if (isDoubleDot) {
                    // String "{...}/../{...}"
                    if (lastTwoSeparators == -1) {
                        // no parent separator before the "/../" sequence,
                        // so drop everything up to it
                        name = name.substring(i+1);
                        if (name == null)
                            return new String("");

                        len = name.length();
                        if (len <= 0)
                            return name;

                        i = 0;
                        lastSeparator = -1;
                        continue;
                    }

                    // cut the parent and the double dot away, keeping the
                    // separator that follows them.
                    name = new String(name.substring(0, lastTwoSeparators)
                                          + name.substring(i+1));
                    if (name == null)
                        return new String("");

                    len = name.length();
                    if (len <= 0)
                        return name;

                    // note: the separator that followed the double dot now
                    // sits where the parent's separator was, and another
                    // double dot sequence may follow immediately, so restore
                    // the separator positions before it. If there is no
                    // earlier separator, -1 is kept until the next separator
                    // is encountered.
                    lastSeparator = lastTwoSeparators;
                    i = lastTwoSeparators + 1;
                    lastTwoSeparators = -1;
                    if (lastSeparator > 0)
                        lastTwoSeparators = name.lastIndexOf(separatorChar,
                                                             lastSeparator - 1);
                    continue;
                }
            }
            i++;
        }

        return name;
    }

    /**
     * Order matters: runs of separators must be single before "/./" and "/../" can be matched, and
     * "." parts must be gone before ".." is paired with its parent.
     */
    private static String canonicalize(String name) {
        return resolveParentRefs(removeCurrentDirRefs(collapseSeparators(name)));
    }

    /**
     * Reads user.dir again on every call. Afterwards currentDir ends with the separator and, on
     * DOS, also starts with it. drivePrefix holds the first two chars when the second is ':',
     * otherwise null. Example: "C:\work\.\src" gives "C:" and "\work\src\". Returns initPlatform's
     * code, or -4 or -5, on failure.
     */
    private static int updateCurrentDir() {
        if (initialized == 0) {
            int stat = initPlatform();
            if (stat != 0)
                return stat;
        }

        String currentDirName = System.getProperty("user.dir");
        if (currentDirName == null) {
            System.out.println("FATAL: Could not get System Current Directory!\n");
            return -4;
        }

        int len = currentDirName.length();
        if (isDos == 0) {
            // means good for (possible) Unix
            drivePrefix = null;

            if (len <= 0) {
                currentDir = new String(fileSeparator);
                return 0;
            }

            currentDir = canonicalize(currentDirName);
            if (currentDir == null) {
                System.out.println("FATAL: Current directory canonicalize failed!\n");
                return -5;
            }

            // always append ending slash
            if (!currentDir.endsWith(fileSeparator))
                currentDir = new String(currentDir + fileSeparator);

            return 0;
        }
        else {
            // we're on possible DOS...
            // so stricty check for a drive prefix
            drivePrefix = null;

            // A one-char user.dir is taken as the root with no drive prefix.
            if (len < 2) {
                currentDir = new String(fileSeparator);
                return 0;
            }

            int startPos = 0;
            if (currentDirName.charAt(1) == ':') {
                // starting with two chars.
                // is the first a character? assume yes because how should the name of
                // the user directory be formatted otherwise?
                drivePrefix = new String(currentDirName.substring(0, 2));
                startPos = 2;
                len -= 2;
            }

            if (len <= 0) {
                currentDir = new String(fileSeparator);
                return 0;
            }

            // canonicalize the path without the drive prefix;
            // an empty result means the root directory.
            String currentDirNameCanonical = canonicalize(currentDirName.substring(startPos));
            // For example, "C:." canonicalizes to "", which is taken as the root.
            if ((currentDirNameCanonical == null) ||
                (currentDirNameCanonical.length() <= 0)) {
                // should not happen but check it!
                currentDir = new String(fileSeparator);
                return 0;
            }

            // A directory start is always a separator
            if (currentDirNameCanonical.charAt(0) == separatorChar)
                currentDir = currentDirNameCanonical;
            else
                currentDir = new String(fileSeparator + currentDirNameCanonical);

            // always append ending slash
            if (!currentDir.endsWith(fileSeparator))
                currentDir = new String(currentDir + fileSeparator);

            return 0;
        }
    }

    /**
     * Returns an absolute name, or null on null or empty input or setup failure. Only the current
     * directory is canonicalized; p_in is appended as given. Examples: with user.dir "/home/u",
     * "a/b" gives "/home/u/a/b". On DOS with "C:\w", "x" gives "C:\w\x", "\x" gives "C:\x" and
     * "D:y" is returned unchanged.
     */
    private static String resolvePath(String p_in) {
        if (p_in != null) {
            int len = p_in.length();
            if (len > 0) {
                int stat = 0;

                if (initialized == 0) {
                    stat = initPlatform();
                    if (stat != 0)
                        return null;
                }

                if (isDos == 0) {
                    // in POSIX a directory separator has special meaning.
                    // if this char is the very first one, the path is absolute.
                    // no other situation is like this.
                    if (p_in.charAt(0) == separatorChar)
                        return p_in;

                    // we have a relative path, use the current directory for resolving
                    stat = updateCurrentDir();
                    if (stat != 0)
                        return null;
                    else
                        return new String(currentDir + p_in);
                }
                else {
                    // in windows, a starting separator is relative to the
                    // root directory of the current drive.
                    if (p_in.charAt(0) == separatorChar) {
                        stat = updateCurrentDir();
                        if (stat != 0)
                            return null;

                        // when there is a drive prefix ('C:')...
                        if (drivePrefix == null)
                            // ...no prefix; just return the simple absolute path!
                            return p_in;
                        else
                            // ...otherwise return the resolved path!
                            return drivePrefix + p_in;
                    }
                    // else if there is a ':' set drive path - be fail-safe and assume
                    // this comes from a real path that was resolved by alternataive methods
                    // before, just return it.
                    else if ((len >= 2) && (p_in.charAt(1) == ':'))
                        return p_in;

                    // otherwise get a full root path (path starting with the separator char)
                    stat = updateCurrentDir();
                    if (stat != 0)
                        return null;

                    if (drivePrefix != null)
                        return new String(drivePrefix + currentDir + p_in);
                    else
                        return new String(currentDir + p_in);
                }
            }
        }

        return null;
    }

    /**
     * Reserves an index from 3 to 31, or returns -1 when all 32 are counted. The slot holds an
     * empty HCS, so no other caller takes it, until the caller stores its own HCS into handles or
     * gives the index back with freeHandle(h, 1).
     */
    private static synchronized int allocHandle() {
        // all handles in use
        if (openCount >= 32)
            return -1;

        // no gap below the top handle: take the next one
        if (topHandle == (openCount-1)) {
          topHandle++;
          openCount++;
          handles[topHandle] = new HCS();
          return topHandle;
        }

        // search a free handle between the standard handles and the top handle
        int i = 3;
        do {
          if ((handles[i]) == null) {
            openCount++;
            handles[i] = new HCS();
            return i;
          }
          i++;
        } while (i < topHandle);

        // should yet not come to this point if the fast check has been right!
        return -1;
    }

    /**
     * Clears slot h and lowers openCount. Without force, a slot that is already null is left
     * alone, so freeing the same index twice does not lower openCount twice.
     */
    private static synchronized int freeHandle(int h, int force) {
        // reject handles out of range
        if ((h < 0) || (h > 32))
            return -1;

        // standard handles are never freed
        if (h <= 2)
            return 0;

        // should not happen also
        if (h > topHandle)
            return 0;

        // may happen often in some cases but we do not want to execute
        // the algorithm below
        if (handles[h] == null && 0 == force)
            return 0;

        handles[h] = null;
        openCount--;

        // Example: handles 3 and 4 are open (top 4, count 5). Freeing 3 leaves top 4 and count 4,
        // so the next allocHandle takes the gap. Freeing 4 then drops top back to 2, because slots
        // 0 to 2 stay null.
        if (h == topHandle) {
            // discard all nulls at end and move max pointer down
            while ((handles[topHandle] == null) && (topHandle > 2))
                topHandle--;
        }

        return 0;
    }

    /**
     * Counts bytes from offs up to the first zero byte. The buffer must hold a zero at or after
     * offs; otherwise the scan runs past the end and throws ArrayIndexOutOfBoundsException.
     */
    private static int byteStrlen (byte b[], int offs) {
        int idx = offs;

        while (b[idx] != 0)
          idx++;

        return idx - offs;
    }

    /**
     * Decodes with the platform default charset.
     */
    private static String bytesToString(byte b[], int offs) {
        return new String(b, offs, byteStrlen(b, offs));
    }

    /**
     * Closes whatever is attached, ignoring IOExceptions, and flushes O before closing it. The
     * index is released with force 0.
     */
    private static void closeHandle(HCS sh) {
        if (sh == null)
          return;

        if (sh.I != null) {
            try { sh.I.close(); } catch (IOException e) { }
            sh.I = null;
        }
        if (sh.O != null) {
            try { sh.O.flush(); } catch (IOException e) { }
            try { sh.O.close(); } catch (IOException e) { }
            sh.O = null;
        }
        if (sh.R != null) {
            try { sh.R.close(); } catch (IOException e) { }
            sh.R = null;
        }
        freeHandle(sh.H, 0);
        // With H at -1, a later closeFile on the same HCS returns at the standard-handle check
        // instead of freeing the index again.
        sh.H = -1;
    }

    /**
     * Returns 0 for standard handles and for handles without the 0x10 mark, leaving them open;
     * returns -1 only for null.
     */
    public static int closeFile(HCS sh) {
        if (sh == null)
            return -1;

        // standard handles are never closed
        if (sh.H <= 2)
            return 0;

        // only files opened by this library are closed
        if ((sh.M & 0x10) == 0)
            return 0;

        closeHandle(sh);

        return 0;
    }

    public static int readBlocks(byte buff[], int offs, int size, int count, HCS sh) {
        if ((sh == null) || (buff == null) || (size <= 0) || (count <= 0))
            return 0;

        // read not allowed
        if ((sh.M & 1) == 0)
            return 0;

        if (sh.o != 0)
            // EOF reached in previous call, further calls are not allowed
            // without ereasing the state.
            return 0;

        // no stream attached?
        if ((sh.I == null) && (sh.R == null)) {
            sh.E = -2;
            return 0;
        }

        // note: read the method docs for read(array) and read(array, off, len)
        // of RandomAccessFile!!!
        int len = size * count;
        int reallyread = 0;
        try {
        if (sh.I != null)
            reallyread = sh.I.read(buff, offs, len);
        else
            reallyread = sh.R.read(buff, offs, len);
        } catch (IOException e) {
          sh.E = -13;
          return 0;
        }

        // Any count short of len sets o. Later calls then return 0 while it stays set, even if the
        // stream had more data.
        if (reallyread != len)
            // short read: remember the end of file
            sh.o = 1;

        // Counts whole blocks only. Example: size 4, count 3 and 10 bytes read give 2; the last 2
        // bytes are in buff but not counted. At the end of the file read gives -1, which counts 0.
        return (reallyread > 0) ? reallyread / size : 0;
    }

    public static int tell(HCS sh) {
        if (sh == null)
          return -1;

        if (sh.R == null) {
            sh.E = -3;
            errno = 9; // EBADF
            return -1;
        }

        long pos = 0;
        try {
            pos = sh.R.getFilePointer();
        } catch (IOException e) {
            sh.E = -11;
            errno = 9; // EBADF
            return -1;
        }

        // Only the low 32 bits are kept, so positions from 2^31 on come back negative; for
        // example, 0x80000000 becomes Integer.MIN_VALUE.
        return (int)(pos & 0x0ffffffff);
    }

    /**
     * whence 0, 1 and 2 count offs from the start, the current position or the end. A negative
     * target makes RandomAccessFile.seek throw, giving -1 with errno EIO; a target past the end is
     * accepted.
     */
    public static int seek(HCS sh, int offs, int whence) {
        if (sh == null)
          return -1;

        if (sh.R == null) {
            sh.E = -3;
            errno = 9; // EBADF
            return -1;
        }

        long newpos = offs;
        switch (whence) {
            case 0: // SEEK_SET
                break;

            case 1: // SEEK_CUR
                try {
                    newpos += sh.R.getFilePointer();
                } catch (IOException e) {
                    sh.E = -12;
                    errno = 5; // EIO
                    return -1;
                }
                break;

            case 2: // SEEK_END
                try {
                    newpos += sh.R.length();
                } catch (IOException e) {
                    sh.E = -12;
                    errno = 5; // EIO
                    return -1;
                }
                break;

            default:
                sh.E = -10;
                errno = 22; // EINVAL
                return -1;
        }

        try {
            sh.R.seek(newpos);
        } catch (IOException e) {
            sh.E = -12;
            errno = 5; // EIO
            return -1;
        }

        return 0;
    }

    /**
     * Runs before every write so that in append mode output lands at the end even after a seek or
     * read moved the pointer. Applies only when T is 1 and bit 4 is set, as openFile does for 'a'
     * and 'a+'.
     */
    private static int seekToEndIfAppend(HCS sh) {
        if ((sh == null) || (sh.R == null))
            return 0;

        if ((sh.T == 1)       // it is a file stream
            && ((sh.M & 4) != 0)) { // opened in append mode
            // writes always go to the end of the file, so seek there
            // right before every output operation
            try {
                sh.R.seek(sh.R.length());
            } catch (IOException e) {
                sh.E = -12;
                errno = 5; // EIO
                return -1;
            }
        }

        return 0;
    }

    /**
     * Returns the byte written as 0 to 255, or -1. A handle without write bit 2 gives -1 without
     * setting errno.
     */
    public static int writeByte(int c, HCS sh) {
        if (sh == null) {
            errno = 22; // EINVAL
            return -1;
        }

        if ((sh.M & 2) == 0)
            return -1;

        if (seekToEndIfAppend(sh) != 0)
            return -1;

        try {
            if (sh.O != null)
                sh.O.write((byte)(c & 0x000000ff));
            else if (sh.R != null)
                sh.R.write((byte)(c & 0x000000ff));
            else {
                sh.E = -4;
                errno = 9; // EBADF
                return -1;
            }
        } catch (IOException e) {
            sh.E = -14;
            errno = 5; // EIO
            return -1;
        }

        return (c & 0x000000ff);
    }

    /**
     * Writes the bytes before the terminating zero, not the zero itself. An empty string or a
     * handle without write bit 2 returns 0; failures return -1.
     */
    public static int writeCString(byte b[], int offs, HCS sh) {
        if ((sh == null) || (b == null)) {
            errno = 22; // EINVAL
            return -1;
        }

        int len = byteStrlen(b, offs);
        if (len <= 0)
            return 0;
        
        if ((sh.M & 2) == 0)
            return 0;

        if (seekToEndIfAppend(sh) != 0)
            return -1;

        try {
            if (sh.O != null) {
                sh.O.write(b, offs, len);
                return len;
            }
            else if (sh.R != null) {
                sh.R.write(b, offs, len);
                return len;
            }
            else {
                sh.E = -4;
                errno = 9; // EBADF
                return -1;
            }
        } catch (IOException e) {
            sh.E = -14;
            errno = 5; // EIO
        }

        return -1;
    }

    /**
     * Returns count on success and 0 on any failure; a partial write is never counted.
     */
    public static int writeBlocks(byte buff[], int offs, int size, int count, HCS sh) {
        if ((sh == null) || (buff == null) || (size <= 0) || (count <= 0))
            return 0;

        // write not allowed
        if ((sh.M & 2) == 0)
            return 0;

        if (seekToEndIfAppend(sh) != 0)
            return 0;

        // no stream attached?
        if ((sh.O == null) && (sh.R == null)) {
            sh.E = -4;
            return 0;
        }

        // all requested bytes are written at once; any failure is an error
        int len = size * count;
        try {
        if (sh.O != null)
            sh.O.write(buff, offs, len);
        else
            sh.R.write(buff, offs, len);
        } catch (IOException e) {
          sh.E = -14;
          return 0;
        }

        return count;
    }

    public static HCS openFile(byte filename[], int offsFileName,
                               byte mode[], int offsMode)
    {
        if ((filename == null) || (mode == null)) {
            errno = 9; // EBADF
            return null;
        }

        if ((byteStrlen(filename, offsFileName) == 0)) {
            errno = 22; // EINVAL
            return null;
        }

        int modeLen = byteStrlen(mode, offsMode);
        if ((modeLen == 0)) {
            errno = 22; // EINVAL
            return null;
        }

        byte modeChar1 = mode[offsMode];
        byte modeChar2 = 0;
        if (modeLen > 1)
            modeChar2 = mode[offsMode + 1];

        // Only the first two mode chars are checked. The second must be '+' or missing, and
        // anything after it is ignored, so "r+b" is accepted while "rb" is rejected.
        if (((modeChar1 != 'r') && (modeChar1 != 'w') && (modeChar1 != 'a'))
            || ((modeChar2 != 0) && (modeChar2 != '+'))) {
            errno = 22; // EINVAL
            return null;
        }

        // 'w' and 'a' may create the file
        boolean createFile = false;

        // access flags: 1 = read, 2 = write, 4 = append
        int fileAccess = 0;
        if (modeChar1 == 'r') {
            fileAccess |= 1;
            // 'r+'
            if (modeChar2 == '+')
                fileAccess |= 2;
        }
        else if (modeChar1 == 'w') {
            fileAccess |= 2;
            createFile = true;
            // 'w+'
            if (modeChar2 == '+')
                fileAccess |= 1;
        }
        else {
            createFile = true;
            // 'a' forces writes go to the end
            fileAccess |= 2 | 4;
            // 'a+' reading is allowed
            if (modeChar2 == '+')
                fileAccess |= 1;
        }

        String resolvedPath = resolvePath(bytesToString(filename, offsFileName));
        if (resolvedPath == null) {
            errno = 22; // EINVAL
            return null;
        }

        File f = new File(resolvedPath);
        if (f.exists()) {
            if (!f.isFile()) {
                errno = 13; // EACCES
                return null;
            }

            // 'w' and 'w+' truncate by deleting the existing file; the "rw" open below then
            // creates it empty. If that open fails, the old file is already deleted. 'a' keeps the
            // file.
            if (createFile && ((fileAccess & 4) == 0)) {
                if (!f.delete()) {
                    errno = 13; // EACCES
                    return null;
                }
            }
            else {
                // Existing files are checked up front so refused access is reported as EACCES. A
                // file about to be created is not checked here.
                if ((((fileAccess & 1) != 0) && !f.canRead())
                    || (((fileAccess & 2) != 0) && !f.canWrite())) {
                    errno = 13; // EACCES
                    return null;
                }
            }
        }
        else if (!createFile) {
            errno = 2; // ENOENT
            return null;
        }

        // The handle is allocated only after all path checks, so the returns above need not free
        // it; every failure below must.
        int handle = allocHandle();
        if (handle < 0) {
            errno = 24; // EMFILE
            return null;
        }

        RandomAccessFile raf = null;
        try {
            // Any write bit opens "rw", which creates a missing file; 'r+' has already returned
            // ENOENT above in that case. The pointer starts at 0 even for 'a', and
            // seekToEndIfAppend moves it before each write.
            if ((fileAccess & 2) == 0)
                raf = new RandomAccessFile(f, "r");
            else
                raf = new RandomAccessFile(f, "rw");
        } catch (IOException e) {
            // put back the allocated handle!
            freeHandle(handle, 1); // force
            errno = 5; // EIO
            return null;
        } catch (SecurityException e) {
            // put back the allocated handle!
            freeHandle(handle, 1); // force
            errno = 13; // EACCES
            return null;
        }

        HCS sh = new HCS();
        sh.h = f;
        sh.T = 1;
        sh.R = raf;
        // 0x10 is the mark closeFile checks, and it is set here.
        sh.M = fileAccess | 0x10;
        sh.H = handle;
        // The slot is filled last, once the HCS is complete.
        handles[handle] = sh;

        return sh;
    }

    /**
     * Mode 0 tests existence, bit 4 tests read and bit 2 tests write. Bit 1 passes the check below
     * but is not tested. An empty name returns 0.
     */
    public static int checkAccess(byte filename[], int offs, int mode) {
        if (filename == null) {
            errno = 14; // EFAULT
            return -1;
        }

        // A nonzero mode must set one of the low three bits, so 8 is rejected and 9 is accepted.
        if ((mode != 0) && ((mode & 7) == 0)) {
            errno = 22; // EINVAL
            return -1;
        }

        // Cleared so that a 0 result leaves errno at 0.
        errno = 0;

        if ((byteStrlen(filename, offs) == 0))
            return 0;

        String resolvedPath = resolvePath(bytesToString(filename, offs));
        if (resolvedPath == null) {
            errno = 22; // EINVAL
            return -1;
        }

        File f = new File(resolvedPath);
        if (f == null) {
            errno = 14; // EFAULT
            return -1;
        }

        if (!f.exists()) {
            errno = 2; // ENOENT
            return -1;
        }

        if (mode == 0)
            return 0;

        if (((mode & 4) != 0) && !f.canRead()) {
            errno = 13; // EACCES
            return -1;
        }

        if (((mode & 2) != 0) && !f.canWrite()) {
            errno = 13; // EACCES
            return -1;
        }

        return 0;
    }
}
