/*
 * Keeps a growable byte queue in an HFIFO, where p is the backing array, A its length, S the read
 * index and E the write index, so the pending bytes are p[S..E). Readers take bytes from S and
 * writers add them at E. When an append does not fit, the live bytes are either slid to index 0 or
 * copied into a larger array. On top of this sit big-endian 32-bit integers, strings with a 4-byte
 * length prefix, and large numbers stored as such strings. Results are returned as int codes, with
 * -1 for a null fifo or argument.
 */
package hob.ssh;

import hob.hclib.hstring;
import hob.ssl.BigNumBuffer;
import hob.ssl.lnum32;

public class hsshbuf {

  /**
   * Overwrites the A bytes of the array through hstring.fillBytes before dropping it. S and E are
   * left as they are, so later calls on this fifo find p null and return -1.
   */
  public static void FreeFifo(HFIFO FifoObj) {
    if (FifoObj == null) return;

    if (FifoObj.p != null) {
      if (FifoObj.A > 0)
        hstring.fillBytes(FifoObj.p, 0, 0, FifoObj.A);
      FifoObj.p = null;
    }

  }


  public static HFIFO AllocFifo() {
    byte[] FifoData;
    HFIFO FifoObj = new HFIFO();
    if (FifoObj == null) return (null);

    if ((FifoData = new byte[4096]) == null) {
      FifoObj = null;
      return (null);
    }

    FifoObj.p = FifoData;
    FifoObj.A = 4096;

    return (FifoObj);
  }


  public static HFIFO AllocFifoSized(int BufferLength) {
    byte[] FifoData;
    HFIFO FifoObj;

    // A zero or negative size gives null, so a fifo never starts with no capacity.
    if (BufferLength <= 0) return (null);

    if ((FifoObj = new HFIFO()) == null) return (null);

    if ((FifoData = new byte[BufferLength]) == null) {
      FifoObj = null;
      return (null);
    }

    FifoObj.p = FifoData;
    FifoObj.A = BufferLength;

    return (FifoObj);
  }


  public static void ResetFifo(HFIFO FifoObj) {
    if (FifoObj != null) {
      FifoObj.S = 0;
      FifoObj.E = 0;
    }
  }


  /**
   * Returns E-S, for example 15 when S=10 and E=25. It returns -2 when the indices are out of
   * order or lie outside 0..A.
   */
  public static int FifoGetDataCnt(HFIFO FifoObj) {
    int BytesUsed = -1;
    if (FifoObj == null) return (BytesUsed);

    if ((FifoObj.E < 0) ||
        (FifoObj.S < 0) ||
        (FifoObj.E < FifoObj.S) ||
        (FifoObj.S > FifoObj.A) ||
        (FifoObj.E > FifoObj.A)) {
      BytesUsed = -2;
      return (BytesUsed);
    }

    BytesUsed = (FifoObj.E) - (FifoObj.S);

    return (BytesUsed);
  }


  /**
   * Exposes the backing array and S without consuming anything, so the caller can read p[S..E) in
   * place. E is not checked here.
   */
  public static int FifoGetBuffer(HFIFO FifoObj, byte[][] Buffer) {
    int BufferIndex = -1;
    if ((FifoObj == null) || (Buffer == null)) return (BufferIndex);

    if (FifoObj.p == null) return (BufferIndex);

    if ((FifoObj.S < 0) ||
        (FifoObj.S > FifoObj.A)) {
      BufferIndex = -2;
      return (BufferIndex);
    }

    Buffer[0] = FifoObj.p;

    BufferIndex = (FifoObj.S);

    return (BufferIndex);
  }


  public static int FifoGetBufAndLen(HFIFO FifoObj, byte[][] Buffer, int[] BufLen) {
    int s;
    int BufferIndex = -1;
    if ((FifoObj == null) || (Buffer == null)) return (BufferIndex);

    if (FifoObj.p == null) return (BufferIndex);

    if ((s = FifoObj.S) < 0 || s > FifoObj.A) {
      BufferIndex = -2;
      return (BufferIndex);
    }

    // Buffer[0] is set before E is validated, so it already holds the array when the E check
    // returns -2.
    Buffer[0] = FifoObj.p;
    if (BufLen != null) {
      int e = FifoObj.E;
      if (e < 0 || e < s || e > FifoObj.A) {
        BufferIndex = -2;
        return (BufferIndex);
      }
      BufLen[0] = e - s;
    }
    BufferIndex = s;
    return (BufferIndex);
  }


