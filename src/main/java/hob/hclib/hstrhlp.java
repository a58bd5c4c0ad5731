package hob.hclib;

public class hstrhlp {

	/* linear time */
	public static void reverseBytes(byte[] buffer, int offset, int length)
	{
		if (buffer == null || length <= 1) return;
		int start = offset;
		int end = offset + length - 1;
		// length > 1 makes n at least 1, as the do-while needs. With an odd length, e.g. 5, n = 2
		// and the middle byte stays.
		int n = length / 2;
		do {
			int t = buffer[start];
			buffer[start++] = buffer[end];
			buffer[end--] = (byte)t;
		} while (--n > 0);
	}
	
	public static byte toLowerAscii(byte ch)
	{
		// The mask keeps bytes above 0x7F out of the A..Z test, so only ASCII letters change.
		int b = ch & 0xff;
		if (b >= 'A' && b <= 'Z') b += 'a' - 'A';
		return (byte)b;
	}

	/* converts two hex ASCII chars into their byte value,
	 * -1 if one of them is not a hex digit */
	public static int HexAsciiCharsToBin(byte b1, byte b2)
	{
		int c1 = b1 & 0xff;
		int c2 = b2 & 0xff;
		if (hstring.isXDigit(c1) != 0 && hstring.isXDigit(c2) != 0)
		{
			c1 = hstring.toLowerByte(c1) - '0';
			if (c1 > 9) c1 -= ('a' - '0') - 10;
			c2 = hstring.toLowerByte(c2) - '0';
			if (c2 > 9) c2 -= ('a' - '0') - 10;
			return (c1 << 4) | c2;
		}
		return -1;
	}

	public static int boundedStrlen(byte[] buffer, int offset, int length)
	{
		int beginOffset = offset;
		int remain = length;
		if (buffer == null) return 0;
		while (remain > 0 && buffer[offset] != 0)
		{
			++offset;
			--remain;
		}
		return offset - beginOffset;
	}

	
	public static byte[] copyBoundedString(byte[] buffer, int offset, int length)
	{
		if (buffer == null) return null;
		int slen = boundedStrlen(buffer, offset, length);
		byte b[];
		if ((b = new byte[slen + 1]) == null) return null;
		// An empty input still yields one zero byte.
		b[0] = 0;
		if (slen != 0)
		{
			java.lang.System.arraycopy(buffer, offset, b, 0, slen);
			b[slen] = 0;
		}
		return b;
	}

	public static byte[] JStrdup(String s)
	{
		if (s == null) return null;
		return hstring.toByteArray(s);
	}

	public static int compareBytesIgnoreCase(byte[] str1, int startpos1, int len1,
			byte[] str2, int startpos2, int len2)
	{
		byte c = 0, d = 0;
		if (str1 == null || str2 == null)
		{
			if (str1 == null && str2 == null) return 0;
			if (str1 == null) return -1;
			return 1;
		}
		if (len1 <= 0 || len2 <= 0)
		{
			if (len1 <= 0 && len2 <= 0) return 0;
			if (len2 <= 0)
			{
				if (str1[startpos1] == 0) return 0; /* str1 ends at once, equal */
				return 1;
			}
			if (str2[startpos2] == 0) return 0; /* "" vs "\0" -> equal */
			return -1;
		}
		while (len1 > 0 && len2 > 0)
		{
			c = toLowerAscii(str1[startpos1++]);
			d = toLowerAscii(str2[startpos2++]);
			if (c != d || c == 0 || d == 0) break;
			--len1;
			--len2;
		}
		if (c == d)
		{
			if (c == 0 || (len1 == 0 && len2 == 0)) return 0;
			if (len1 > 0) return 1;
			return -1;
		}
		// The difference is decided unsigned, so bytes above 0x7F sort after ASCII.
		return (c & 0xff) < (d & 0xff) ? -1 : 1;
	}

	public static int compareBytesToString(byte[] str1, int startpos1, int len1,
			String str2, int ignoreCase)
	{
		byte c = 0, d = 0;
		int startpos2 = 0;
		if (str1 == null || str2 == null)
		{
			if (str1 == null && str2 == null) return 0;
			if (str1 == null) return -1;
			return 1;
		}
		int len2 = str2.length();
		if (len1 <= 0 || len2 <= 0)
		{
			if (len1 <= 0 && len2 <= 0) return 0;
			if (len2 <= 0)
			{
				if (str1[startpos1] == 0) return 0; /* str1 ends at once, equal */
				return 1;
			}
			return -1;
		}
		while (len1 > 0 && len2 > 0)
		{
			c = str1[startpos1++];
			// Only the low 8 bits of each char are compared.
			d = (byte)str2.charAt(startpos2++);
			if (ignoreCase != 0)
			{
				c = toLowerAscii(c);
				d = toLowerAscii(d);
			}
			// Unlike compareBytesIgnoreCase, a zero byte does not end the comparison.
			if (c != d) break;
			--len1;
			--len2;
		}
		if (c == d)
		{ /* both ended at the same length */
			if (len1 == 0 && len2 == 0) return 0;
			if (len1 == 0) return -1; /* end of str1 will be lesser than str2 */
			return 1; /* str1 is longer */
		}
		return (c & 0xff) < (d & 0xff) ? -1 : 1;
	}

