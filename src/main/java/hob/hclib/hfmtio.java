/*
 * Formats a zero terminated byte format string with arguments from a Vector into a new zero
 * terminated byte array, in the manner of C printf. parseFormat walks the format once with a small
 * state machine and cuts it into segments of literal text and conversion specifications, three
 * ints each; parseFormatSpec runs it twice, first to count and then to fill an array of that size.
 * format then makes two passes over the segments: one asks formatChar, formatInteger, formatHex
 * and formatString for sizes only, with null output, and the other writes each piece into a buffer
 * sized from those totals. formatToBuffer copies that result, truncated, into a caller's array.
 */
package hob.hclib;

import java.util.Vector;

public class hfmtio {
    /**
     * Classification table for bytes 0x20 to 0x7F, read only through lookupChar: in each entry the
     * high nibble picks the switch group in parseFormat and the low nibble is the value within
     * that group, while an entry of 0 marks a byte that cannot occur in a specification.
     */
    private static String charTable =
        "\101\000\000\110\000\000\000\000\000\000\052\102\000\104\060\000"  /* chars 0x20-0x2F */ +
        "\040\041\042\043\044\045\046\047\050\051\000\000\000\000\000\000"  /* chars 0x30-0x3F */ +
        "\000\000\000\000\000\000\000\000\000\000\000\000\023\000\000\000"  /* chars 0x40-0x4F */ +
        "\000\000\000\000\000\000\000\000\013\000\000\000\000\000\000\000"  /* chars 0x50-0x5F */ +
        "\000\000\000\001\002\000\000\000\021\003\000\000\022\000\000\000"  /* chars 0x60-0x6F */ +
        "\000\000\000\015\000\014\000\000\012\000\000\000\000\000\000\000"  /* chars 0x70-0x7F */;

    /**
     * Counts bytes from off up to the first zero byte; the array must hold a zero at or after off,
     * because the scan has no upper bound and would run off the end.
     */
    private static int stringLength(byte[] buf, int off) {
        int p = off;
        while (buf[p] != 0) p++;
        return p - off;
    }

    /**
     * Returns 1 for low-nibble values below 4 or from 10 up, which parseFormat accepts as
     * conversion types, and 0 for 4 to 9, which it treats as invalid.
     */
    private static int isConversionType(int type) {
        if (type < 4 || type >= 10) return 1;
        return 0;
    }

    private static int lookupChar(byte b) {
        // Masking turns negative bytes into 128..255, so they fall outside the table range and
        // yield 0 like control characters.
        int c = b & 0xff;
        if (c < 32 || c > 127) return 0;
        // Index 0 of the table stands for byte 32; the result is one table entry as a value
        // 0..255.
        return charTable.charAt(c - 32) & 0xff;
    }