  /**
   * Either copies exactly Length bytes from S and advances S, or fails without moving S. It
   * returns -2 when fewer than Length bytes are pending, so partial reads never happen. Offset is
   * not checked: a bad Offset makes System.arraycopy throw.
   */
  public static int FifoGetData(HFIFO FifoObj, byte[] buffer, int Offset, int Length) {
    int RetCode = -1;
    int Buffer_index;
    if ((FifoObj == null) ||
        (buffer == null) ||
        (FifoObj.p == null))
      return (RetCode);

    if (Length < 0) {
      RetCode = -3;
      return (RetCode);
    }
    if (Length == 0) {
      RetCode = 0;
      return (RetCode);
    }

    Buffer_index = FifoObj.S;
    if (Length > ((FifoObj.E) - Buffer_index)) {
      RetCode = -2;
      return (RetCode);
    }

    System.arraycopy(FifoObj.p, Buffer_index,
        buffer, Offset, Length);

    Buffer_index += Length;
    FifoObj.S = Buffer_index;

    RetCode = 0;
    return (RetCode);
  }


  /**
   * Consumes Length bytes from the front without copying them. The checks and codes match
   * FifoGetData, except that a negative Length gives -2 here.
   */
  public static int FifoStartSkipData(HFIFO FifoObj, int Length) {
    int RetCode = -1;
    int Buffer_index;
    if ((FifoObj == null) ||
        (FifoObj.p == null))
      return (RetCode);

    if (Length < 0) {
      RetCode = -2;
      return (RetCode);
    }
    if (Length == 0) {
      RetCode = 0;
      return (RetCode);
    }

    Buffer_index = FifoObj.S;
    if (Length > ((FifoObj.E) - Buffer_index)) {
      RetCode = -2;
      return (RetCode);
    }

    Buffer_index += Length;
    FifoObj.S = Buffer_index;

    RetCode = 0;
    return (RetCode);
  }


  /**
   * Drops bytes from the tail by moving E back. With S=10 and E=30, a Length of 5 leaves E=25,
   * while a Length of 21 returns -2.
   */
  public static int FifoEndSkipData(HFIFO FifoObj, int Length) {
    int RetCode = -1;
    int Buffer_index;
    if ((FifoObj == null) ||
        (FifoObj.p == null))
      return (RetCode);

    if (Length < 0) {
      RetCode = -2;
      return (RetCode);
    }
    if (Length == 0) {
      RetCode = 0;
      return (RetCode);
    }

    Buffer_index = FifoObj.E;
    if (Length > (Buffer_index - (FifoObj.S))) {
      RetCode = -2;
      return (RetCode);
    }

    Buffer_index -= Length;
    FifoObj.E = Buffer_index;

    RetCode = 0;
    return (RetCode);
  }