	/**
	 * read a line from buffer. A zero byte or LF ends the line,
	 * a CR directly before the LF is not part of the line.
	 * @param consumed: receives the number of bytes used, including the LF
	 * @return -1 if buffer is null, 0 if empty line encountered, line size (numChars) otherwise
	 */
	public static int readLine(byte[] buffer, int offset, int length, int[] consumed)
	{
		byte ch = 0;
		int remain = length;
		int beginOffset = offset;
		int len = 0;
		if (consumed != null) consumed[0] = 0;
		// A null buffer with a non-positive length gives 0, not -1.
		if (buffer == null && length > 0) return -1; /* invalid input */
		if (length <= 0) return 0; /* no buffer, empty line */
		while (remain > 0)
		{
			ch = buffer[offset];
			// A zero byte is not consumed, so the next call stops at it again.
			if (ch == 0 || ch == '\n') break;
			++offset;
			--remain;
		}
		len = offset - beginOffset;
		int readSize = len;
		if (ch == '\n') ++readSize;
		// For example, "ab\r\n" returns 2 with consumed = 4. A CR without a following LF stays in
		// the line.
		if (len != 0 && ch == '\n' && buffer[offset-1] == '\r') --len;/* be tolerant to CRLF */
		if (consumed != null) consumed[0] = readSize;
		return len;
	}

	/**
	 * find the end of chars are skipped. Spaces and tabs are always skipped,
	 * a zero byte always stops.
	 * @param buffer, offset, length: points to buffer
	 * @param flags: 0x01 = CR/LF are skipped; 0x02 = equal sign (=) are skipped;
	 * 0x04 = skip_until_char is skipped too
	 * @return number of chars are skipped, 0 if buffer is null
	 */
	public static int skipBlankChars(byte[] buffer, int offset, int length,
			int flags, int skip_until_char)
	{
		byte ch;
		int beginOffset = offset;
		if (buffer == null || length <= 0) return 0; /* no skip */
		while (length > 0)
		{
			ch = buffer[offset];
			if (ch == 0) break;
			/* delimiter ? */
			if (ch != ' ' && ch != '\t'
				&& ((flags & 0x01) == 0 || (ch != '\r' && ch != '\n'))
				&& ((flags & 0x02) == 0 || ch != '=')
				&& ((flags & 0x04) == 0 || ch != (byte)skip_until_char))
			{
				break;
			}
			++offset;
			--length;
		}
		return offset - beginOffset;
	}

	public static int trailingWhitespaceLength(byte[] buffer, int offset, int length)
	{
		int pos = 0;
		int end;
		byte ch;
		if (buffer == null || length <= 0) return 0; /* ignore */
		pos = offset + length;
		end = pos;
		while (length > 0)
		{
			// This scans backwards from offset + length without stopping at zero bytes. A range
			// made only of blanks returns length.
			ch = buffer[--pos];
			if (ch != ' ' && ch != '\t')
			{
				++pos;
				break;
			}
			--length;
		}
		return end - pos;
	}

	/**
	 * A zero byte, space or tab always ends the token.
	 * @param flags: 0x01 = CR/LF end the token; 0x02 = equal sign (=) ends the token;
	 * 0x04 = skip_until_char ends the token
	 * @return length of token (until first delimiter char), 0 if buffer is null
	 */
	public static int lengthUntilDelimiter(byte[] buffer, int offset, int length,
			int flags, int skip_until_char)
	{
		byte ch;
		int remain;
		int beginOffset = offset;
		if (buffer == null || length <= 0) return 0; /* ignore */
		remain = length;
		while (remain > 0)
		{
			ch = buffer[offset];
			/* token delim ? */
			if (ch == 0 || ch == ' ' || ch == '\t'
				|| ((flags & 0x01) != 0 && (ch == '\r' || ch == '\n'))
				|| ((flags & 0x02) != 0 && ch == '=')
				|| ((flags & 0x04) != 0 && ch == (byte)skip_until_char))
			{
				break;
			}
			++offset;
			--remain;
		}
		return offset - beginOffset;
	}

