package hob.hclib;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Static helpers giving a C-style socket interface over java.net. Address family 2 is IPv4 and 26
 * is IPv6. Strings are byte arrays with a start index, zero-terminated where written. HSOC.F bits:
 * 1 no read timeout, 2 read-ahead byte in L, 4 Socket owned by the caller.
 */
public class hcsock
{
/**
 * Reads decimal digits at p. Returns their count, 0 if there are none, or -2 once the value passes
 * 255. Leading zeros are accepted, so "007" gives 7 in 3 bytes.
 */
private static int parseDecimalOctet(byte[] text, int p, int remaining, byte[] outValue)
	{
	int start = p;
	int value = 0;
	outValue[0] = 0;

	if (text == null || remaining <= 0)
		return 0;

	while (remaining != 0)
		{
		int c = text[p] & 0xff;
		if (c < '0' || c > '9')
			break;
		value = value * 10 + (c - '0');
		if (value > 255)
			return -2; // too big

		p++;
		remaining--;
		}

	outValue[0] = (byte)value;
	return p - start;
	}

/**
 * Reads up to the first byte that is not hex. Returns the digit count, 0 if there are none, or -1
 * once the value needs more than 16 bits, as with "12345".
 */
private static int parseHexGroup(byte[] text, int p, int remaining, int[] outValue)
	{
	int start = p;
	int value = 0;
	outValue[0] = 0;

	if (text == null || remaining <= 0)
		return 0;

	while (remaining > 0)
		{
		int c = text[p];
		if (c >= '0' && c <= '9')
			c -= '0';
		else if (c >= 'A' && c <= 'F')
			c -= ('A' - 10);
		else if (c >= 'a' && c <= 'f')
			c -= ('a' - 10);
		else
			break;

		value = (value << 4) | c;
		if ((value & ~0xffff) != 0) // bigger than 16bits?
			return -1;

		p++;
		remaining--;
		}

	outValue[0] = value;
	return p - start;
	}

/**
 * Writes 1 to 3 digits without leading zeros and returns their count.
 */
private static int writeDecimalByte(byte octet, byte[] dest, int p)
	{
	int v = octet & 0xff;

	if (v < 10)
		{
		dest[p] = (byte)('0' + v);
		return 1;
		}
	if (v < 100)
		{
		dest[p + 1] = (byte)('0' + (v % 10)); v /= 10;
		dest[p] = (byte)('0' + v);
		return 2;
		}

	dest[p + 2] = (byte)('0' + (v % 10)); v /= 10;
	dest[p + 1] = (byte)('0' + (v % 10)); v /= 10;
	dest[p] = (byte)('0' + v);
	return 3;
	}

private static int writeHexGroup(byte[] addr, int p, byte[] dest, int q, int upperCase)
	{
	int start = q;
	// Each pass reads only bits 12 to 15 and then moves value up 4 bits, so sign extension of the
	// high byte never reaches the output. Leading zero nibbles are dropped and an all-zero group
	// gives "0". Example: bytes 00 a0 give "a0".
	int value = ((addr[p] << 8) | (addr[p + 1] & 0xff));
	int remaining = 4;

	while (remaining != 0)
		{
		byte nib = (byte)((value >> 12) & 0x0f);
		value <<= 4;

		if (nib != 0 || q != start) // skip leading zeros
			{
			byte c;
			if ((c = (byte)(nib + '0')) > '9')
				{
				if (upperCase == 0)
					c += 'a' - '0' - 10;
				else
					c += 'A' - '0' - 10;
				}

			dest[q++] = c;
			}

		remaining--;
		}

	if (q == start)
		dest[q++] = '0';

	return q - start;
	}

/**
 * Writes 4 bytes as dotted decimal, at most 15 bytes, with no terminator.
 */
private static int writeIpv4Dotted(byte[] addr, int p, byte[] dest, int q)
	{
	int start = q;
	int remaining = 4;

	while (remaining != 0)
		{
		q += writeDecimalByte(addr[p++], dest, q);
		remaining--;

		if (remaining != 0) // put separator
			dest[q++] = '.';
		}

	return q - start;
	}

/**
 * Finds the longest run of all-zero groups among the 8 groups at p. The result packs the run's
 * byte offset from p above bit 8 and its length in groups in the low byte. It is 0 when no run of
 * at least 2 groups exists. A tie keeps the earlier run, because only a strictly longer run
 * replaces the best. Example: groups 1:0:0:0:5:0:0:6 give offset 2 and length 3, so 0x0203.
 */
private static int findLongestZeroRun(byte[] addr, int p)
	{
	int start = p;
	int bestStart = -1;
	int bestLen = 0;
	int curStart = -1;
	int curLen = 0;
	int remaining = 8;

	do
		{
		if (addr[p] == 0 && addr[p + 1] == 0) // it is a zero, so continue run
			{
			if (curLen == 0)
				curStart = p;
			curLen++;
			}
		else
			{
			 // end of zero run. remember it if better than best
			if (curLen != 0 && curLen > bestLen)
				{
				bestLen = curLen;
				bestStart = curStart;
				}

			// start new run
			curLen = 0;
			}

		p += 2;
		remaining--;
		} while (remaining > 0);

	// A run that reaches the last group never meets a nonzero group, so it is judged here after
	// the loop.
	if (curLen != 0 && curLen > bestLen)
		{
		bestLen = curLen;
		bestStart = curStart;
		}

	if (bestLen < 2)
		return 0;
	else
		return (((bestStart - start) << 8) | bestLen);
	}

/**
 * Flags: 1 prints the last 4 bytes as dotted IPv4, 2 compacts the longest zero run, 4 uses upper
 * case hex. Returns the length and writes no terminator.
 */
private static int writeIpv6Text(byte[] addr, int p, byte[] dest, int q, int flags)
	{
	int start = q;
	int remaining = 0;
	int upperCase = flags & 4; // upper case hex digits
	int zeroRun;

	if ((flags & 2) != 0 && (zeroRun = findLongestZeroRun(addr, p)) != 0) // compaction wanted
		{
		int zeroRunStart = (zeroRun >> 8) & 0xff; // zero run start, in bytes
		int zeroRunLen = (zeroRun ) & 0xff; // zero run length, in groups
		int tailPos;
		int pend = p + 16;

		// with an IPv4 suffix only a run starting before it is compacted
		if ((flags & 1) == 0 || zeroRunStart < 12)
			{
			// Each of the i groups before the run is followed by ':', so the ':' the tail writes
			// first completes "::". Example: 1:0:0:0:5:0:0:6 gives "1:" and then ":5:0:0:6", which
			// is "1::5:0:0:6".
			int i = zeroRunStart / 2;

			if (i == 0) // ::aaaa:bbbb:cccc:dddd...
				dest[q++] = ':';
			else
				while (true) // for example: aaaa:bbbb:cccc:dddd...
					{
					q += writeHexGroup(addr, p, dest, q, upperCase); dest[q++] = ':';
					p += 2;

					if (--i == 0)
						break;
					}

			tailPos = p + zeroRunLen * 2; // point to end of zero-run
			if ((flags & 1) == 0)
				{
				int total = (pend - tailPos) / 2;

				// When the run ends at the last group, this ':' closes "::". For the all-zero
				// address both single ':' writes together give "::".
				if (total == 0) // ...aaaa::
					dest[q++] = ':';
				else
					while (true)
						{
						dest[q++] = ':';
						q += writeHexGroup(addr, tailPos, dest, q, upperCase);
						tailPos += 2;

						if (--total == 0)
							break;
						}
				}
			else
				{
				int total = (pend - tailPos) / 2;

				// the last two groups are written as IPv4
				total -= 2;
				if (total <= 0)
					tailPos = pend - 4;
				else
					while (true)
						{
						dest[q++] = ':';
						q += writeHexGroup(addr, tailPos, dest, q, upperCase);
						tailPos += 2;

						if (--total == 0)
							break;
						}

				dest[q++] = ':'; q += writeIpv4Dotted(addr, tailPos, dest, q);
				}

			return q - start;
			}
		}

	// normal style
	remaining = 8;
	// Reached when there is no run of 2 or more groups, or the only run starts in the IPv4 part.
	// With flag 1 the last 4 bytes become dotted text after 6 hex groups.
	if ((flags & 1) != 0) // IPv4 suffix
		remaining = 6;

	while (remaining != 0)
		{
		q += writeHexGroup(addr, p, dest, q, upperCase); remaining--;
		p += 2;

		if (remaining != 0) // put separator
			dest[q++] = ':';
		}

	if ((flags & 1) != 0)
		{
		dest[q++] = ':';
		q += writeIpv4Dotted(addr, p, dest, q);
		}

	return q - start;
	}

/**
 * Returns the text length without the terminator, -1 for null arrays, -2 for an unknown family, -3
 * when hSize is too small.
 */
public static int getNameInfoAddress(int af, // 2 = IPv4, 26 = IPv6
	byte[] sa, // hsock address
	int sap, // index of binary address in sa
	byte[] host, // output
	int hostIndex, // start of host
	int hSize, // available size
	int flags // IPv6 only: 1 = IPv4 suffix, 2 = compact zero run, 4 = upper case
	)
	{
	// 46 bytes hold the longest text form plus a terminator. 6 groups of 4 hex digits, 6 colons
	// and 15 bytes of dotted IPv4 make 45.
	byte[] tmp = new byte[46];
	int textLen; // length of address

	if (sa == null || host == null)
		return -1;

	switch (af)
		{
	case 2: case 26:
		if (af == 2)
			textLen = writeIpv4Dotted(sa, sap, tmp, 0);
		else
			textLen = writeIpv6Text(sa, sap, tmp, 0, flags);

		if (hSize < textLen)
			return -3; // host buffer not big enough

		System.arraycopy(tmp, 0, host, hostIndex, textLen);
		// An exact fit is accepted, and then no terminator is written.
		if (hSize > textLen) // some room for null terminator, add it
			host[hostIndex + textLen] = '\0';
		break;
	default:
		return -2; // unsupported address family
		}

	return textLen; // return length without null terminator
	}

// returns 0 for IPv4, 1 for IPv6, 2 for IPv6 with IPv4 part, -1 otherwise
public static int classifyAddressText(byte[] text, int p, int remaining)
	{
	int sawIpv4 = 0;
	int sawIpv6 = 0;
	int ipv4Octets = 0;
	int runStart = p;
	int octetMinLen = remaining; // actual minimum
	int octetMaxLen = 0; // actual maximum

	if (text == null || remaining <= 0)
		return -1;

	while (remaining != 0)
		{
		byte c = text[p++];
		remaining--;

		if (c == '.' || c == ':')
			{
			int runLen = p - runStart - 1; // bytes seen since last '.' or ':'

			if (runLen < octetMinLen)
				octetMinLen = runLen;
			if (runLen > octetMaxLen)
				octetMaxLen = runLen;

			runStart = p;
			if (c == '.')
				{
				sawIpv4 |= 1;
				ipv4Octets++;
				}
			else
				sawIpv6 |= 1;
			}
		}

	if (sawIpv4 == 0 && sawIpv6 == 0) // no dots or colons
		return -1;

	if (sawIpv4 != 0 && sawIpv6 != 0) // both, IPv6 with IPv4 part
		return 2;

	if (sawIpv6 == 0)
		{
		if (ipv4Octets != 3)
			return -1;

		if (octetMinLen >= 1 && octetMaxLen <= 3) // if each octet is 1-3 bytes long
			return 0;
		return -1;
		}

	return 1;
	}

/**
 * Returns the bytes before the next ':' or '.'. sep[0] gets that byte, or 0 when the text ends
 * first.
 */
private static int nextAddressSeparator(byte[] text, int p, int remaining, byte[] sep)
	{
	int start = p;
	sep[0] = 0; // none

	while (remaining > 0)
		{
		if (text[p] == ':' || text[p] == '.')
			{
			sep[0] = text[p];
			break;
			}

		p++;
		remaining--;
		}

	return p - start;
	}

private static int parseAddressHead(byte[] text, int p, int remaining, byte[] usedStyle)
	{
	int compactAt = -1; // groups before "::", -1 if there is none
	int totalGroups = 0; // groups counted so far
	int ipv4Suffix = 0; // number of dots seen
	byte[] sep = new byte[1];

	usedStyle[0] = 0;
	if (remaining < 2)
		return -2;

	if (text[p] == ':' && text[p + 1] == ':' && remaining == 2) // all zero, ::
		return (0 << 8) | 8; // 8 groups all zeroes and no rest

	while (remaining > 0)
		{
		int l = nextAddressSeparator(text, p, remaining, sep); // where is the ':' or '.'
		if (l == 0) // separator right here: start of "::"
			{
			if (sep[0] != ':' || ipv4Suffix != 0) // it should be colon
				return -2;

			compactAt = totalGroups;
			p++; remaining--; // go ahead of colon
			// When "::" opens the text, both colons are skipped here. Otherwise the first colon
			// was already consumed as the separator after the previous group.
			if (totalGroups == 0 && remaining > 0) // address starts with "::"
				{
				p++; remaining--;
				}

			break;
			}

		p += l; remaining -= l;
		if (sep[0] != 0) // separator found
			{ p++; remaining--; } // go ahead of separator

		if (sep[0] == ':') // next is colon?
			{
			if (ipv4Suffix != 0)
				return -2;
			else if (totalGroups++ > 8)
				return -2;
			continue;
			}
		else if (sep[0] == '.') // next is dot?
			{
			if (ipv4Suffix++ > 3)
				return -2;

			if ((ipv4Suffix & 1) == 0 && totalGroups++ > 8) // on every second octet increment total
				return -2;
			continue;
			}

		// end of text: last group
		if (ipv4Suffix != 0 && ipv4Suffix != 3)
			return -2;
		if (totalGroups++ > 8) // total has maximum of 8 groups
			return -2;
		break;
		}

	if (compactAt == -1) // no compaction
		{
		usedStyle[0] = (byte)ipv4Suffix;
		return (totalGroups != 8) ? -2 : 0;
		}

	// The "::" itself occupies at least one group in the count.
	if (totalGroups++ > 8) // count the compacted group
		return -2;

	int leadGroups = compactAt;
	int tailGroups = 0;
	// go with counting tail

	while (remaining > 0)
		{
		int l = nextAddressSeparator(text, p, remaining, sep);
		if (l == 0) // no group before separator?
			return -2;

		p += l; remaining -= l;
		if (sep[0] != 0)
			{ p++; remaining--; }

		if (sep[0] == ':') // colon?
			{
			if (ipv4Suffix != 0)
				return -2;
			else if (totalGroups++ > 8)
				return -2;
			tailGroups++;
			continue;
			}
		else if (sep[0] == '.') // dot?
			{
			if (ipv4Suffix++ > 3)
				return -2;

			if ((ipv4Suffix & 1) == 0)
				{
				if (totalGroups++ > 8)
					return -2;
				tailGroups++;
				}
			continue;
			}

		if (ipv4Suffix != 0 && ipv4Suffix != 3)
			return -2;
		if (totalGroups++ > 8)
			return -2;
		tailGroups++;
		break;
		}

	usedStyle[0] = (byte)ipv4Suffix;
	return (compactAt << 8) | (8 - leadGroups - tailGroups);
	}

/**
 * Requires exactly 4 octets joined by '.'. Bytes after the fourth octet are not examined; the
 * count consumed is returned.
 */
private static int parseIpv4Address(byte[] text, int p, int remaining, byte[] dest, int q)
	{
	int start = p;
	int n = 4;
	byte[] octet = new byte[1];

	while (n != 0)
		{
		int l = parseDecimalOctet(text, p, remaining, octet);
		if (l <= 0)
			return -2; // bad octet

		dest[q++] = octet[0];
		n--;
		p += l; remaining -= l;

		if (n != 0)
			{
			if (remaining > 0 && text[p] == '.')
				{ p++; remaining--; }
			else
				return -2;
			}
		}

	return p - start;
	}

/**
 * Writes 16 bytes in network order, after parseAddressHead has fixed where the zero run goes.
 * Returns the number of text bytes consumed, or a negative code. With an IPv4 tail, the last hex
 * group before it must be followed by ':'.
 */
private static int parseIpv6Address(byte[] text, int p, int remaining, byte[] dest, int q)
	{
	int start = p;
	int parsed; // result of head parsing
	int dotStyle = 0;
	byte[] usedStyle = new byte[1];
	int[] groupValue = new int[1];

	if ((parsed = parseAddressHead(text, p, remaining, usedStyle)) < 0)
		return parsed;

	if (usedStyle[0] != 0)
		dotStyle = 1;

	if (parsed == 0) // no compaction
		{
		int n = 8;
		if (dotStyle != 0)
			n = 6;

		while (n != 0)
			{
			int l = parseHexGroup(text, p, remaining, groupValue);
			if (l <= 0)
				return -2;

			dest[q++] = (byte)(groupValue[0] >> 8); // get high byte
			dest[q++] = (byte)groupValue[0]; // the low byte
			n--;

			p += l; remaining -= l;
			if (n != 0 || (n == 0 && dotStyle != 0))
				{
				if (remaining > 0 && text[p] == ':')
					{ p++; remaining--; }
				else
					return -2;
				}
			}

		if (dotStyle != 0)
			{
			if ((parsed = parseIpv4Address(text, p, remaining, dest, q)) < 0)
				return -2;
			p += parsed;
			}

		return p - start;
		}

	int leading = (parsed >> 8) & 0xff; // groups before "::"
	int zeroGroups = parsed & 0xff; // zero groups

	if (zeroGroups == 8) // full compaction, all 8 groups zero
		{
		int i = 8 * 2;
		while (i > 0)
			{
			dest[q++] = 0;
			i--;
			}

		// Text that is only "::" is 2 bytes long.
		return 2; // total length is 2 too
		}

	int trailing = 8 - leading - zeroGroups; // groups after the zero run

	while (leading > 0)
		{
		int l = parseHexGroup(text, p, remaining, groupValue);
		if (l <= 0)
			return -2;

		dest[q++] = (byte)(groupValue[0] >> 8); // get high byte
		dest[q++] = (byte)groupValue[0]; // the low byte

		leading--;
		p += l; remaining -= l;
		if (leading != 0)
			{
			if (remaining > 0 && text[p] == ':')
				{ p++; remaining--; }
			else
				return -2;
			}
		}

	// compaction is here. fill the appropriate lots of output with zeros
	while (zeroGroups != 0)
		{
		dest[q++] = 0;
		dest[q++] = 0;
		zeroGroups--;
		}

	// p sits on the first colon of "::" both when groups precede it and when it opens the text, so
	// 2 bytes are skipped either way.
	p += 2; remaining -= 2; // skip "::"

	if (trailing == 0)
		return p - start;

	// the IPv4 part takes two groups
	if (dotStyle != 0)
		{
		// The dotted tail fills the last 2 of the counted groups, so only the rest are read as
		// hex.
		trailing -= 2;
		if (trailing < 0)
			return -2;
		}

	while (trailing > 0)
		{
		int l = parseHexGroup(text, p, remaining, groupValue);
		if (l <= 0)
			return -2;

		dest[q++] = (byte)(groupValue[0] >> 8); // get high byte
		dest[q++] = (byte)groupValue[0]; // the low byte

		trailing--;
		p += l; remaining -= l;
		if (trailing != 0 || (trailing == 0 && dotStyle != 0))
			{
			if (remaining > 0 && text[p] == ':')
				{ p++; remaining--; }
			else
				return -2;
			}
		}

	// IPv4 part follows the hex groups
	if (dotStyle != 0)
		{
		if ((parsed = parseIpv4Address(text, p, remaining, dest, q)) < 0)
			return -2;

		p += parsed;
		}

	return p - start;
}

/**
 * Writes 4 or 16 bytes at sap and returns the text bytes consumed; -1 for null arrays, -2 for an
 * unknown family or bad text.
 */
public static int parseAddress(int addressType, // address family: 2 = IPv4, 26 = IPv6
	byte[] text, // address string in bytes
	int p, // starting index in text
	int remaining, // available length in text
	byte[] sa, // out to hsock address in network order
	int sap // start of write
	)
	{
	if (text == null || sa == null)
		return -1;

	switch (addressType)
		{
	case 26: case 2:
		break;
	default:
		return -2; // unsupported address family
		}

	if (addressType == 2)
		return parseIpv4Address(text, p, remaining, sa, sap);
	else
		return parseIpv6Address(text, p, remaining, sa, sap);
	}

/**
 * Only drops references along the pN chain; the garbage collector reclaims the nodes.
 */
public static void freeAddrInfo(ADDRINF ai)
	{
	while (ai != null)
		{
		ai.pC = null;
		ai.pS = null;
		ai = ai.pN;
		}
	}

/**
 * withAddress 0 attaches a new SADDRIN as pS. Any other value leaves pS as ADDRINF creates it.
 */
public static ADDRINF newAddrInfo(int withAddress)
	{
	ADDRINF ai = new ADDRINF();

	if (ai == null)
		return null;

	if (withAddress == 0)
		{
		ai.pS = new SADDRIN();
		if (ai.pS == null)
			return null;
		}

	return ai;
	}

/**
 * Accepts null. AN and AC must not exceed the lengths of pAl and pAd.
 */
public static void freeHostEnt(HSTENT p)
	{
	int i;

	if (p == null)
		return;

	p.pN = null;

	i = p.AN; // number of aliases
	while (i > 0)
		{
		i--;
		p.pAl[i] = null;
		}
	p.pAl = null;

	i = p.AC; // number of addresses
	while (i > 0)
		{
		i--;
		p.pAd[i] = null;
		}
	p.pAd = null;
	}

/**
 * Copies AL bytes of In into the In of a new SADDRIN. ssrc must not be null.
 */
public static SADDRIN copySockAddr(SADDRIN ssrc)
	{
	SADDRIN d = new SADDRIN();

	d.AF = ssrc.AF;
	d.AL = ssrc.AL;
	d.Po = ssrc.Po;

	if (ssrc.AL > 0)
		System.arraycopy(ssrc.In, 0, d.In, 0, ssrc.AL);

	return d;
	}

/**
 * Converts the binary address to text and resolves it. For a literal, getAllByName only checks the
 * format, and getHostName then does a reverse lookup. The name, AF and AL come from the first
 * address. pAd receives every address, filled from the last one. Returns null on a bad family or
 * length, or a failed lookup.
 */
public static HSTENT getHostByAddr(SADDRIN p)
	{
	if (p == null)
		return null;

	int af = p.AF; // address family
	int addressLength = p.AL;
	if (af != 2 && af != 26)
		return null;

	if ((af == 2 && addressLength != 4) || (af == 26 && addressLength != 16))
		return null;

	byte[] tmp = new byte[46];

	if (getNameInfoAddress(af, p.In, 0, tmp, 0, 46, 0) <= 0)
		return null;

	String hostName = new String(tmp, 0, hstring.byteLength(tmp, 0));
	InetAddress[] addresses;

	try { addresses = InetAddress.getAllByName(hostName); }
	catch (final UnknownHostException e) { return null; }

	int numberOfAddresses;
	if ((numberOfAddresses = addresses.length) <= 0) // should really have one address at least
		return null;

	HSTENT hS;
	if ((hS = new HSTENT()) == null)
		return null;

	byte[][] pAd;
	if ((pAd = new byte[numberOfAddresses][]) == null) // new address
		return null;

	hS.pAd = pAd;
	hS.AC = numberOfAddresses;
	if ((hS.pN = hstring.toByteArray(addresses[0].getHostName())) == null) // new name
		return null;

	byte[] ad = addresses[0].getAddress();
	int adLen; // real address size
	if (ad == null || (adLen = ad.length) <= 0 || (adLen != 4 && adLen != 16))
		return null;

	hS.AL = adLen;
	if (adLen == 4)
		hS.AF = 2;
	else
		hS.AF = 26;

	while (numberOfAddresses > 0)
		{
		numberOfAddresses--;
		if ((ad = addresses[numberOfAddresses].getAddress()) == null)
			return null;

		pAd[numberOfAddresses] = ad;
		}

	return hS;
	}

/**
 * Same result shape as getHostByAddr. The name is read from p up to its terminator.
 */
public static HSTENT getHostByName(byte[] text, int p)
	{
	if (text == null)
		return null;

	String hostName = new String(text, p, hstring.byteLength(text, p));
	InetAddress[] addresses;

	try { addresses = InetAddress.getAllByName(hostName); }
	catch (final UnknownHostException e) { return null; }

	int numberOfAddresses;
	if ((numberOfAddresses = addresses.length) <= 0) // should really have one address at least
		return null;

	HSTENT hS;
	if ((hS = new HSTENT()) == null)
		return null;

	byte[][] pAd;
	if ((pAd = new byte[numberOfAddresses][]) == null) // new address
		return null;

	hS.pAd = pAd;
	hS.AC = numberOfAddresses;
	if ((hS.pN = hstring.toByteArray(addresses[0].getHostName())) == null) // new name
		return null;

	byte[] ad = addresses[0].getAddress();
	int adLen; // real address size
	if (ad == null || (adLen = ad.length) <= 0 || (adLen != 4 && adLen != 16))
		return null;

	hS.AL = adLen;
	if (adLen == 4)
		hS.AF = 2;
	else
		hS.AF = 26;

	while (numberOfAddresses > 0)
		{
		numberOfAddresses--;
		if ((ad = addresses[numberOfAddresses].getAddress()) == null)
			return null;

		pAd[numberOfAddresses] = ad;
		}

	return hS;
	}

/**
 * Returns 0 with a terminated name in dest, 1 when no name is found, 2 when name plus terminator
 * does not fit size, -1 for null dest. The local address is looked up again by its literal text to
 * prefer the reverse-resolved name. The plain local host name is kept if that lookup fails or is
 * empty.
 */
public static int getLocalHostName(byte[] dest, int q, int size)
	{
	InetAddress local = null;

	if (dest == null)
		return -1;

	try { local = InetAddress.getLocalHost(); }
	catch (final UnknownHostException e) { return 1; }

	String hostName = local.getHostName(); // result to be returned

	// reverse-resolve the address to get the host name
	String hostAddress = local.getHostAddress();
	if (hostAddress != null && hostAddress.length() > 0)
		try
			{
			final InetAddress byAddress = InetAddress.getByName(hostAddress);
			final String reverseName = byAddress.getHostName();

			if (reverseName != null && reverseName.length() > 0)
				hostName = reverseName;
			} catch (final UnknownHostException e) { }

	int nameLen; // length of hostName
	if (hostName != null && (nameLen = hostName.length()) > 0)
		{
		if (nameLen >= size)
			return 2;

		System.arraycopy(hstring.toByteArray(hostName), 0, dest, q, nameLen);
		dest[q + nameLen] = 0;
		return 0;
		}

	return 1;
	}

/**
 * Returns 0, 1 when the address is missing, 2 for an address that is not 4 or 16 bytes long, -1
 * for bad arguments. op changes only on success.
 */
private static int getSockAddrOf(
	HSOC pS, // socket
	SADDRIN op, // position where to fill the address
	int which // 0=local, 1=peer
	)
	{
	InetAddress iA = null;

	if (op == null)
		return -1;

	Socket socket;
	if (pS == null || (socket = pS.hS) == null)
		return -1;

	if (which == 0)
		iA = socket.getLocalAddress();
	else
		iA = socket.getInetAddress();

	if (iA == null)
		return 1;

	byte[] ad; // byte address of the address
	if ((ad = iA.getAddress()) == null)
		return 1;

	int addressLength = ad.length;

	int af; // address family
	if (addressLength == 4)
		af = 2;
	else if (addressLength == 16)
		af = 26;
	else
		return 2; // unknown address length

	int port;
	if (which == 0)
		port = socket.getLocalPort();
	else
		port = socket.getPort();

	op.AF = af;
	op.AL = addressLength;
	op.Po = port;
	System.arraycopy(ad, 0, op.In, 0, addressLength);

	return 0;
	}

public static int getPeerName(HSOC s, SADDRIN p)
	{
	return getSockAddrOf(s, p, 1);
	}

public static int getSockName(HSOC s, SADDRIN p)
	{
	return getSockAddrOf(s, p, 0);
	}

public static int setSocketOption(
	HSOC s, // socket
	int optType, // 3=SO_LINGER, 4=TCP_NODELAY, 1 and 2 are accepted but ignored
	int onOff, // 0 or 1
	int lingerTime // applicable only for SO_LINGER
	)
	{
	boolean enable = onOff != 0;
	Socket socket;

	if (s == null || (socket = s.hS) == null)
		return -1;

	switch (optType)
		{
	case 1:
		return 0; // not implemented
	case 2:
		return 0; // not implemented
	case 3:
		int linger = -1;

		if (onOff != 0)
			linger = lingerTime;

		try { socket.setSoLinger(enable, linger); }
		catch (final SocketException | IllegalArgumentException e) { return 1; } // a negative time with linger on

		return 0;
	case 4:
		try { socket.setTcpNoDelay(enable); }
		catch (final SocketException e) { return 1; }

		return 0;
	default:
		break;
		}

	return -2;
	}

/**
 * setSoTimeout takes milliseconds, so the default is 10 ms. Bit 1 of F records that reads block
 * without a timeout.
 */
public static int setTimeout(
	HSOC pS, // socket
	int which, // 0 sets the given timeout, anything else removes the timeout
	int timeout // value passed to setSoTimeout, 0 gives 10
	)
	{
	Socket socket;

	if (pS == null || (socket = pS.hS) == null)
		return -1;

	if (which == 0)
		{
		if (timeout == 0) // use default
			timeout = 10;
		}
	else
		{
		timeout = 0; // no timeout; ReceiveWaitSock sets its own
		}

	try
		{
		socket.setSoTimeout(timeout);
		if (timeout == 0)
			pS.F |= 1; // no timeout
		else
			pS.F &= ~1;
		}
	catch (final SocketException e) { return 1; }

	return 0;
	}

/**
 * The port is cut to 16 bits, so at most 5 digits fit in digits; -1 becomes 65535. The do loop runs once
 * for 0, so 0 yields "0". No terminator is written.
 */
public static int writePortDecimal(int PortNumber, byte[] dest, int q)
	{
	int start = q;
	byte[] digits = new byte[5];
	int l = 0;
	// convert the port to decimal text into dest

	PortNumber &= 0xffff;

	// digits are produced in reverse order
	do
		{
		digits[l++] = (byte)(PortNumber % 10 + '0');
		PortNumber /= 10;
		} while (PortNumber != 0);

	// reverse copy
	while (true)
		{
		dest[q++] = digits[--l];
		if (l == 0)
			break;
		}

	return q - start; // return total size
	}

/**
 * Returns the length of the leading label. It must start with a letter and runs over letters,
 * digits and '-' up to the first other byte, such as '.'. When the label runs to the end of the
 * text, a final '-' makes the result 0. Example: "host.example" gives 4.
 */
private static int scanHostLabel(byte[] text, int p, int remaining)
	{
	int start = p;

	if (text == null || remaining <= 0)
		return 0;

	int c = text[p++] & 0xff;
	remaining--;
	if (hstring.isAlpha(c) == 0)
		return 0;

	if (remaining == 0)
		return 1;
	else
		while (remaining > 0)
			{
			c = text[p] & 0xff;
			if (hstring.isAlnum(c) == 0 && c != '-')
				return p - start;

			p++;
			remaining--;
			}

	// here end of name has come
	// last character cannot be a dash
	if (hstring.isAlnum(c) == 0)
		return 0;

	return p - start;
	}

/**
 * Returns 1 when the address is among those of the local host name, 0 when it is not or for null,
 * -1 for a bad address or failed lookup. Addresses are compared only when the first resolved
 * address has the same family and length, and then only those of that length.
 */
public static int isLocalAddress(SADDRIN p)
	{
	byte[] localName = new byte[1025];

	if (p == null)
		return 0;

	int numberOfAddresses;
	int af = p.AF; // address family
	int addressLength = p.AL;
	if (af != 2 && af != 26)
		return -1;

	if ((af == 2 && addressLength != 4) || (af == 26 && addressLength != 16))
		return -1;

	// get local host name
	if (getLocalHostName(localName, 0, 1024) != 0)
		return -1;

	HSTENT hS; // result
	if ((hS = getHostByName(localName, 0)) == null)
		return -1;

	if ((numberOfAddresses = hS.AC) > 0 && hS.AF == af && hS.AL == addressLength)
		{
		while (numberOfAddresses > 0)
			{
			numberOfAddresses--;
			if (hS.pAd[numberOfAddresses].length == addressLength && hstring.compareBytes(hS.pAd[numberOfAddresses], 0, p.In, 0, addressLength) == 0) // address present
				{
				freeHostEnt(hS);
				return 1;
				}
			}
		}

	freeHostEnt(hS);
	return 0;
	}

// parse a decimal port number, blanks and tabs allowed around it

private static int parseDecimalPort(byte[] text, int p, int remaining)
	{
	// Returns the port, or -1 when the text is empty or no digit follows the blanks. Returns -2
	// above 65535 and -3 when anything but blanks follows the digits. Example: " 8080\t" gives
	// 8080.
	byte c = 0;
	int value = 0;

	if (text == null)
		return -1;

	if (remaining <= 0)
		return -1;

	while (remaining > 0)
		{
		c = text[p];
		if (c != '\t' && c != ' ') // skip leading blanks
			break;

		p++;
		remaining--;
		}

	if (remaining <= 0 || (c < '0' || c > '9'))
		return -1;

	while (remaining > 0)
		{
		c = text[p];
		if (c < '0' || c > '9')
			break;

		value *= 10;
		value += (c - '0') & 0xff;
		if ((value & ~0xffff) != 0) // bigger than 16bits?
			return -2;

		p++;
		remaining--;
		}

	while (remaining > 0)
		{
		c = text[p++];
		remaining--;

		if (c != '\t' && c != ' ')
			return -3; // bad decimal number. trailing junk
		}

	return value;
	}

/**
 * Returns 0 or a code: -1 bad arguments, 3 unknown flags, 8 empty buffer, 1 bad family, -2 bad
 * length, -3 buffer too small, -4 conversion failure, 7 no name with flag 4. The service is
 * written before the host, so it may be filled even when the host step fails. Every string written
 * is terminated, so each buffer needs one byte more than its text.
 */
public static int getNameInfo(SADDRIN p, // socket address
	byte[] host, // host name, may be null
	int hostIndex, // start of host name
	int hostLen, // size of host name
	byte[] serv, // service, may be null
	int servIndex, // start of service
	int servLen, // size of service
	int flags // 1=strip domain of local host, 2=numeric host, 4=name required, 8=write port number
	)
	{
	byte[] tmp = new byte[1025];

	if (p == null || (host == null && serv == null))
		return -1;

	if ((flags & ~0xf) != 0)  // other flags?
		return 3;

	if ((host != null && hostLen <= 0) || (serv != null && servLen <= 0))
		return 8;

	int af = p.AF; // address family
	int addressLength = p.AL;
	if (af != 2 && af != 26)
		return 1;

	if ((af == 2 && addressLength != 4) || (af == 26 && addressLength != 16))
		return -2;

	if (serv != null) // want service?
		if ((flags & 8) == 0)
			{
			serv[servIndex] = '\0'; // just terminate the string
			}
		else // write the port number
			{
			int portLength = writePortDecimal(p.Po, tmp, 0); // result

			tmp[portLength] = '\0';
			// Example: port 65535 needs servLen of at least 6.
			if (servLen <= portLength) // not enough size?
				return -3;

			System.arraycopy(tmp, 0, serv, servIndex, portLength + 1);
			}

	if (host == null) // don't want name?
		return 0;

	if ((flags & 2) != 0) // numeric host
		{
		int textLen; // result

		if ((textLen = getNameInfoAddress(af, p.In, 0, tmp, 0, 46, 0)) <= 0)
			return -4;

		if (textLen >= hostLen)
			return -3; // not enough size

		System.arraycopy(tmp, 0, host, hostIndex, textLen);
		host[hostIndex + textLen] = '\0'; // null terminate
		return 0;
		}

	HSTENT hS = getHostByAddr(p);

	if (hS != null && hS.pN != null)
		{
		int nameLen; // result
		if ((nameLen = hstring.byteLength(hS.pN, 0)) > 0)
			{
			if ((flags & 1) != 0) // strip the domain?
				{
				int labelLen = scanHostLabel(hS.pN, 0, nameLen);
				// only for a local address which has a domain part
				if (labelLen < nameLen && isLocalAddress(p) > 0)
					nameLen = labelLen;
				}

			if (nameLen >= hostLen)
				{
				return -3; // not enough room in the name
				}

			System.arraycopy(hS.pN, 0, host, hostIndex, nameLen);
			host[hostIndex + nameLen] = 0;
			freeHostEnt(hS);
			return 0;
			}
		}
	// freeHostEnt accepts null, so this also covers a failed lookup.
	freeHostEnt(hS);

	if ((flags & 4) != 0) // fail if we cannot provide the name
		return 7;
	// don't have primary name. force numeric now

	int textLen; // result
	if ((textLen = getNameInfoAddress(af, p.In, 0, tmp, 0, 46, 0)) <= 0)
		return -4;

	if (textLen >= hostLen)
		return -3; // not enough size

	System.arraycopy(tmp, 0, host, hostIndex, textLen);
	host[hostIndex + textLen] = '\0'; // null terminate
	return 0;
	}

// Return values: 0 ok, -1 no result array, -2 bad hints, 1 address family mismatch,
// 3 bad flags, 5 bad family or protocol, 6 out of memory, 7 not found,
// 8 no name, 9 bad service, 10 bad socket type
public static int getAddrInfo(
	byte[] node, // host name or numeric address
	int nodeIndex, // starting index in node
	byte[] service, // service string, a decimal port
	int servIndex, // starting index in service
	ADDRINF pHints, // hints
	ADDRINF[] ppAI // result
	)
	{
	// Builds a list linked through pN, one node per resolved address, all with the same port and
	// socket type 1. Only the first node carries the canonical name. Hint flags: 0x08 keeps a
	// node-less address from being set to loopback, 0x10 requires a canonical name, 0x20 forbids a
	// name lookup. Numeric text is parsed and reverse resolved; text that does not parse falls
	// back to a name lookup.
	ADDRINF pR, pLast, pNew; // result nodes
	SADDRIN sa; // address of a result node
	HSTENT hS = null; // result
	int hints_Fl = 0; // flags in hints, if given
	int hints_AF = 0; // address family
	int hints_Pr = 0; // protocol
	int port = 0;
	byte[] binaryAddress = new byte[1025];

	if (ppAI == null)
		return -1;

	// get length of node & service
	int nodeLen = hstring.byteLength(node,nodeIndex);
	int serviceLen = hstring.byteLength(service,servIndex);
	// if both are not given, thats a problem
	if (nodeLen <= 0 && serviceLen <= 0)
		return 8;

	if (pHints != null)
		{
		// only the request fields may be set
		if (pHints.Ad != 0 || pHints.pC != null || pHints.pS != null || pHints.pN != null)
			return -2;

		hints_Fl = pHints.Fl;
		hints_AF = pHints.AF;
		int hints_So = pHints.So; // socket type
		hints_Pr = pHints.Pr;

		// Only bits 0x08, 0x10 and 0x20 may be set.
		if ((hints_Fl & ~0x38) != 0) // unknown flags?
			return 3;

		if (hints_AF != 0 && hints_AF != 2 && hints_AF != 26)
			return 5;

		if (hints_So != 0 && hints_So != 1)
			return 10;

		// IPv6 results carry protocol 41 and IPv4 results carry 0, so a hint of 41 excludes IPv4
		// results further down.
		if (hints_Pr != 0 && hints_Pr != 41)
			return 5;
		}

	if (serviceLen != 0) // port specified
		{
		if ((port = parseDecimalPort(service, servIndex, serviceLen)) < 0)
			return 9;
		}

	if (nodeLen == 0) // no node: address of the hinted family
		{
		if (hints_AF == 0)
			return 5;

		if ((pR = newAddrInfo(0)) == null)
			return 6;

		int fa, la; // family and address length
		if (hints_AF == 2)
			{
			fa = 2;
			la = 4;
			}
		else
			{
			fa = 26;
			la = 16;
			}

		pR.AF = hints_AF;
		pR.So = 1;
		pR.Pr = hints_Pr;
		pR.Ad = la;
		sa = pR.pS;
		sa.AF = fa;
		sa.AL = la;
		sa.Po = port;
		if ((hints_Fl & 0x08) == 0) // without flag 0x08 use the loopback address
			{
			byte[] ad = sa.In;
			if (fa == 2)
				{
				ad[0] = 127;
				ad[3] = 1;
				}
			else
				ad[15] = 1;
			}

		ppAI[0] = pR;
		return 0;
		}

	int textType;

	// textType 1 and 2 both take the IPv6 path. A node with no '.' or ':' goes straight to the name
	// lookup.
	if ((textType = classifyAddressText(node, nodeIndex, nodeLen)) >= 0)
		{
		int la; // address length
		int fa; // family

		// check the obvious ipv4 or v4/v6 mismatch

		if (textType == 0)
			{
			la = 4; fa = 2;
			if (hints_AF != 0 && hints_AF != 2) // v4 name, hint says non-v4?
				return 1;
			}
		else
			{
			la = 16; fa = 26;
			if (hints_AF != 0 && hints_AF != 26) // v6 name, hint says non-v6?
				return 1;
			}

		// convert the numeric address into binary format
		if (parseAddress(fa, node, nodeIndex, nodeLen, binaryAddress, 0) > 0)
			{
			SADDRIN nodeAddress; // tmp result

			if ((nodeAddress = new SADDRIN()) == null)
				return 6;

			nodeAddress.AF = fa;
			nodeAddress.AL = la;
			nodeAddress.Po = port;
			System.arraycopy(binaryAddress, 0, nodeAddress.In, 0, la);

			if ((hS = getHostByAddr(nodeAddress)) == null) // reverse resolve
				return 7;
			}
		}

	if (hS == null) // not a valid address, maybe a host name
		{
		// don't resolve if numeric host is asked for
		if ((hints_Fl & 0x20) != 0)
			return 8;

		if ((hS = getHostByName(node, nodeIndex)) == null)
			return 7;
		}

	int numberOfAddresses;

	// no addresses, or canonical name wanted but missing?
	if ((numberOfAddresses = hS.AC) <= 0 || (hS.pN == null && (hints_Fl & 0x10) != 0))
		{
		freeHostEnt(hS);
		return 7;
		}

	byte[][] pAd; // byte address

	pAd = hS.pAd; // all address
	int addressIndex = 0;

	// AF and AL describe the first resolved address only.
	if ((hS.AF != 2 && hS.AF != 26) ||
		(hS.AF == 2 && hS.AL != 4) ||
		(hS.AF == 26 && hS.AL != 16))
		{
		freeHostEnt(hS);
		return 7;
		}

	int af, so, pr; // AddressFamily, SocketType, Protocol
	int la = hS.AL; // address length

	so = 1;
	if (hS.AF == 2)
		{
		af = 2;
		pr = 0;
		}
	else
		{
		af = 26;
		pr = 41;
		}

	if ((hints_AF != 0 && hints_AF != af) || (hints_Pr != 0 && hints_Pr != pr)) // not what the hints want
		{
		freeHostEnt(hS);
		return 7;
		}

	// create the first result
	if ((pR = newAddrInfo(0)) == null)
		{
		freeHostEnt(hS);
		return 6;
		}

	pR.AF = af;
	pR.So = so;
	pR.Pr = pr;
	pR.Ad = la;

	if ((hints_Fl & 0x10) != 0) // canonical name wanted
		{
		if ((pR.pC = hstring.duplicateBytes(hS.pN, 0)) == null) // store canon to result
			{
			freeHostEnt(hS);
			freeAddrInfo(pR);
			return 6;
			}
		}

	sa = pR.pS; // set IN address also
	sa.AF = hS.AF;
	sa.AL = la;
	sa.Po = port;
	System.arraycopy(pAd[addressIndex], 0, sa.In, 0, la);

	// One node is added per remaining address that the hints allow, in resolver order, with that
	// address's own family and length. A failed allocation frees the nodes built so far.
	numberOfAddresses--; // remove one address added above
	pLast = pR;
	while (numberOfAddresses != 0)
		{
		addressIndex++;
		la = pAd[addressIndex].length;
		af = (la == 4) ? 2 : 26;
		pr = (la == 4) ? 0 : 41;
		if ((hints_AF != 0 && hints_AF != af) || (hints_Pr != 0 && hints_Pr != pr)) // not what the hints want
			{
			numberOfAddresses--;
			continue;
			}
		if ((pNew = newAddrInfo(0)) == null)
			{
			freeAddrInfo(pR);
			return 6;
			}

		// no canon name in this node
		pNew.AF = af;
		pNew.So = so;
		pNew.Pr = pr;
		pNew.Ad = la;
		sa = pNew.pS; // set IN address also
		sa.AF = af;
		sa.AL = la;
		sa.Po = port;
		System.arraycopy(pAd[addressIndex], 0, sa.In, 0, la);
		pLast.pN = pNew;
		pLast = pNew;
		numberOfAddresses--;
	}

	freeHostEnt(hS);
	ppAI[0] = pR; // return

	return 0;
	}

/**
 * Blocks in accept. The family is chosen from the address length alone. Returns 0, -1 bad
 * arguments, -2 accept failure, -3 stream failure, after which the accepted socket is closed.
 */
public static int acceptSocket(ServerSocket s, // local socket
	SADDRIN rs, // remote address
	HSOC[] ppS // locally allocated if success
	)
	{
	Socket socket;
	HSOC p;
	int addressLength;
	int port;

	if (rs == null || ppS == null)
		return -1;

	p = new HSOC();

	try { socket = s.accept(); }
	catch (final IOException e) { return -2; }

	try
		{
		p.SI = socket.getInputStream();
		p.SO = socket.getOutputStream();
		}
	catch (final IOException e)
		{
		try { socket.close(); } catch (final IOException e1) { }
		return -3;
		}

	byte[] ad; // address
	ad = socket.getInetAddress().getAddress();
	// from here determine if IPv4 or IPv6
	addressLength = ad.length;
	port = socket.getPort();
	// we got port number and address

	p.hS = socket;

	if (addressLength <= 4)
		rs.AF = 2;
	else
		rs.AF = 26;

	rs.AL = addressLength;
	rs.Po = port;
	System.arraycopy(ad, 0, rs.In, 0, addressLength);

	// A new Java socket has SO_TIMEOUT 0, meaning no read timeout, and bit 1 records that.
	p.F |= 1; // no timeout

	ppS[0] = p;
	return 0;
	}

/**
 * how is 0 for input, 1 for output, 2 for both. Closing a stream obtained from a java.net.Socket
 * closes the socket itself, so any of these ends the connection. Returns 1 if a close failed; the
 * field is cleared anyway.
 */
public static int shutdownSocket(HSOC pS, int how)
	{
	int rv = 0;

	if (pS == null)
		return -1;

	if (how < 0 || how > 2)
		return -2;

	// release input stream if asked
	if ((how == 0 || how == 2) && pS.SI != null)
		{
		try { pS.SI.close(); }
		catch (final IOException e) { rv = 1; }

		pS.SI = null;
		}

	if ((how == 1 || how == 2) && pS.SO != null)
		{
		try { pS.SO.close(); }
		catch (final IOException e) { rv = 1; }

		pS.SO = null;
		}

	return rv;
	}

/**
 * Bit 4 of F marks a socket set up by wrapSocket, whose Socket is left for its owner to close. The
 * streams are closed in any case.
 */
public static int closeSocket(HSOC pS)
	{
	if (pS == null)
		return -1;

	try
		{
		if (pS.SI != null)
			{
			try { pS.SI.close(); }
			catch (final IOException e2) { }
			pS.SI = null;
			}

		if (pS.SO != null)
			{
			try { pS.SO.close(); }
			catch (final IOException e2) { }
			pS.SO = null;
			}

		// if this is not a wrapped one, close the socket
		if ((pS.F & 4) == 0)
			{
			pS.hS.close();
			pS.hS = null;
			}
		}
	catch (final IOException e) { return -2; }

	return 0;
	}

public static int CloseServerSocket(ServerSocket s)
	{
	if (s == null)
		return -1;

	try
		{
		s.close();
		}
	catch (final IOException e) { return -2; }

	return 0;
	}

// returns 0 normal, 1 loopback, 2 all zero, 3 all ones, 4 IPv6 multicast
public static int classifyAddressType(byte[] addr, int length)
	{
	byte allOnes = -1; // and of all bytes
	byte orAll = 0; // or of all bytes
	byte orFirst10 = 0; // or of the first 10 bytes
	byte orFirst15 = 0; // or of the first 15 bytes
	int i = 0;

	if (addr == null)
		return -1;

	if (length != 4 && length != 16)
		return -2;

	while (i < length)
		{
		if (i < 10)
			orFirst10 |= addr[i];

		if (i < 15)
			orFirst15 |= addr[i];

		allOnes &= addr[i];
		orAll |= addr[i++]; // find if any octet non zero
		}

	// The all-zero and all-ones tests come first, so ff..ff gives 3 and not multicast.
	if (orAll == 0) // all zero?
		return 2; // 0.0.0.0 or ::

	if (allOnes == -1) // all bits set?
		return 3;

	if (length == 16) // v6
		{
		if (addr[0] == -1) // most significant byte is ff
			return 4; // multicast

		if (orFirst15 == 0 && addr[15] == 1) // ::1
			return 1;

		if (orFirst10 != 0)
			return 0;

		byte orBytes10And11 = (byte)(addr[10] | addr[11]);
		byte andBytes10And11 = (byte)(addr[10] & addr[11]);
		if (orBytes10And11 != 0 && andBytes10And11 != -1) // neither ::A.B.C.D nor ::ffff:A.B.C.D
			return 0;
		}

	if (addr[length - 4] == 127) // 127.#.#.#
		return 1;

	return 0;
	}

/**
 * Port 0 is rejected. AL 0 means no local address, and the server binds on all local addresses.
 * Otherwise the bytes are turned into text and back into an InetAddress, which needs no lookup for
 * a literal. Returns 0, -1, -2 bad address, -3 conversion failure, -4 bind failure.
 */
public static int createServerSocket(SADDRIN sN, // socket address
	int backlog, // backlog number
	ServerSocket[] ppS // result
	)
	{
	InetAddress localAddress = null;
	int localClass;
	byte[] tmp = null; // stringAddress
	int port;

	if (sN == null || ppS == null)
		return -1;

	int af = sN.AF;
	if (af != 2 && af != 26)
		return -2;

	if (sN.Po == 0)
		return -2;

	int addressLength = sN.AL; // specified length
	if (addressLength != 0) // validate if local address is given
		{
		if ((af == 2 && addressLength != 4) || (af == 26 && addressLength != 16))
			return -2;

		localClass = classifyAddressType(sN.In, addressLength);
		if (localClass < 0)
			return -2;
		}

	tmp = new byte[46]; // for address in String form
	if (addressLength != 0) // local address is given
		{
		// convert the address to text and let java resolve it

		if (getNameInfoAddress(af, sN.In, 0, tmp, 0, 46, 0) <= 0)
			return -2;

		String addressText = new String(tmp, 0, hstring.byteLength(tmp, 0)); // host in String format

		try { localAddress = InetAddress.getByName(addressText); }
		catch (final UnknownHostException e) { return -3; }

		if (localAddress == null)
			return -3;
		}

	port = sN.Po;

	try
		{
		if (localAddress != null)
			ppS[0] = new ServerSocket(port, backlog, localAddress);
		else
			ppS[0] = new ServerSocket(port, backlog);
		}
	catch (final IOException e) { return -4; }

	return 0;
	}

/**
 * The remote address must classify as normal or loopback. A local bind happens when the local port
 * is nonzero or the local address is normal or loopback. An all-zero, all-ones or multicast local
 * address alone binds nothing. Returns 2 when connecting with a local bind fails, and 3 without
 * one or when the streams fail.
 */
public static int connectSocket(
	// start an hsock connection to internet server. if local address given, then
	// use it as client address.
	// pR and pL must of same address family

	SADDRIN pR, // remote host to connect
	SADDRIN pL, // local address, ignored if NULL
	HSOC[] ppS // result
	)
	{
	int remoteClass;
	int localport = 0;
	int localClass = -1; // classification of local address, -1 if none
	Socket socket;
	InetAddress remoteAddress = null;
	InetAddress localAddress = null;
	int af = -1; // address family
	int afL = 0;
	int localLength = 0; // local length
	int remoteLength; // remote length

	String addressText;
	HSOC pS;

	if (pR == null || ppS == null)
		return -1;

	int port = pR.Po;
	if (port == 0) // zero port
		return -2;

	af = pR.AF;
	if (af != 2 && af != 26)
		return -2;

	remoteLength = pR.AL;
	if ((af == 2 && remoteLength != 4) ||
		(af == 26 && remoteLength != 16))
		return -2;

	remoteClass = classifyAddressType(pR.In, pR.AL);
	if (remoteClass != 0 && remoteClass != 1) // only normal or loopback addresses
		return -2;

	if (pL != null) // local address specified
		{
		afL = pL.AF; // get local address stuffs
		if (afL != af) // different family
			return -2;

		localLength = pL.AL;
		if (localLength != 0)
			{
			if (localLength != remoteLength) // address length different?
				return -2;
			localClass = classifyAddressType(pL.In, localLength);
			if (localClass < 0)
				return -2;
			}

		localport = pL.Po;
		}

	byte[] tmp = new byte[46]; // array for address conversion

	if ((pS = new HSOC()) == null)
		return -2;

	if (getNameInfoAddress(af, pR.In, 0, tmp, 0, 46, 0) <= 0)
		return -2;

	addressText = new String(tmp, 0, hstring.byteLength(tmp, 0));

	try { remoteAddress = InetAddress.getByName(addressText); }
	catch (final UnknownHostException e) { return -3; }

	if (remoteAddress == null)
		return -3;

	if (localport != 0 || localClass == 0 || localClass == 1) // bind to local address
		{
		if (getNameInfoAddress(afL, pL.In, 0, tmp, 0, 46, 0) <= 0)
			return -4;

		addressText = new String(tmp, 0, hstring.byteLength(tmp, 0));

		try { localAddress = InetAddress.getByName(addressText); }
		catch (final UnknownHostException e) { return -5; }

		if (localAddress == null)
			return -5;
		}

	try
		{
		if (localAddress != null)
			{
			socket = new Socket(remoteAddress, port, localAddress, localport);
			}
		else
			{
			socket = new Socket(remoteAddress, port);
			}
		}
	catch (final IOException e)
		{
		if (localAddress != null)
			return 2;
		else
			return 3;
		}

	try
		{
		pS.SI = socket.getInputStream();
		pS.SO = socket.getOutputStream();
		}
	catch (final IOException e)
		{
		try { socket.close(); }
		catch (final IOException e1) { }
		return 3;
		}

	pS.hS = socket;

	pS.F |= 1; // no timeout

	ppS[0] = pS;

	return 0;
	}

/**
 * write blocks until all sl bytes are handed over, so success always returns sl. Returns -1 on
 * failure or with no output stream, -2 for negative sl.
 */
public static int sendSocket(HSOC pS, // socket
	byte[] b, // buffer
	int i0, // starting index
	int sl // size_to_send
	)
	{
	OutputStream oS; // output stream

	if (pS == null || (oS = pS.SO) == null)
		return -1;

	if (sl < 0)
		return -2;

	if (sl == 0)
		return 0; // nothing to send

	try
		{
		oS.write(b, i0, sl);
		}
	catch (final IOException e)
		{
		return -1;
		}

	return sl;
	}

/**
 * On a stream failure, hS is left open for its owner.
 */
public static int wrapSocket(Socket hS, HSOC[] ppS)
	{
	if (ppS == null)
		return -1;
	if (hS == null)
		return -2;

	HSOC p;
	if ((p = new HSOC()) == null)
		return -2;

	try
		{
		p.SI = hS.getInputStream();
		p.SO = hS.getOutputStream();
		}
	catch (final IOException e)
		{
		return 3;
		}

	p.hS = hS;
	p.F |= 1; // no timeout
	p.F |= 4; // closing by owner

	ppS[0] = p;

	return 0;
	}

/**
 * Bit 2 of F means one byte read ahead is held in L; it is delivered first and counted. Returns
 * the byte count, 0 at end of stream with nothing pending, -2 on timeout (InterruptedIOException),
 * -1 on other errors. A pending byte already copied is returned instead of an error.
 */
public static int receiveSock(HSOC pS, // socket
	byte[] b, // buffer
	int i0, // starting index
	int bl // buffer length
	)
	{
	InputStream iS; // input stream
	int rv;
	int count = 0; // used bytes: pre-read, if any, plus amount read

	if (bl <= 0)
		return -1;

	if (pS == null || (iS = pS.SI) == null)
		return -1;

	if ((pS.F & 2) != 0) // extra byte got at pre-read
		{
		b[i0++] = (byte)(pS.L); bl--;
		count++;
		pS.F &= ~2;
		if (bl == 0)
			return count;
		}

	try { rv = iS.read(b, i0, bl); if (rv == -1) return count; } // end of stream? getout
	catch (final InterruptedIOException iOE)
		{ if (count != 0) return count; else return -2; }
	catch (final IOException e)
		{ if (count != 0) return count; else return -1; }

	return count + rv;
	}

/**
 * Reads once with a temporary timeout of ts seconds, clamped to 1..120; ts 0 or 500 waits 120 s.
 * The previous timeout is restored on every path, and 0 (no timeout) is restored if it could not
 * be read. Returns the same values as receiveSock.
 */
public static int ReceiveWaitSock(HSOC pS, // socket
	byte[] b, // buffer
	int i0, // starting index
	int bl, // buffer length
	int ts // timeout in seconds
	)
	{
	InputStream iS; // input stream
	int count = 0; // used bytes: pre-read, if any, plus amount read
	int rv;
	int oldTimeout = 0; // old value of timeout

	if (bl <= 0)
		return -1;

	if (pS == null || (iS = pS.SI) == null)
		return -1;

	if ((pS.F & 2) != 0) // extra byte got at pre-read
		{
		b[i0++] = (byte)(pS.L); bl--;
		count++;
		pS.F &= ~2;
		if (bl == 0)
			return count;
		}

	try { oldTimeout = pS.hS.getSoTimeout(); } // prepare for revert back
	catch (final IOException e) { }

	if (ts <= 0 || ts > 120) // avoid infinite
		ts = 120;

	try { pS.hS.setSoTimeout(ts * 1000); } // look for data for some seconds
	catch (final SocketException e) { }

	try
		{
		rv = iS.read(b, i0, bl);
		try { pS.hS.setSoTimeout(oldTimeout); } // revert back the timeout
		catch (final SocketException se) { }

		if (rv == -1)
			return count; // end of stream?
		}
	catch (final InterruptedIOException iOE) // time out?
		{
		try { pS.hS.setSoTimeout(oldTimeout); } // revert back the timeout
		catch (final SocketException e) { }

		if (count != 0) // bytes already in 'count' from pre-read
			return count;
		else
			return -2;
		}
	catch (final IOException e)
		{
		try { pS.hS.setSoTimeout(oldTimeout); } // revert back the timeout
		catch (final SocketException e1) { }

		if (count != 0) // bytes already in 'count' from pre-read
			return count;
		else
			return -1;
		}

	return count + rv;
	}
}