  // Reserves SpaceLen bytes at the end of the fifo, growing it if needed;
  // returns the start index of the reserved space in Buffer[0]
  public static int FifoAppendSpace(HFIFO FifoObj, int SpaceLen, byte[][] Buffer) {
    int BufferIndex = -1;
    int NewLen;
    byte[] NewPtr;
    int index_shift;
    int CurFreeSpcStartIndex;
    if ((FifoObj == null) ||
        (FifoObj.p == null) ||
        (Buffer == null))
      return (BufferIndex);

    if (SpaceLen < 0) {
      BufferIndex = -2;
      return (BufferIndex);
    }
    if (SpaceLen == 0) {
      BufferIndex = (FifoObj.E);
      Buffer[0] = FifoObj.p;
      return (BufferIndex);
    }

    // An empty fifo is rewound to index 0, so its whole array can be reused without compaction or
    // growth. The SpaceLen==0 path above returns before this step.
    if (FifoObj.E == FifoObj.S) {
      FifoObj.S = 0;
      FifoObj.E = 0;
    }

    if ((FifoObj.E + SpaceLen) > FifoObj.A) {
      // Slides the data down when removing the consumed prefix makes room. For A=4096, S=1000,
      // E=4000 and SpaceLen=500, the data does not fit at the end, but 3000+500 <= 4096, so the
      // 3000 bytes move to 0 and the space starts at 3000.
      if ((FifoObj.S != 0) && (((FifoObj.E - FifoObj.S) + SpaceLen) <= FifoObj.A)) {
        hstring.copyBytes(
            FifoObj.p,
            0,
            FifoObj.p,
            (FifoObj.S),
            (FifoObj.E) - (FifoObj.S)
        );
        index_shift = FifoObj.S;
        FifoObj.E -= index_shift;
        FifoObj.S -= index_shift;
      } else {
        // Otherwise the array grows by the request plus 16384 spare bytes. For A=4096, S=0, E=4000
        // and SpaceLen=500, the new array has 20980 bytes.
        NewLen = FifoObj.A + SpaceLen + 16384;
        // When the int sum wraps around, it becomes smaller than A, and the call returns -2
        // instead of allocating.
        if (NewLen < FifoObj.A) {
          BufferIndex = -2;
          return (BufferIndex);
        }
        if ((NewPtr = new byte[NewLen]) == null) {
          BufferIndex = -3;
          return (BufferIndex);
        }
        if ((FifoObj.E - FifoObj.S) > 0) {
          System.arraycopy(
              FifoObj.p, FifoObj.S,
              NewPtr, 0,
              (FifoObj.E) - (FifoObj.S)
          );
        }
        index_shift = FifoObj.S;
        FifoObj.E -= index_shift;
        FifoObj.S -= index_shift;

        // The old array is wiped before it is replaced, so no copy of the pending bytes stays
        // behind in it.
        hstring.fillBytes(FifoObj.p, 0, 0, FifoObj.A);
        FifoObj.p = null;
        FifoObj.p = NewPtr;
        FifoObj.A = NewLen;
      }
    }

    // E is advanced before the caller writes. The caller must fill the SpaceLen bytes starting at
    // the returned index in Buffer[0], because they count as pending data at once.
    CurFreeSpcStartIndex = (FifoObj.E);
    FifoObj.E += SpaceLen;
    Buffer[0] = FifoObj.p;
    BufferIndex = (CurFreeSpcStartIndex);
    return (BufferIndex);
  }


  /**
   * Uses the same make-room logic as FifoAppendSpace, then copies len bytes from buffer. It
   * returns 0 on success, -2 for a negative len or size overflow, and -3 if allocation fails.
   */
  public static int FifoAppendData(HFIFO FifoObj, byte[] buffer, int Offset, int len) {
    int RetCode = -1;
    int NewLen;
    byte[] NewPtr;
    int index_shift;

    if ((FifoObj == null) ||
        (buffer == null) ||
        (FifoObj.p == null))
      return (RetCode);

    if (len < 0) {
      RetCode = -2;
      return (RetCode);
    }
    if (len == 0) {
      RetCode = 0;
      return (RetCode);
    }

    if (FifoObj.E == FifoObj.S) {
      FifoObj.S = 0;
      FifoObj.E = 0;
    }

    if ((FifoObj.E + len) > FifoObj.A) {
      if ((FifoObj.S != 0) && (((FifoObj.E - FifoObj.S) + len) <= FifoObj.A)) {
        hstring.copyBytes(
            FifoObj.p,
            0,
            FifoObj.p,
            (FifoObj.S),
            (FifoObj.E) - (FifoObj.S)
        );
        index_shift = FifoObj.S;
        FifoObj.E -= index_shift;
        FifoObj.S -= index_shift;
      } else {
        NewLen = FifoObj.A + len + 16384;
        if (NewLen < FifoObj.A) {
          RetCode = -2;
          return (RetCode);
        }
        if ((NewPtr = new byte[NewLen]) == null) {
          RetCode = -3;
          return (RetCode);
        }
        if ((FifoObj.E - FifoObj.S) > 0) {
          System.arraycopy(
              FifoObj.p, FifoObj.S,
              NewPtr, 0,
              (FifoObj.E) - (FifoObj.S)
          );
        }
        index_shift = FifoObj.S;
        FifoObj.E -= index_shift;
        FifoObj.S -= index_shift;

        hstring.fillBytes(FifoObj.p, 0, 0, FifoObj.A);
        FifoObj.p = null;
        FifoObj.p = NewPtr;
        FifoObj.A = NewLen;
      }
    }

    System.arraycopy(buffer, Offset,
        FifoObj.p, FifoObj.E,
        len);

    FifoObj.E += len;

    RetCode = 0;

    return (RetCode);
  }