	/**
	 * writes each byte as two uppercase hex chars, followed by a zero byte
	 * @return number of hex chars written, -1 if a buffer is null,
	 * -2 if the size is negative or the output is too small
	 */
	public static int BinToAsciizHexStr(byte[] binbuf, int binbuf_offset, int binbuf_size,
			byte[] asciibuf, int asciibuf_offset, int asciibuf_size)
	{
		int i, ch, beginOffset = asciibuf_offset;
		if (binbuf == null || asciibuf == null) return -1;
		// Two chars per byte plus the terminating zero, e.g. 3 bytes need 7.
		if (binbuf_size < 0 || asciibuf_size < 2*binbuf_size+1) return -2;
		for (i = 0; i < binbuf_size; ++i)
		{
			// The shift sign-extends the byte, so the mask is needed. 0xAB gives nibble 10, and
			// '0' + 10 is ':', which plus 7 is 'A'.
			ch = (binbuf[binbuf_offset] >> 4) & 0x0f;
			ch += '0'; if (ch > '9') ch += 0x07;
			asciibuf[asciibuf_offset++] = (byte)ch;
			ch = (binbuf[binbuf_offset]) & 0x0f;
			ch += '0'; if (ch > '9') ch += 0x07;
			asciibuf[asciibuf_offset++] = (byte)ch;
			++binbuf_offset;
		}
		asciibuf[asciibuf_offset] = 0;
		// The terminating zero is not counted, so this is always 2*binbuf_size.
		return asciibuf_offset - beginOffset;
	}

	/**
	 * inverse of BinToAsciizHexStr.
	 * Leading spaces and tabs are skipped, conversion stops at the first
	 * pair that is not hex or when bin_len bytes are written.
	 * consumed_len receives the number of input chars used.
	 * @return number of bytes are written into dest, -1 if a buffer is null
	 */
	public static int HexAsciizToBinStr(byte[] asciihex_buf, int asciihex_offset, int asciihex_size,
			byte[] bin_buf, int bin_offset, int bin_len, int[] consumed_len)
	{
		int ch;
		int binBeginOffset = bin_offset;
		int beginOffset = asciihex_offset;
		if (asciihex_buf == null || bin_buf == null) return -1;
		if (consumed_len != null) consumed_len[0] = 0;
		if (asciihex_size <= 0 || bin_len <= 0) return 0;
		int skipped = skipBlankChars(asciihex_buf, asciihex_offset, asciihex_size, 0x00, 0);
		asciihex_offset += skipped;
		asciihex_size -= skipped;
		// An odd trailing char is never consumed.
		while (asciihex_size >= 2 && bin_len > 0)
		{
			ch = HexAsciiCharsToBin(asciihex_buf[asciihex_offset], asciihex_buf[asciihex_offset+1]);
			if (ch < 0) break;
			bin_buf[bin_offset++] = (byte)ch;
			asciihex_offset += 2;
			asciihex_size -= 2;
			--bin_len;
		}
		// This counts skipped blanks plus two chars per converted byte.
		if (consumed_len != null) consumed_len[0] = asciihex_offset - beginOffset;
		return bin_offset - binBeginOffset;
	}

	public static int indexOfByte(byte[] buffer, int offset, int length, byte val)
	{
		int beginOffset = offset;
		if (buffer == null) return -1;
		while (length > 0)
		{
			byte ch = buffer[offset];
			// val is tested before the zero-byte stop, so searching for 0 finds the terminator.
			if (ch == val) return offset - beginOffset;
			if (ch == 0) return -1;
			++offset;
			--length;
		}
		return -1;
	}

	/**
	 * Gives index of val in buffer relative to offset, ignoring ASCII case.
	 * @return -1 if val is not found before a zero byte or the end, or index of first char found
	 */
	public static int indexOfByteIgnoreCase(byte[] buffer, int offset, int length, byte val)
	{
		int beginOffset = offset;
		byte ch = 0;
		if (buffer == null) return -1;
		val = toLowerAscii(val);
		while (length > 0)
		{
			ch = toLowerAscii(buffer[offset]);
			if (ch == val) return offset - beginOffset;
			if (ch == 0) return -1;
			++offset;
			--length;
		}
		return -1;
	}