    /**
     * Splits the format string into segments. Each segment takes three ints in out:
     * type and flags (0 for normal text), width or text offset, precision or text length.
     * Returns the number of segments.
     */
    private static int parseFormat(byte[] fmt, int fmtOff, int length, int[] out) {

        int ii, m, n;
        int nFmt;
        // iSub is the parser state: 0 in plain text, 1 right after a percent sign, 2 inside a
        // specification where flags and width digits are allowed, 4 once the width is closed, 5
        // after the precision separator, 6 once the precision is closed, 7 after a 0x10-group
        // byte; the flag, separator, digit and 0x10 groups each accept only states up to a limit.
        int iSub, N;
        int finishSub;
        // start is the offset where the current text segment begins and finishSub its exclusive
        // end; a percent sign does not advance finishSub, so it is only kept as text if its
        // specification turns out invalid.
        int start;
        // hWidth and hPrecision accumulate the decimal values read so far, and hConv marks that
        // the current byte invalidates the specification.
        int hPrecision, hWidth, hConv;
        // iWidth and iPrecision count significant digits: -1 means none given, 0 that only zeros
        // were read, 1 to 3 the digit count, and -2 that the value comes from the argument list.
        int iFlag, iWidth, iPrecision;
        // iWS is 1 only directly after the precision separator, zeroPad records a leading zero in
        // the width, and iFlag collects flag bits.
        int iWS, zeroPad;

        // Null or empty input yields zero segments.
        if ((fmt == null) || (length <= 0)) return 0;

        nFmt = 0;
        ii = start = finishSub = fmtOff;
        iSub = 0;
        iPrecision = iWidth = -1;
        hWidth = hPrecision = 0;
        iFlag = zeroPad = iWS = 0;
        // Consumes one byte per iteration; every branch advances ii and decrements length
        // together, so the loop ends exactly after length bytes.
        while (length != 0) {
            byte b = fmt[ii];
            // Plain text: bytes extend the pending text segment until a percent sign opens a
            // specification.
            if (iSub == 0) {
                if (b != '%') {
                    finishSub++;
                } else {
                    iSub = 1;
                }
                ii++;
                length--;
                continue;
            }
            if (iSub == 1) {
                if (b == '%') {
                    // "%%": the text so far ends with the first '%', the second one is left out
                    if (out != null) {
                        N = nFmt * 3;
                        out[N] = 0;
                        out[N + 1] = start - fmtOff;
                        out[N + 2] = ii - start;
                    }
                    nFmt++;
                    iSub = 0;
                    ii++;
                    start = finishSub = ii;
                    length--;
                    continue;
                }
                // Any other byte starts a specification and is classified below in the same
                // iteration.
                iSub = 2;
            }
            // Bytes without a table entry abort the specification.
            m = lookupChar(b);
            // The abandoned specification, percent sign included, stays inside the text range
            // because finishSub jumps past the current byte while start is unchanged; all field
            // state is reset for the next one.
            if (m == 0) {
                iSub = 0;
                iWidth = iPrecision = -1;
                hWidth = hPrecision = 0;
                iFlag = zeroPad = iWS = 0;
                ii++;
                finishSub = ii;
                length--;
                continue;
            }
            hConv = 0;
            // Split the entry: n selects the group, m is the value that group works with.
            n = m & 0xf0;
            m &= 0xf;
            switch (n) {
                case 0x00: // Conversion character
                    // Low-nibble values 4 to 9 are not accepted as conversions, so the whole
                    // specification becomes text.
                    if (isConversionType(m) == 0) {
                        hConv = 1;
                        break;
                    }
                    // Close the pending normal text
                    if (finishSub != start) {
                        if (out != null) {
                            N = nFmt * 3;
                            out[N] = 0;
                            out[N + 1] = start - fmtOff;
                            out[N + 2] = finishSub - start;
                        }
                        nFmt++;
                    }
                    // Negative counters replace the stored numbers, so the table holds -1 for an
                    // absent width or precision and -2 for one taken from an argument; a precision
                    // separator without digits leaves 0.
                    if (out != null) {
                        if (iWidth < 0) {
                            hWidth = iWidth;
                        }
                        if (iPrecision < 0) {
                            hPrecision = iPrecision;
                        }
                        N = nFmt * 3;
                        // Packs the conversion value in the low byte, the flag bits from bit 16
                        // and zeroPad at bit 20; value 2 with flag bits 4 and a leading zero gives
                        // 0x140002, which the formatters read back as flags 0x14 after shifting
                        // right by 16.
                        out[N] = (m & 0xff) | (iFlag << 16) | (zeroPad << 20);
                        out[N + 1] = hWidth;
                        out[N + 2] = hPrecision;
                    }
                    nFmt++;
                    // A new text segment starts after the conversion byte and all field state is
                    // cleared.
                    start = ii + 1;
                    finishSub = start;
                    iSub = 0;
                    iWidth = iPrecision = -1;
                    hWidth = hPrecision = 0;
                    iFlag = zeroPad = iWS = 0;
                    break;

                case 0x10:
                    // A 0x10-group byte is allowed once, in any state up to 6, and moves to state
                    // 7, where only a conversion byte can follow.
                    if (iSub > 6) {
                        hConv = 1;
                        break;
                    }
                    iSub = 7;
                    // Value 2 in this group sets flag bit 0x20, which is 0x200000 in the packed
                    // entry.
                    if (m == 2)
                        iFlag |= 0x20;
                    break;

                case 0x20: // Width and precision digits
                    // Digits are rejected once the precision is closed or after a 0x10-group byte.
                    if (iSub > 5) {
                        hConv = 1;
                        break;
                    }

                    if (iSub <= 3) {
                        // Value 10 in the digit group marks a width to be read from the arguments;
                        // it is only valid before any nonzero width digit, and it closes the
                        // width.
                        if (m == 10) {
                            if ((iWidth < -1) || (iWidth > 0)) {
                                hConv = 1;
                            } else {
                                iWidth = -2;
                                iSub = 4;
                            }
                        } else {
                            if (iWidth == -1) {
                                iWidth = 0;
                                hWidth = 0;
                                // A first digit 0 is taken as the zero padding flag, not as part
                                // of the number.
                                if (m == 0) {
                                    zeroPad = 1;
                                } else {
                                    iWidth = 1;
                                    hWidth = m;
                                }
                            } else {
                                // Further zeros before the first nonzero digit are skipped, so a
                                // width written 007 counts as 7 with zero padding.
                                if ((iWidth == 0) && (m == 0)) {
                                    // Nothing to do
                                } else {
                                    iWidth++;
                                    hWidth = hWidth * 10 + m;
                                    // The third significant width digit closes the width with
                                    // state 4, where a fourth digit is rejected below; so 123 is
                                    // accepted and 1234 turns the specification into text.
                                    if (iWidth > 3) {
                                        hConv = 1;
                                    } else {
                                        if (iWidth == 3) {
                                            iSub = 4;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // In state 4 the width is closed, so a digit with no precision separator
                        // before it is invalid.
                        if (iSub == 4) {
                            hConv = 1;
                        } else {
                            if (iSub <= 5) {
                                if (m == 10) {
                                    // Value 10 after the separator takes the precision from the
                                    // arguments, but only right after it, while iWS is still 1 and
                                    // no digit has been read; otherwise the specification is
                                    // invalid.
                                    if ((iPrecision < -1) || (iPrecision > 0) || ((iPrecision == 0) && (iWS == 0))) {
                                        hConv = 1;
                                    } else {
                                        iPrecision = -2;
                                        iSub = 6;
                                    }
                                } else {
                                    // Any digit clears iWS, so a later argument marker is refused.
                                    iWS = 0;
                                    if (iPrecision == -1) {
                                        iPrecision = 0;
                                        if (m == 0) {
                                            // Nothing to do
                                        } else {
                                            iPrecision = 1;
                                            hPrecision = m;
                                        }

                                    } else {
                                        // Precision follows the width rules: leading zeros
                                        // skipped, at most three significant digits, the third
                                        // closing it with state 6; a leading zero here does not
                                        // set zeroPad.
                                        if ((iPrecision == 0) && (m == 0)) {
                                            // Nothing to do
                                        } else {
                                            iPrecision++;
                                            hPrecision = hPrecision * 10 + m;
                                            if (iPrecision > 3) {
                                                hConv = 1;
                                            } else {
                                                if (iPrecision == 3) {
                                                    iSub = 6;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 0x30: // Precision separator
                    // The separator is valid only while the state is 4 or lower and opens the
                    // precision with a value of 0, so a separator with no digits means precision
                    // 0.
                    if (iSub > 4) {
                        hConv = 1;
                        break;
                    }
                    iWS = 1;
                    iSub = 5;
                    iPrecision = 0;
                    break;
                case 0x40: // Flags
                    // Flag values are OR-ed into iFlag, so repeats are harmless; they are accepted
                    // only while the state is 2, that is before any separator, 0x10-group byte or
                    // closed width.
                    if (iSub > 2) {
                        hConv = 1;
                        break;
                    }
                    iFlag |= m;
                    break;

                default:
                    hConv = 1;
            }
            if (hConv != 0) {
                // Invalid specification, treat it as normal text
                iSub = 0;
                iWidth = iPrecision = -1;
                hWidth = hPrecision = 0;
                iFlag = zeroPad = iWS = 0;
                // finishSub moves past this byte so the specification read so far, from its
                // percent sign on, is emitted as literal text.
                finishSub = ii + 1;
            }
            ii++;
            length--;
        }
        // Input that ends inside a specification keeps its bytes, percent sign included, as text.
        if (iSub != 0) {
            finishSub = ii;
        }
        // Flushes trailing text; input ending right after a conversion leaves start equal to
        // finishSub and adds nothing.
        if (finishSub != start) {
            if (out != null) {
                N = nFmt * 3;
                out[N] = 0;
                out[N + 1] = start - fmtOff;
                out[N + 2] = finishSub - start;
            }
            nFmt++;
        }
        // Counts the same segments whether or not out is given, which lets the caller size out
        // from a dry run.
        return nFmt;
    }

    /**
     * Parses the format string and stores the segment table in array[0].
     * Returns the number of segments or a negative error code.
     */
    private static int parseFormatSpec(byte[] fmt, int offset, int length, int[][] array) {
        int cSub;
        int[] rgFmt;

        if ((fmt == null) || (array == null)) {
            return -1;
        }

        // Cleared first so a failed or empty parse leaves no table behind.
        array[0] = null;

        // The first pass, with a null table, only counts segments; zero or fewer is returned as
        // is, so input with no segments gives 0.
        cSub = parseFormat(fmt, offset, length, null);
        if (cSub <= 0) {
            return cSub;
        }
        rgFmt = new int[cSub * 3];
        if (rgFmt == null) {
            return -2;
        }
        // The second pass fills the table of cSub triples; it sees the same bytes and so produces
        // the same count.
        cSub = parseFormat(fmt, offset, length, rgFmt);
        if (cSub <= 0) {
            return cSub;
        }
        array[0] = rgFmt;
        return cSub;
    }

    /**
     * Writes value as decimal into out at outOff, zero terminated, applying sign, precision,
     * width, left alignment and zero fill from iFlags; len[0] receives the byte count including
     * the terminator, and with out null only that size is computed. Returns -1 for a null len or a
     * width or precision below -1, else 0.
     */
    private static int formatInteger(int value, int iFlags, int iWidth, int iPrecision, byte[] out, int outOff, int[] len) {

        int sz, i;
        int overflow, carry = 0;
        int digit = 0, sgn = 0;
        int N = 0;
        // Eleven bytes hold the reversed digits; an unsigned 32-bit value has at most ten.
        byte[] buf = new byte[11]; // 10 + \0

        overflow = 0;
        if ((len == null) || (iWidth < -1) || (iPrecision < -1)) {
            return -1;
        }
        len[0] = 0;
        // Flag bits after the shift: 1 space before positives, 2 plus sign, 4 left aligned, 0x10
        // zero fill from the width's leading zero.
        int flags = iFlags >> 16;

        // Conversion value 12 is unsigned: the sign step is skipped and the bit pattern is read as
        // 0..4294967295.
        if ((iFlags & 0xf) != 12) { // signed
            if ((value & 0x80000000) != 0) {
                // Negating Integer.MIN_VALUE leaves it negative, which the halving step below then
                // handles.
                value = -value;
                sgn = '-';
            } else if ((flags & 2) != 0) {
                sgn = '+';
            } else if ((flags & 1) != 0) {
                sgn = ' ';
            }
        }
        // Unsigned, or the minimum value that negation leaves negative: halve the value, the
        // digits are doubled again below
        if ((value & 0x80000000) != 0) {
            // Keeps the low bit as carry and shifts right without sign, so the value fits a
            // positive int; 0xFFFFFFFF becomes 2147483647 with carry 1.
            carry = value & 0x01;
            value = (value >> 1) & 0x7fffffff;
            overflow = 1;
        }

        // Transform integer into characters, least significant digit first
        for (; value != 0; value /= 10) {
            // Digits come out least significant first; a zero value produces none here.
            buf[N] = (byte) ('0' + (value % 10));
            N++;
        }
        // Doubles the decimal digits from the least significant end, feeding the saved bit in as
        // the first carry: for 2147483647 with carry 1, 7*2+1=15 gives 5 carry 1, then 4*2+1=9,
        // and so on up to 4294967295.
        if (overflow != 0) {
            for (i = 0; i < N; i++) {
                digit = (buf[i] & 0x0f) * 2 + carry;
                buf[i] = (byte) ('0' + (digit % 10));
                carry = digit / 10;
            }

            // A final carry adds a leading digit.
            if (carry != 0) {
                buf[N++] = '1';
            }
        }

        // Zero prints as one digit.
        if (N == 0) {
            buf[N++] = '0';
        }
        // Size is the digit count raised to the precision, plus one for a sign, raised to the
        // width, plus the terminator; -42 with width 6 and precision 4 gives max(2,4)+1=5, then 6,
        // then 7 bytes.
        sz = N;
        if (iPrecision > sz) {
            sz = iPrecision;
        }
        if (sgn != 0) {
            sz++;
        }
        if (iWidth > sz) {
            sz = iWidth;
        }
        sz += 1;
        len[0] = sz;
        // Size-only call, as used by the measuring pass in format.
        if (out == null) {
            return 0;
        }

        // Transfer data
        if ((flags & 4) != 0) { // left aligned
            // Left aligned: sign, zeros up to the precision, digits, then spaces up to sz - 1,
            // with the terminator at the end of the field.
            i = 0;
            if (sgn != 0) {
                out[outOff + i++] = (byte) sgn;
            }
            // Precision
            for (; N < iPrecision; iPrecision--) {
                out[outOff + i++] = '0';
            }
            // Data
            i += N;
            // After skipping past the digit field, it is filled from its far end, which reverses
            // the order held in buf.
            for (; N != 0; N--) {
                out[outOff + i - N] = buf[N - 1];
            }
            // Filling
            for (; i < sz - 1; i++) {
                out[outOff + i] = ' ';
            }
            out[outOff + i] = 0;
            return 0;
        } else {
            // Right aligned, written from the terminator backwards: -42 with width 6 and precision
            // 4 becomes a space, '-', '0', '0', '4', '2', then zero.
            i = outOff + sz - 1;
            // Transfer direction from back to front
            out[i--] = 0;

            // Total of digits
            for (sz = 0; sz < N; sz++) {
                out[i - sz] = buf[sz];
            }
            i -= sz;

            // 0-Filling
            for (; iPrecision > N; iPrecision--) {
                out[i--] = '0';
            }
            // Fill to width
            if ((flags & 0x10) == 0) {
                // Without the zero-fill bit the sign goes next to the digits and spaces fill the
                // rest.
                if (sgn != 0) {
                    out[i--] = (byte) sgn;
                }
                // Characters
                for (; i >= outOff; i--) {
                    out[i] = ' ';
                }
                return 0;
            }
            // Filling with Zeros, the sign stays in front
            for (; i >= outOff + (sgn != 0 ? 1 : 0); i--) {
                // With zero fill the zeros reach back to the field start, leaving the first byte
                // for the sign when there is one; -42 with width 6 becomes -00042.
                out[i] = '0';
            }
            if (sgn != 0) {
                out[i] = (byte) sgn;
            }
        }
        return 0;
    }

    /**
     * Writes value as unsigned hexadecimal into out at outOff, with the same size-only mode,
     * return values and alignment rules as formatInteger; conversion value 11 selects upper-case
     * digits and flag bit 8 a two-byte prefix of '0' plus 'x' or 'X'.
     */
    private static int formatHex(int value, int iFlags, int iWidth, int iPrecision, byte[] out, int outOff, int[] len) {

        int sz, i;
        int digit, flags, upperCase = 0;
        int N = 0;
        int prefixChar = 0;
        byte[] buf = new byte[8];

        if ((len == null) || (iWidth < -1) || (iPrecision < -1)) {
            return -1;
        }
        len[0] = 0;
        if ((iFlags & 0xf) == 11) { // upper case
            upperCase = 1;
        }
        flags = iFlags >> 16;
        if ((flags & 8) != 0) {
            if (upperCase == 0) {
                prefixChar = 'x';
            } else {
                prefixChar = 'X';
            }
        }
        // Most significant digit first, leading zeros are skipped
        for (i = 8; i != 0; i--, value <<= 4) {
            // Takes the top nibble eight times while shifting left by 4, so digits come most
            // significant first and leading zero nibbles are dropped.
            digit = (value >> 28) & 0x0f;
            if ((digit == 0) && (N == 0)) {
                continue;
            }
            if (digit > 9) {
                // Calculate Character
                if (upperCase == 0) {
                    digit += 'a' - 10;
                } else {
                    digit += 'A' - 10;
                }
            } else {
                digit += '0';
            }
            buf[N] = (byte) digit;
            N++;
        }
        // Zero prints as a single 0.
        if (N == 0) {
            buf[N++] = '0';
        }
        // The prefix is added after the width comparison, so the width counts digits only: 255
        // with prefix and width 6 needs max(2,6)+2+1=9 bytes.
        sz = N;
        if (iPrecision > sz) {
            sz = iPrecision;
        }
        if (iWidth > sz) {
            sz = iWidth;
        }
        if (prefixChar != 0) {
            sz += 2;
        }
        sz += 1;
        len[0] = sz;
        if (out == null) {
            return 0;
        }

        // Transfer data
        if ((flags & 4) != 0) { // left aligned
            // Left aligned: prefix, precision zeros, digits in order, padding spaces, terminator.
            i = 0;
            if (prefixChar != 0) {
                out[outOff + i++] = '0';
                out[outOff + i++] = (byte) prefixChar;
            }
            // Precision
            for (; N < iPrecision; iPrecision--) {
                out[outOff + i++] = '0';
            }
            // Data
            for (digit = 0; digit < N; digit++) {
                out[outOff + i++] = buf[digit];
            }
            // Filling
            for (; i < sz - 1; i++) {
                out[outOff + i] = ' ';
            }
            out[outOff + i] = 0;
            return 0;
        } else {
            // Right aligned from the end: 255 with prefix and width 6 becomes four spaces, then 0x
            // and ff.
            i = outOff + sz - 1;
            // Transfer direction from back to front
            out[i--] = 0;

            // Total of digits
            for (sz = N - 1; sz >= 0; sz--) {
                out[i--] = buf[sz];
            }

            // 0-Filling
            for (; iPrecision > N; iPrecision--) {
                out[i--] = '0';
            }
            // Fill to width
            if ((flags & 0x10) == 0) {
                if (prefixChar != 0) {
                    out[i--] = (byte) prefixChar;
                    out[i--] = '0';
                }
                // Characters
                for (; i >= outOff; i--) {
                    out[i] = ' ';
                }
                return 0;
            }
            // Filling with Zeros, the prefix stays in front
            for (; i >= outOff + (prefixChar != 0 ? 2 : 0); i--) {
                // With zero fill the zeros stop two bytes short of the field start so the prefix
                // stays in front, giving 0x0000ff for the same value.
                out[i] = '0';
            }

            if (prefixChar != 0) {
                out[i--] = (byte) prefixChar;
                out[i] = '0';
            }
        }
        return 0;
    }

    /**
     * Writes the single byte csub padded with spaces to the width; a precision also raises the
     * field size, and the zero-fill flag is not consulted. Size-only mode and return values follow
     * formatInteger.
     */
    private static int formatChar(byte csub, int iFlags, int iWidth, int iPrecision, byte[] out, int outOff, int[] len) {
        int sz, i;

        if ((len == null) || (iWidth < -1) || (iPrecision < -1)) {
            return -1;
        }
        len[0] = 0;
        int flags = iFlags >> 16;
        sz = 1;
        if (iPrecision > sz) {
            sz = iPrecision;
        }
        if (iWidth > sz) {
            sz = iWidth;
        }
        sz += 1;
        len[0] = sz;
        if (out == null) {
            return 0;
        }

        // Transfer data
        if ((flags & 4) != 0) { // left aligned
            i = 0;
            out[outOff + i++] = csub;

            // Filling
            for (; i < sz - 1; i++) {
                out[outOff + i] = ' ';
            }
            out[outOff + i] = 0;
            return 0;
        } else {
            i = outOff + sz - 1;
            // Transfer direction from back to front
            out[i--] = 0;

            out[i--] = csub;
            // Filling with spaces
            for (; i >= outOff; i--) {
                out[i] = ' ';
            }
        }
        return 0;
    }

    /**
     * Copies the zero terminated bytes of str into out, cut to the precision when it is 0 or more
     * and padded with spaces to the width; with out null only len[0] is set. Returns -1 on a null
     * str or len or a width or precision below -1.
     */
    private static int formatString(byte[] str, int iFlags, int iWidth, int iPrecision, byte[] out, int outOff, int[] len) {
        int sz, i, N;

        if ((str == null) || (len == null) || (iWidth < -1) || (iPrecision < -1)) {
            return -1;
        }

        len[0] = 0;
        int flags = iFlags >> 16;
        N = stringLength(str, 0);
        // Precision 3 on a 5-byte string copies its first 3 bytes.
        if ((iPrecision >= 0) && (N > iPrecision)) {
            N = iPrecision;
        }
        sz = N;
        if (iWidth > sz) {
            sz = iWidth;
        }
        // for terminating zero
        sz += 1;
        len[0] = sz;
        if (out == null) {
            return 0;
        }

        // Transfer data
        if ((flags & 4) != 0) { // left aligned
            i = 0;
            for (; i < N; i++) {
                out[outOff + i] = str[i];
            }

            for (; i < sz - 1; i++) {
                out[outOff + i] = ' ';
            }
            out[outOff + i] = 0;
            return 0;
        } else {
            // Right aligned: copies the string backwards from the byte before the terminator, then
            // fills the rest of the field with spaces.
            i = N - 1;
            sz = outOff + sz - 1;
            // Transfer direction from back to front
            out[sz--] = 0;
            for (; i >= 0; i--, sz--) {
                out[sz] = str[i];
            }
            for (; sz >= outOff; sz--) {
                out[sz] = ' ';
            }
        }
        return 0;
    }

    /** @return role:
     * 0 on success,
     * -1 on wrong parameter or index out of range,
     * -2 if the element has not the requested type */
    private static int getVectorInt(Vector args, int idx, int upcastRole, int[] out) {
        int value;
        // The role picks the expected element class: 0 Byte, 1 Character, 2 Integer; roles outside
        // 0..2 and negative indexes count as parameter errors.
        if (!((args == null) || (out == null) || (idx < 0) || (upcastRole < 0) || (upcastRole > 2))) {
            if (idx >= args.size()) {
                return -1;
            }
            Object arg = args.elementAt(idx);
            if (upcastRole == 0) { //Byte
                if (arg instanceof Byte) {
                    // Bytes are masked to 0..255, so a Byte of -1 yields 255.
                    value = ((Byte) arg).byteValue() & 0xff;
                } else {
                    return -2;
                }
            } else {
                if (upcastRole == 1) {
                    if (arg instanceof Character) {
                        // Characters are masked to 0..65535.
                        value = ((Character) arg).charValue() & 0xffff;
                    } else {
                        return -2;
                    }
                } else {
                    if (arg instanceof Integer) {
                        value = ((Integer) arg).intValue();
                    } else {
                        return -2;
                    }
                }
            }
            out[0] = value;

            return 0;
        } else {
            return -1;
        }
    }

    /** @return role:
     * 0 on success,
     * -1 on wrong parameter or index out of range,
     * -2 if the element is not a byte[],
     * -3 on an empty reference */
    private static int getVectorBytes(Vector args, int idx, byte[][] out) {
        // Only byte[] elements are accepted; the array is handed out as it is.
        if (!((args == null) || (out == null) || (idx < 0))) {
            if (idx >= args.size()) {
                return -1;
            }
            Object arg = args.elementAt(idx);
            if (arg instanceof byte[]) {
                byte[] buf = (byte[]) arg;
                if (buf == null) {
                    return -3;
                }
                out[0] = buf;
                return 0;
            } else {
                // On a type mismatch the index and element are printed to standard output before
                // returning -2.
                System.out.println("");
                System.out.println("Index: " + idx);
                System.out.println(arg);
                return -2;
            }
        } else {
            return -1;
        }
    }

    /**
     * Formats the zero terminated format string at fmt[fmtOff] with the first argc
     * elements of args, similar to the standard C formats.
     * Returns the zero terminated result or null on error.
     */
    public static byte[] format(byte[] fmt, int fmtOff, Vector args, int argc) {

        // One-element arrays act as output parameters for the helper methods.
        byte[][] foreignData = new byte[1][];
        int iF, N, outLen, ret;
        int outPos;
        int argIdx, iSub;
        int[] lFormatLen = new int[1];
        int[] intArg = new int[1];
        int[][] rgFmt = new int[1][];

        byte[] pNxt;

        // A null format or a negative argc gives null.
        if ((fmt == null) || (argc < 0)) return null;
        // fmt must hold a zero byte at or after fmtOff; an empty format also gives null.
        N = stringLength(fmt, fmtOff);
        if (N == 0) return null;
        // Without a Vector no arguments are available, so any conversion makes the measuring pass
        // fail.
        if (args == null) {
            argc = 0;
        }
        // A format with no segments returns null.
        N = parseFormatSpec(fmt, fmtOff, N, rgFmt);
        if (N == 0) {
            return null;
        }

        // Calculate required size of data buffer
        outLen = ret = argIdx = 0;
        // Measuring pass: sums the bytes each segment will need and checks that every argument
        // exists with the right type, so the writing pass can skip the argc checks.
        for (iF = N, iSub = 0; iF != 0; iF--) {
            int type = rgFmt[0][iSub++]; // Type
            int width = rgFmt[0][iSub++]; // Width, or offset of normal text
            int nTMax = rgFmt[0][iSub++]; // Precision, or length of normal text
            // Only -1 and -2 are valid negative values for width and precision.
            if ((width < -2) || (nTMax < -2)) {
                ret = -1;
                break;
            }

            // Text adds its length without a terminator, while each formatted size includes one.
            if (type == 0) { // normal text
                outLen += nTMax;
                continue;
            }

            // Evaluate Width
            if (width == -2) {
                // A width of -2 consumes the next argument, which must be an Integer.
                if (argIdx >= argc) {
                    ret = -2;
                    break;
                }
                ret = getVectorInt(args, argIdx, 2, intArg);
                argIdx++;
                width = intArg[0];
                if (ret != 0) break;
                // A negative width argument means left alignment: 0x40000 becomes flag bit 4 once
                // the formatters shift iFlags right by 16, so -8 gives width 8, left aligned.
                if (width < 0) {
                    width = -width;
                    type |= 0x40000; // left aligned
                }
            }

            // Evaluate Precision
            if (nTMax == -2) {
                if (argIdx >= argc) {
                    ret = -2;
                    break;
                }
                ret = getVectorInt(args, argIdx, 2, intArg);
                argIdx++;
                nTMax = intArg[0];
                if (ret != 0) break;
                // A negative precision argument means no precision.
                if (nTMax < 0) {
                    nTMax = -1;
                }
            }

            // Evaluate Arguments
            if (argIdx >= argc) {
                // Width and precision arguments come before the value, so a field taking both from
                // arguments uses three arguments in that order.
                ret = -2;
                break;
            }

            // Conversion values: 1 is a character from a Byte, 2, 3 and 12 are integers, 10 and 11
            // hexadecimal, 13 a string from a byte[]; other values fail with -3.
            switch (type & 0x0f) {
                case 1: // character
                    ret = getVectorInt(args, argIdx, 0, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }

                    ret = formatChar((byte) intArg[0], type, width, nTMax, null, 0, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outLen += lFormatLen[0];
                    break;

                case 2:
                case 3:
                case 12: // integer
                    ret = getVectorInt(args, argIdx, 2, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    ret = formatInteger(intArg[0], type, width, nTMax, null, 0, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outLen += lFormatLen[0];
                    break;

                case 10:
                case 11: // hexadecimal
                    ret = getVectorInt(args, argIdx, 2, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    ret = formatHex(intArg[0], type, width, nTMax, null, 0, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outLen += lFormatLen[0];
                    break;

                case 13: // string
                    ret = getVectorBytes(args, argIdx, foreignData);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }

                    ret = formatString(foreignData[0], type, width, nTMax, null, 0, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outLen += lFormatLen[0];

                    break;

                default:
                    ret = -3;
            }
            // Any failure stops the pass and the whole call returns null.
            if (ret != 0) break;

        } // end of for()
        if (ret != 0) {
            return null;
        }
        // One extra byte for the initial zero; since the writing pass overwrites the previous
        // terminator with each piece, the sum covers every byte written. For a 2-byte text
        // followed by the integer 7 the sum is 2+2, so 5 bytes are allocated and 4 used.
        outLen++;
        pNxt = new byte[outLen];
        if (pNxt == null) {
            return null;
        }
        // Starting with a lone terminator lets every piece begin at outPos - 1, on top of the
        // previous zero.
        pNxt[0] = 0;
        // outPos is always one past the last terminating zero
        outPos = 1;
        ret = argIdx = 0;

        // Writing pass: reads the same table and arguments in the same order as the measuring
        // pass, so the argument checks are not repeated.
        for (iF = N, iSub = 0; iF != 0; iF--) {
            int type = rgFmt[0][iSub++]; // Type
            int width = rgFmt[0][iSub++]; // Width, or offset of normal text
            int nTMax = rgFmt[0][iSub++]; // Precision, or length of normal text
            // Transfer normaltext from format string
            if (type == 0) {
                // Text is copied over the previous terminator and closed with a new one.
                outPos--;
                System.arraycopy(fmt, fmtOff + width, pNxt, outPos, nTMax);
                outPos += nTMax;
                pNxt[outPos++] = 0; // Terminate string
                continue;
            }

            // Evaluate Width
            if (width == -2) {
                ret = getVectorInt(args, argIdx, 2, intArg);
                argIdx++;
                width = intArg[0];
                if (ret != 0) break;
                if (width < 0) {
                    width = -width;
                    type |= 0x40000; // left aligned
                }
            }

            // Evaluate Precision
            if (nTMax == -2) {
                ret = getVectorInt(args, argIdx, 2, intArg);
                argIdx++;
                nTMax = intArg[0];
                if (ret != 0) break;
                if (nTMax < 0) {
                    nTMax = -1;
                }
            }

            // Evaluate Arguments
            switch (type & 0xf) {
                case 1: // character
                    ret = getVectorInt(args, argIdx, 0, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    // Each formatter writes at outPos - 1, over the previous terminator, and
                    // outPos moves past its new terminator by adding the length minus one.
                    ret = formatChar((byte) intArg[0], type, width, nTMax, pNxt, outPos - 1, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outPos = outPos + lFormatLen[0] - 1;
                    break;

                case 2:
                case 3:
                case 12: // integer
                    ret = getVectorInt(args, argIdx, 2, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    ret = formatInteger(intArg[0], type, width, nTMax, pNxt, outPos - 1, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outPos = outPos + lFormatLen[0] - 1;
                    break;

                case 10:
                case 11: // hexadecimal
                    ret = getVectorInt(args, argIdx, 2, intArg);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    ret = formatHex(intArg[0], type, width, nTMax, pNxt, outPos - 1, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outPos = outPos + lFormatLen[0] - 1;
                    break;

                case 13: // string
                    ret = getVectorBytes(args, argIdx, foreignData);
                    argIdx++;
                    if (ret != 0) {
                        break;
                    }
                    ret = formatString(foreignData[0], type, width, nTMax, pNxt, outPos - 1, lFormatLen);
                    if (ret != 0) {
                        break;
                    }
                    outPos = outPos + lFormatLen[0] - 1;

                    break;

                default:
                    ret = -3;
            }
            if (ret != 0) break;
        } // end of for()
        if (ret != 0) {
            return null;
        }
        // The array can end in unused zero bytes; callers find the end at the first zero, as
        // formatToBuffer does.
        return pNxt;
    }

    /** Formats into pNxt at nOff, at most nMax - 1 bytes plus terminating zero.
     * -1 on wrong parameters
     * -2 if formatting failed
     * 0 on an empty result
     * or n>0 on the number of bytes copied */
    public static int formatToBuffer(byte[] pNxt, int nOff, int nMax,
                                     byte[] fmt, int fmtOff, Vector args, int argc) {
        byte[] formatted = null;
        int ret;
        // pNxt must have room at nOff; nMax counts bytes from nOff, terminator included.
        if ((pNxt != null) && (fmt != null) && (nMax > 0)) {
            pNxt[nOff] = 0; // In case of an failed copy
            if ((formatted = format(fmt, fmtOff, args, argc)) == null) {
                // Writes a diagnostic to standard output before returning -2.
                System.out.println("Muell C2");
                return -2;
            }
            // Length runs up to the first zero, so a character argument of 0 ends the copied text
            // early.
            ret = stringLength(formatted, 0);
            if (ret <= 0) {
                return 0;
            }
            // With nMax 4 and an 8-byte result, 3 bytes are copied and the terminator lands at
            // nOff + 3.
            if (ret > nMax - 1) {
                ret = nMax - 1;
            }
            System.arraycopy(formatted, 0, pNxt, nOff, ret);
            pNxt[nOff + ret] = 0;
            return ret;
        }
        return -1;
    }
}