  public static int FifoGetByte(HFIFO FifoObj) {
    int RetCode = -1;
    byte Symbol;

    if ((FifoObj == null) ||
        (FifoObj.p == null))
      return (RetCode);

    if (FifoObj.E <= FifoObj.S) {
      RetCode = -2;
      return (RetCode);
    }

    Symbol = FifoObj.p[FifoObj.S++];
    // Masking to 0..255 keeps a data byte from being mistaken for the -1 or -2 error codes.
    RetCode = (Symbol & 0xFF);
    return (RetCode);
  }


  public static int FifoPutByte(HFIFO FifoObj, byte Symbol) {
    int RetCode = -1;
    byte[] Buffer = new byte[1];

    if ((FifoObj == null) ||
        (FifoObj.p == null))
      return (RetCode);

    // When there is room at the end, the byte is stored directly. A full array goes through
    // FifoAppendData, which compacts or grows it.
    if (FifoObj.E < FifoObj.A) {
      FifoObj.p[FifoObj.E++] = Symbol;
      RetCode = 0;
      return (RetCode);
    }

    Buffer[0] = Symbol;
    RetCode = FifoAppendData(FifoObj, Buffer, 0, 1);

    return (RetCode);
  }


  // Reads a big-endian 32-bit value
  public static int FifoGetBit32(HFIFO FifoObj, int[] BufPtr) {
    int RetCode;
    byte[] Buffer = new byte[4];

    // If fewer than 4 bytes are pending, nothing is consumed and BufPtr is left unchanged.
    RetCode = FifoGetData(FifoObj, Buffer, 0, 4);
    if (RetCode != 0) {
      return (RetCode);
    }

    // Builds the value most significant byte first, so bytes 00 00 01 02 give 258. The 0x0000FFFF
    // masks do not change the two low terms.
    BufPtr[0] = ((Buffer[3] & 0xFF) & 0x0000FFFF) |
        (((Buffer[2] & 0xFF) << 8) & 0x0000FFFF) |
        ((Buffer[1] & 0xFF) << 16) |
        (((Buffer[0] & 0xFF) << 8) << 16);

    return (RetCode);
  }


  // Writes a big-endian 32-bit value
  public static int FifoPutBit32(HFIFO FifoObj, int NumToPut) {
    int RetCode;
    byte[] Buffer = new byte[4];

    // Splits the value most significant byte first, so 258 becomes 00 00 01 02.
    Buffer[3] = ((byte) (NumToPut & 0xFF));
    Buffer[2] = ((byte) ((NumToPut >> 8) & 0xFF));
    Buffer[1] = ((byte) ((NumToPut >> 16) & 0xFF));
    Buffer[0] = ((byte) ((NumToPut >> 24) & 0xFF));

    RetCode = FifoAppendData(FifoObj, Buffer, 0, 4);

    return (RetCode);
  }


  // Writes a length-prefixed binary string
  public static int FifoPutBinStr(HFIFO FifoObj, byte[] Ptr, int offset, int Len) {
    int RetCode;

    // A null Ptr is accepted only with Len 0, which writes only the four-byte zero prefix. The
    // prefix is written first, so it stays in the fifo if the data append then fails.
    if ((FifoObj == null) ||
        ((Ptr == null) && (Len != 0)))
      return (-1);

    if (Len < 0) return (-2);

    RetCode = FifoPutBit32(FifoObj, Len);
    if (RetCode != 0) return (RetCode);

    if (Len == 0) return (0);

    RetCode = FifoAppendData(FifoObj, Ptr, offset, Len);

    return (RetCode);
  }


  public static int FifoPutAsciizStr(HFIFO FifoObj, byte[] Ptr, int offset) {
    int len;
    int RetCode;
    if (FifoObj == null) return (-1);

    // Writes the length that hstring.byteLength reports, then that many bytes from offset, in the
    // same format as FifoPutBinStr.
    len = hstring.byteLength(Ptr, offset);
    if (len < 0) return (-2);

    RetCode = FifoPutBit32(FifoObj, len);
    if (RetCode != 0) return (RetCode);

    if (len == 0) return (0);

    RetCode = FifoAppendData(FifoObj, Ptr, offset, len);

    return (RetCode);
  }