	/**
	 * parse the next item of a comma-separated list.
	 * Leading blanks and empty items are skipped.
	 * @param item_pos: receives the start of the item relative to offset
	 * @param item_size: receives the size of the item without trailing blanks
	 * @return returns the length of processed char, -1 if a parameter is null
	 */
	public static int parseListItem(byte[] buffer, int offset, int length,
			int[] item_pos, int[] item_size)
	{
		int delimpos;
		int itemLen;
		int next;
		int beginOffset = offset;
		byte ch = 0;
		if (buffer == null || item_pos == null || item_size == null) return -1;
		item_pos[0] = item_size[0] = 0;
		if (length <= 0) return 0;
		while (true)
		{
			/* ignore the prefix WS */
			while (length > 0)
			{
				ch = buffer[offset];
				if (ch != '\t' && ch != ' ') break;
				++offset;
				--length;
			}
			// Blanks or commas alone up to the end leave item_size 0 but still report them as
			// consumed.
			if (length <= 0) return offset - beginOffset;
			if (ch != ',') break;
			/* zero length item, skip the separator */
			++offset;
			if (--length <= 0) return offset - beginOffset;
		}
		/* start of item */
		item_pos[0] = offset - beginOffset;
		int itemStart = offset;
		// A zero byte before any comma makes this -1, and the item then ends at that zero byte.
		delimpos = indexOfByte(buffer, offset, length, (byte)',');
		if (delimpos >= 0)
		{
			// The comma after the item counts as consumed.
			next = offset + delimpos + 1;
			itemLen = delimpos;
		}
		else
		{
			while (length > 0 && buffer[offset] != 0)
			{
				++offset;
				--length;
			}
			itemLen = offset - itemStart;
			next = offset;
		}
		// Also reached when a zero byte follows the skipped blanks. With nothing skipped the
		// return is 0, which callers use as end of list.
		if (itemLen <= 0) return next - beginOffset;
		/* ignore trailing WS */
		int end = itemStart + itemLen;
		while (itemLen > 0)
		{
			ch = buffer[end - 1];
			if (ch != '\t' && ch != ' ' && ch != ',') break;
			--end;
			--itemLen;
		}
		item_size[0] = end - itemStart;
		return next - beginOffset;
	}

	/**
	 * count the number of items in comma-separated list.
	 * Empty element is not counted (such as "a,,,b" will have 2 items).
	 * Trimming is in effect.
	 * @return negative value on error
	 */
	public static int countListItems(byte[] items, int offset, int len)
	{
		int item_count = 0;
		int[] item_pos = new int[1];
		int[] item_len = new int[1];
		int processed_part;
		if (items == null) return -1;
		while (true)
		{
			processed_part = parseListItem(items, offset, len, item_pos, item_len);
			if (processed_part < 0) return processed_part;
			// Without this check a 0 return would repeat the same position forever.
			if (processed_part == 0) break;
			if (item_len[0] > 0) ++item_count;
			offset += processed_part;
			len -= processed_part;
			if (len <= 0) break;
		}
		return item_count;
	}

	/**
	 * Looks for an item of item_list that equals an item of pattern_list;
	 * both lists are comma-separated.
	 * @param bIgnoreCase: 0 = case sensitive comparison, otherwise ASCII case is ignored
	 * @param match_pos: receives the position of the matching item relative to item_list_offset
	 * @param match_len: receives the length of the matching item
	 * @return 0 if found, 1 if NOT found, -1 otherwise
	 */
	public static int findListMatch(byte[] item_list, int item_list_offset, int item_list_len,
			byte[] pattern_list, int pattern_list_offset, int pattern_list_len,
			int bIgnoreCase, int[] match_pos, int[] match_len)
	{
		int beginOffset = item_list_offset;
		int patternBeginOffset = pattern_list_offset;
		int pattern_list_len0 = pattern_list_len;
		boolean bOkForList = false;
		int [] item_pos = new int[1];
		int [] item_len = new int[1];
		int processed_part = 0;
		if (item_list == null || pattern_list == null) return -1;
		while (item_list_len > 0 && pattern_list_len0 > 0)
		{
			item_list_offset += processed_part;
			item_list_len -= processed_part;
			if (item_list_len <= 0) break;
			processed_part = parseListItem(item_list, item_list_offset, item_list_len, item_pos, item_len);
			if (processed_part < 0) return -1;
			// The item position must be taken now, because parsing the pattern list reuses
			// item_pos.
			int item_offset = item_list_offset + item_pos[0];
			int item_sub_len = item_len[0];
			// An empty result means only blanks, commas or a zero byte remain, so nothing after
			// them is examined.
			if (item_sub_len <= 0) break;
			// The whole pattern list is scanned again for every item.
			pattern_list_offset = patternBeginOffset; pattern_list_len = pattern_list_len0;
			bOkForList = false;
			int pattern_processed_part = 0;
			while (true)
			{
				pattern_list_offset += pattern_processed_part;
				pattern_list_len -= pattern_processed_part;
				if (pattern_list_len <= 0) break;
				pattern_processed_part = parseListItem(pattern_list, pattern_list_offset, pattern_list_len, item_pos, item_len);
				if (pattern_processed_part < 0) return -1;
				int pattern_sub_len = item_len[0];
				if (pattern_sub_len <= 0) break;
				bOkForList = true;
				// Only patterns of equal length are compared.
				if (pattern_sub_len != item_sub_len) continue;
				/* attempt to match, zero is returned if it's matched */
				int cmp;
				if (bIgnoreCase == 0)
					cmp = hstring.compareBytes(item_list, item_offset, pattern_list, pattern_list_offset + item_pos[0], item_sub_len);
				else
					cmp = compareBytesIgnoreCase(item_list, item_offset, item_sub_len, pattern_list, pattern_list_offset + item_pos[0], item_sub_len);
				if (cmp == 0)
				{
					if (match_pos != null) match_pos[0] = item_offset - beginOffset;
					if (match_len != null) match_len[0] = item_sub_len;
					return 0;
				}
			}
			// An empty pattern list can never match, so the search stops.
			if (!bOkForList) break;
		}
		return 1;
	}