  public static int FifoGetString(HFIFO FifoObj, byte[][] NewStr, int[] StrLen) {
    int len = 0;
    int[] lenHolder = new int[1];
    int RetCode;
    byte[] StrData;
    if ((FifoObj == null) || (NewStr == null)) return (-1);

    NewStr[0] = null;

    RetCode = FifoGetBit32(FifoObj, lenHolder);
    if (RetCode != 0) return (RetCode);
    len = lenHolder[0];
    // Lengths above 262144 (256*1024) or below zero give -3. By then the four prefix bytes have
    // already been consumed.
    if ((len < 0) || (len > 256 * 1024)) {
      return (-3);
    }

    // One extra byte holds a trailing zero, so NewStr[0].length is StrLen plus one.
    if ((StrData = new byte[len + 1]) == null) {
      return (-3);
    }

    RetCode = FifoGetData(FifoObj, StrData, 0, len);
    if (RetCode != 0) {
      StrData = null;
      return (RetCode);
    }
    StrData[len] = 0;

    if (StrLen != null) StrLen[0] = len;

    NewStr[0] = StrData;
    return (0);
  }


  // Writes a large number as a length-prefixed binary string
  public static int FifoPutV2Lnum(HFIFO FifoObj, BigNumBuffer pLNum) {
    byte[] lnBytes = null;
    int RetCode;
    int lnLen;
    int[] lenHolder = new int[1];

    if ((FifoObj == null) ||
        (pLNum == null))
      return (-1);

    lnLen = lnum32.getByteLength(pLNum);
    // A number whose byte length is zero is written as a bare four-byte zero length.
    if (lnLen == 0) return (FifoPutBinStr(FifoObj, null, 0, 0));

    // The array is one byte larger than getByteLength reports. toBytes gets that size in
    // lenHolder, and the count it leaves there is what gets written.
    lnLen++;
    if ((lnBytes = new byte[lnLen]) == null) return (-3);

    lenHolder[0] = lnLen;

    RetCode = lnum32.toByteArray(lnBytes, 0, lenHolder, pLNum, 1);
    if (RetCode != 0) {
      lnBytes = null;
      return (RetCode);
    }

    RetCode = FifoPutBinStr(FifoObj, lnBytes, 0, lenHolder[0]);
    lnBytes = null;

    return (RetCode);
  }


  // Reads a length-prefixed binary string into a new large number
  public static int FifoGetV2Lnum(HFIFO FifoObj, BigNumBuffer[] pLNum) {
    BigNumBuffer NewLNum;
    byte[] lnBytes;
    int RetCode;
    int lnLen;
    int[] lenHolder = new int[1];

    lnBytes = null;

    if ((FifoObj == null) ||
        (pLNum == null))
      return (-1);

    pLNum[0] = null;

    RetCode = FifoGetBit32(FifoObj, lenHolder);
    if (RetCode != 0) return (RetCode);
    lnLen = lenHolder[0];
    // The same 262144-byte limit as FifoGetString applies, but this limit is reported as -8150.
    if ((lnLen < 0) || (lnLen > 256 * 1024)) {
      return (-8150);
    }

    // The size is rounded up to whole 4-byte words, so a 5-byte value asks for (5+3)/4 = 2 words.
    // A zero length keeps the number exactly as allocate returned it.
    NewLNum = lnum32.allocate((lnLen + 4 - 1) / 4);
    if (NewLNum == null) return (-2);

    if (lnLen != 0) {
      if ((lnBytes = new byte[lnLen]) == null) {
        return (-2);
      }

      if ((RetCode = FifoGetData(FifoObj, lnBytes, 0, lnLen)) != 0) {
        return (RetCode);
      }

      RetCode = lnum32.fromBytes(NewLNum, lnBytes, 0, lnLen);
      lnBytes = null;
      if (RetCode != 0) return (RetCode);
    }

    // pLNum[0] is set only on success and stays null on every earlier return after the null check.
    pLNum[0] = NewLNum;

    return (0);
  }
}