	/**
	 * look up an entry in the supplied list, starting at list_start_index,
	 * and return the index of the match.
	 * @return index of the match, -2 if no match found, -1 on invalid arguments
	 */
	public static int findStringIndex(byte[] item, int item_offset, int item_len,
			String[] list, int list_start_index, int list_len,
			int icase_compare)
	{
		if (item == null || list == null) return -1;
		if (item_len <= 0 || list_len <= 0 || list_len <= list_start_index
			|| list_start_index < 0) return -1;
		while (list_start_index < list_len)
		{
			String str = list[list_start_index];
			// Null entries are skipped, and the index returned counts from the start of list.
			if (str != null && compareBytesToString(item, item_offset, item_len, str, icase_compare) == 0) return list_start_index;
			++list_start_index;
		}
		return -2; /* not found */
	}

	/**
	 * Maps every item of a comma-separated list to values[k], where k is
	 * the index of the item in list.
	 * With a single item the mapped value is returned as it is; with more
	 * items every value is kept once, in the order of its first appearance,
	 * and the value of the first item is left out.
	 * If output_value is null, only the number of mapped items is stored
	 * into output_value_len.
	 * @return 0 if OK, the item count if it is not positive, -1 on null input,
	 * -2 on an invalid list range, -4 if an item is not in list
	 */
	public static int mapListItems(byte[] item_list, int item_offset, int item_list_len,
			String[] list, int[] values, int list_start_index, int list_len,
			int icase_compare, byte[][] output_value, int[] output_value_len)
	{
		int result;
		byte[] out;
		int processed_part = 0;
		int n;
		int[] item_pos = new int[1];
		int[] item_len = new int[1];
		if (item_list == null || list == null || values == null) return -1;
		if (output_value != null) output_value[0] = null;
		if (output_value_len != null) output_value_len[0] = 0;
		if (list_len <= 0 || list_start_index >= list_len || list_start_index < 0) return -2;
		n = countListItems(item_list, item_offset, item_list_len);
		if (n <= 0) return n;
		out = new byte[n];
		if (out == null) return -3;
		n = 0;
		while (true)
		{
			processed_part = parseListItem(item_list, item_offset, item_list_len, item_pos, item_len);
			if (processed_part < 0) return processed_part;
			if (processed_part == 0) break;
			if (item_len[0] > 0)
			{
				result = findStringIndex(item_list, item_offset + item_pos[0], item_len[0], list, list_start_index, list_len, icase_compare);
				if (result < 0) return -4;
				// countListItems parses the list exactly as this loop does, so n never exceeds
				// out.length. Only the low 8 bits of each value are stored.
				out[n++] = (byte)values[result];
			}
			item_offset += processed_part;
			item_list_len -= processed_part;
			if (item_list_len <= 0) break;
		}
		if (output_value == null)
		{ /* counting the max length only */
			// Here n counts every mapped item, duplicates included, so it is an upper bound for
			// the filtered length.
			if (output_value_len != null) output_value_len[0] = n;
			return 0;
		}
		if (n <= 1)
		{ /* result is the same as direct mapping, no sort/filtering is required */
			output_value[0] = out;
			if (output_value_len != null) output_value_len[0] = n;
			return 0;
		}
		// Keeps each value only where it first appears, and never out[0]. For example, out =
		// {5,3,5,7} is scanned from the end: 7 is kept, the second 5 is dropped because 5 occurs
		// at index 0, and 3 is kept. That gives out2 = {7,3}.
		byte[] out2 = new byte[n];
		if (out2 == null) return -3;
		int l;
		int j;
		byte c;
		int m = 0;
		/* keep a value only if it does not occur earlier in the list */
		for (j = n - 1; j > 0; --j)
		{
			l = j - 1;
			c = out[j];
			while (l >= 0 && out[l] != c) --l;
			if (l < 0) out2[m++] = c;
		}
		// The scan collected values from last to first, so reversing restores the order of first
		// appearance, e.g. {7,3} becomes {3,7}.
		reverseBytes(out2, 0, m);
		output_value[0] = out2;
		if (output_value_len != null) output_value_len[0] = m;
		return 0;
	}

	
	/** multiplies input by base, adds digit and stores the masked result into output[0] */
	private static void mulAddDigit(int input, int base, int digit, int mask, int[] output)
	{
		int n = 0;
		byte[] bigint = new byte[4];
		bigint[0] = (byte)input;
		bigint[1] = (byte)(input >> 8);
		bigint[2] = (byte)(input >> 16);
		bigint[3] = (byte)(input >> 24);
		do
		{
			// Little-endian multiply-add with the carry kept in the low 8 bits of m >> 8. For
			// example, 0x12 * 10 + 3 gives 183 (0xB7) in byte 0 and a carry of 0.
			int m = (bigint[n] & 0xff) * base + digit;
			bigint[n++] = (byte)m;
			digit = (m >> 8) & 0xff;
		} while (n < bigint.length);
		output[0] = (((bigint[0] & 0xff) |
				((bigint[1] & 0xff) << 8) |
				((bigint[2] & 0xff) << 16) |
				((bigint[3] & 0xff) << 24)) & mask);
	}

	/**
	 * Convert a string buffer into a 32 bit integer.
	 * Parsing of string_buffer is stopped at the end of string_buffer length,
	 * a zero byte or at the first invalid char, whichever comes first.
	 * Leading blanks and a sign are accepted.
	 * @param string_max_len: size of input buffer
	 * @param number_base: 1 = octal, 2 = hex, 3 = octal with leading 0,
	 * hex with leading 0x, decimal otherwise; any other value = decimal
	 * @param result: the result itself
	 * @return number of chars parsed, 0 if no number found, -1 on invalid arguments
	 */
	public static int parseIntegerPrefix(byte[] string_buffer, int offset, int string_max_len, int number_base, int[] result)
	{
		int c, digit, is_negative;
		int beginOffset = offset;
		int digitTaken = 0;
		int string_size = string_max_len;
		if (string_buffer == null || result == null || string_size <= 0) return -1;
		result[0] = 0;
		// A zero byte inside the range ends the input here, so the later loops never see it.
		string_size = boundedStrlen(string_buffer, offset, string_size);

		/* skip leading wss (aka white spaces) */
		int skipped = skipBlankChars(string_buffer, offset, string_size, 0x00, 0);
		offset += skipped;
		string_size -= skipped;
		if (string_size <= 0) return 0;

		is_negative = 0;
		c = string_buffer[offset];
		if (c == '-' || c == '+')
		{
			if (c == '-')
			{
				++is_negative;
			}
			++offset;
			if (--string_size <= 0)
			{
				return 0;
			}
			c = string_buffer[offset];
		}

		switch (number_base)
		{
			case 1:
				number_base = 8;
				break;
			case 2:
				number_base = 16;
				break;
			case 3:
				number_base = 10;
				// A lone "0" ending the input is reported as parsed. "0x" with nothing after it
				// yields 0.
				if (c == '0')
				{
					++offset;
					--string_size;
					number_base = 8;
					if (string_size <= 0)
					{
						return offset - beginOffset;
					}
					c = string_buffer[offset];
					if (c == 'x' || c == 'X')
					{
						++offset;
						--string_size;
						number_base = 16;
						if (string_size <= 0)
						{
							return 0;
						}
						c = string_buffer[offset];
					}
				}
				break;
			default:
				number_base = 10;
		}
		digitTaken = 0;
		while (string_size > 0)
		{
			c = string_buffer[offset];
			// Letters pass only in base 16. Bytes above 0x7F are negative and fail the c < '0'
			// test.
			if (c < '0' || c > 'f'
				|| (number_base == 8 && c > '7')
				|| (number_base == 10 && c > '9')
				|| (c > '9' && c < 'A') || (c > 'F' && c < 'a'))
			{
				break;
			}
			++offset;
			--string_size;
			++digitTaken;
			// ORing in 0x20 folds 'A'..'F' onto 'a'..'f' and leaves '0'..'9' as they are. 'b' then
			// gives 98 - 48 - 39 = 11.
			digit = c | ' ';
			digit -= '0';
			if (digit > 0x9)
			{
				/* hex letter */
				digit -= ('a' - '0') - 10;
			}
			// Overflow past 32 bits wraps silently; no error is reported.
			mulAddDigit(result[0], number_base, digit, 0xffffffff, result);
		}

		if (digitTaken == 0)
		{
			return 0;
		}
		// The negation wraps as well, so the result stays within 32-bit two's complement.
		if (is_negative != 0) result[0] = -result[0];
		// The count includes any skipped blanks and the sign.
		return offset - beginOffset;
	}

	/**
	 * Convert integer into zero-terminated decimal string.
	 * @param flags: 0x01 = signed value, then 0x02 puts '+' and 0x04 puts ' '
	 * before non-negative values; without 0x01 the value is taken as unsigned
	 * @return with a null output_buffer the required size including the zero byte,
	 * else the size of string without the zero byte, or -1 if the buffer is too small
	 */
	public static int formatInt(int value, int flags, byte[] output_buffer, int output_offset, int maxBufSize)
	{
		int sign = 0;
		int digit = 0;
		int remainder = 0;
		int overflow = 0;
		int v = value;
		// An unsigned 32-bit value has at most 10 decimal digits, so 11 bytes hold every digit
		// string built below.
		byte[] strbuf = new byte[11];
		if ((flags & 0x01) != 0)
		{
			if ((v & 0x80000000) != 0)
			{
				sign = '-';
				v = -v;
			}
			else if ((flags & 0x02) != 0)
			{ /* plus sign is added */
				sign = '+';
			}
			else if ((flags & 0x04) != 0)
			{
				sign = ' ';
			}
		}
		/* unsigned, or the minimum value that negation leaves negative: halve now, double the digits later */
		// For example, 0xFFFFFFFF becomes v = 2147483647 with remainder 1. Doubling its digits
		// least significant first, with that 1 as the initial carry, gives 4294967295.
		if ((v & 0x80000000) != 0)
		{
			overflow = 1;
			v = (v >> 1) & 0x7FFFFFFF;
			remainder = value & 1;
		}

		int str_len = 0;
		while (v != 0)
		{
			digit = v % 10;
			strbuf[str_len] = (byte)(digit + '0');
			++str_len;
			v /= 10;
		}

		if (overflow != 0)
		{
			// remainder starts as the dropped low bit and then carries between digits.
			for (int i = 0; i < str_len; ++i)
			{
				digit = ((strbuf[i] & 0x0F) * 2) + remainder;
				strbuf[i] = (byte)('0' + digit % 10);
				remainder = digit / 10;
			}
			if (remainder != 0)
			{
				strbuf[str_len++] = (byte)'1';
			}
		}

		if (str_len == 0)
		{ /* value = 0 */
			strbuf[str_len] = (byte)'0';
			++str_len;
		}

		// The sign and the zero byte both count here, but the return value below excludes the zero
		// byte. For example, -42 needs 4 bytes and returns 3.
		int reqSize = str_len;
		if (sign != 0) ++reqSize;
		++reqSize;
		if (output_buffer == null)
		{
			return reqSize;
		}

		// Only maxBufSize is checked, not output_buffer.length.
		if (maxBufSize < reqSize)
		{
			return -1;
		}

		int p = output_offset;
		if (sign != 0)
		{
			output_buffer[p++] = (byte)sign;
		}
		// strbuf holds the least significant digit first, so it is copied backwards.
		while (str_len != 0)
		{
			--str_len;
			output_buffer[p++] = strbuf[str_len];
		}

		output_buffer[p] = 0;
		return p - output_offset;
	}


	/**
	 * wildcard expression matching with "?" and "*";
	 * string_buffer1 holds the pattern for string_buffer0
	 * @param bIgnoreCase: nonzero = ASCII case is ignored, 0 = case sensitive
	 * @return 0 = not match, 1 = match
	 */
	public static int wildcardMatch(byte[] string_buffer0, int str_offset0, int str_len0,
									byte[] string_buffer1, int str_offset1, int str_len1, int bIgnoreCase)
	{
		byte s0 = 0, s1 = 0;
		int p1 = 0;
		if (string_buffer0 == null || string_buffer1 == null) return 0;		/* not matched */
		str_len0 = boundedStrlen(string_buffer0, str_offset0, str_len0);
		str_len1 = boundedStrlen(string_buffer1, str_offset1, str_len1);
		// Even "*" does not match an empty string.
		if (str_len0 <= 0 || str_len1 <= 0) return 0;		/* not matched */
		while (str_len1 > 0)
		{
			s1= string_buffer1[str_offset1++];
			--str_len1;
			if (s1 != '*')
			{
				if (str_len0 <= 0) return 0;		/* not matched */
				if (s1 == '?')
				{
					++str_offset0;
					--str_len0;
				}
				else
				{
					s0 = string_buffer0[str_offset0++];
					--str_len0;
					if (bIgnoreCase != 0)
					{
						s1 = hstrhlp.toLowerAscii(s1);
						s0 = hstrhlp.toLowerAscii(s0);
					}
					if (s1 != s0) return 0;	/* not matched */
				}
			}
			else
			{
				if (str_len1 <= 0) return 1;	/* trailing * matches the rest */
				/* skip consecutive * and ? characters */
				while (str_len1 != 0)
				{
					s1 = string_buffer1[str_offset1++];
					--str_len1;
					if (s1 != '*' && s1 != '?') break;
				}
				// A '?' directly after '*' is absorbed and consumes no character.
				if (str_len1 <= 0 && (s1 == '*' || s1 == '?')) return 1;	// pattern ends with wildcards, matched
				if (str_len0 <= 0) return 0;		/* not matched */
				/* continue after the first occurrence of the next literal char */
				if (bIgnoreCase != 0) p1 = indexOfByteIgnoreCase(string_buffer0, str_offset0, str_len0, s1);
				else p1 = indexOfByte(string_buffer0, str_offset0, str_len0, s1);
				// Only the first occurrence of the literal is tried; there is no backtracking to
				// later ones.
				if (p1 < 0) return 0;
				str_offset0 += p1 + 1;
				str_len0 -= p1 + 1;
			}
		}
		/* do not match on partial match */
		return (str_len0 == 0) ? 1 : 0;
	}


	/**
	 * wildcardMatch for a comma-separated pattern list; an item starting
	 * with '!' excludes the strings it matches.
	 * @param bIgnoreCase: nonzero = ASCII case is ignored, 0 = case sensitive
	 * @return 1 = matches, 0 = not matches, -1 = matched by a '!' item
	 */
	public static int listWildcardMatch(byte[] string_buffer0, int str_offset0, int str_len0,
			byte[] string_buffer1_list, int str_offset1, int str_list_len1, int bIgnoreCase)
	{
		int result = 0;
		int[] item_pos = new int[1];
		int[] item_len = new int[1];
		int processed_part = 0;
		if (string_buffer0 == null || string_buffer1_list == null) return 0;
		str_len0 = boundedStrlen(string_buffer0, str_offset0, str_len0);
		// The bound keeps zero bytes out of the list range, so parseListItem never returns 0
		// below. A 0 return would repeat forever, since it is not checked.
		str_list_len1 = boundedStrlen(string_buffer1_list, str_offset1, str_list_len1);
		if (str_len0 <= 0 || str_list_len1 <= 0) return 0;	/* not matched */
		while (true)
		{
			str_offset1 += processed_part;
			str_list_len1 -= processed_part;
			if (str_list_len1 <= 0) break;
			processed_part = parseListItem(string_buffer1_list, str_offset1, str_list_len1, item_pos, item_len);
			if (processed_part < 0) return result;
			int sub_len1 = item_len[0];
			// A bare '!' leaves an empty pattern, and wildcardMatch never matches an empty
			// pattern.
			if (sub_len1 <= 0) continue;
			int p1 = str_offset1 + item_pos[0];
			int bListException = 0;
			if (string_buffer1_list[p1] == '!')
			{
				++bListException;
				++p1;
				--sub_len1;
			}
			if (wildcardMatch(string_buffer0, str_offset0, str_len0, string_buffer1_list, p1, sub_len1, bIgnoreCase) != 0)
			{
				// A '!' item rejects at once, whether or not an earlier item matched.
				if (bListException != 0) return -1;	/* matched with a !-mark preceded list item */
				// Scanning continues so that a later '!' item can still reject.
				result = 1;	/* found a non-! match, but end-of-list should be checked, too */
			}
		}
		return result;
	}



	/** Makes a canonical copy of a comma-separated list: every item is
	 * trimmed of spaces and tabs, empty items are dropped and the rest is
	 * joined with single commas and terminated by a zero byte.
	 * @return 0 if OK, -1 on null arguments, -2 if the input is empty
	 */
	public static int GenCanonicList(byte[] string_buffer0, int str_offset0, int str_len0,
			byte[][] pp_output_buf, int[] output_len)
	{
		int i, j, l, k;
		if (string_buffer0 == null || pp_output_buf == null) return -1;
		pp_output_buf[0] = null;
		if (output_len != null) output_len[0] = 0;
		int slen = boundedStrlen(string_buffer0, str_offset0, str_len0);
		// Input made only of blanks and commas still succeeds, with an empty string.
		if (slen <= 0) return -2;	/* nothing to copy */
		// The output is never longer than the input, because each comma written has its own comma
		// in the input. For example, " a , ,b " becomes "a,b".
		byte[] out = new byte[slen + 1];
		if (out == null) return -3;	/* insufficient memory */
		str_len0 = slen;
		k = i = 0;
		while (true)
		{
			str_offset0 += i;
			str_len0 -= i;
			if (str_len0 <= 0) break;
			j = skipBlankChars(string_buffer0, str_offset0, str_len0, 0, 0);
			str_offset0 += j;
			str_len0 -= j;
			if (str_len0 <= 0) break;
			if (string_buffer0[str_offset0] == ',')
			{
				i = 1;
			}
			else
			{
				/* find the next comma */
				i = indexOfByte(string_buffer0, str_offset0, str_len0, (byte)',' /*default delim*/);
				// i is the advance for the next pass: the rest of the input, or the item plus its
				// comma.
				if (i < 0) i = l = str_len0;
				else l = i++;
				if (l <= 0) continue;
				l -= trailingWhitespaceLength(string_buffer0, str_offset0, l);
				if (l <= 0) continue;
				if (k != 0) {out[k] = (byte)','; ++k;}	/* delimiter appended (preceeding previous subexpr. */
				System.arraycopy(string_buffer0, str_offset0, out, k, l);
				k += l;
			}
		}
		out[k] = 0;
		pp_output_buf[0] = out;
		if (output_len != null) output_len[0] = k;
		return 0;
	}

}
