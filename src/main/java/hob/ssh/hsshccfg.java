package hob.ssh;

import hob.hclib.hstrhlp;
import hob.hclib.hstring;

public class hsshccfg 
{

/**
 * Names are looked up by position, so ParseCtlTab must keep one entry per name in the same order;
 * ParseConfigLine searches all 64.
 */
private static String[] ParamNamesTab = {"forwardagent", "forwardx11", "gatewayports", "useprivilegedport",
		"rhostsauthentication", "passwordauthentication", "kbdinteractiveauthentication", "rsaauthentication",
		"pubkeyauthentication", "dsaauthentication", "rhostsrsaauthentication", "hostbasedauthentication",
		"challengeresponseauthentication", "skeyauthentication", "tisauthentication", "fallbacktorsh", "usersh",
		"batchmode", "keepalive", "checkhostip", "compression", "clearallforwardings",
		"nohostauthenticationforlocalhost", "noshell", "alloctty", "forcetty", "notty", "subsystem", "port",
		"connectionattempts", "numberofpasswordprompts", "compressionlevel", "protocol", "escapechar",
		"stricthostkeychecking", "ipadrfamily", "xauthlocation", "kbdinteractivedevices", "hostname",
		"hostkeyalias", "proxycommand", "cipher", "ciphers", "macs", "user", "lcluser", "globalknownhostsfile",
		"userknownhostsfile", "globalknownhostsfile2", "userknownhostsfile2", "loglevel",
		"preferredauthentications", "hostkeyalgorithms", "bindaddress", "smartcarddevice", "displayname",
		"termtype", "command", "identityfile", "identityfile2", "remoteforward", "localforward", "dynamicforward",
		"host"};
// low byte: kind of value, second byte: special processing, high word: argument
private static int[] ParseCtlTab = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288, 524288,
		589824, 655360, 720896, 720896, 720896, 786432, 851968, 917504, 983040, 1048576, 1114112, 1179648, 1245184,
		1310720, 1376256, 1441792, 1507328, 1572864, 1, 65537, 131073, 196609, 262404, 328196, 396292, 462340, 2,
		65538, 131074, 196610, 262914, 328706, 394498, 460290, 524290, 589826, 655362, 720898, 786434, 851970,
		919298, 985090, 1050882, 1114114, 1179650, 1245186, 1310722, 1376258, 2563, 2563, 68355, 133891, 199427,
		265475};
/**
 * Defaults per CN index: port 0, connection attempts 1, password prompts 3, compression level 6,
 * protocol 4, index 5 126, strict host key checking 2 (the "ASK" code) and address family 0
 * ("AF_UNSPEC").
 */
private static int[] IntDefaultTab = {0, 1, 3, 6, 4, 126, 2, 0};
private static byte[] TermDefaultSizeTab = {80, 25, 0, 0};
private static byte[] TermDefaultKeysTab = {3, 0, 127, 26, 0, 0, 0, 17, 19, 0, 0, 21, 0, 0, 6, 0, 0, 0};
private static int[] TermDefaultFlagsTab = {33, 0, 0, 2};
private static int[] TermDefaultFlagsMaskTab = {37, 8, 0, 2};
private static int[] TermDefaultSpeedTab = {9600, 9600};
private static String[] YesNoAskNameStrArray = {"YES", "NO", "TRUE", "FALSE", "ASK"};
/**
 * Parallel to YesNoAskNameStrArray, so "YES" and "TRUE" give 1, "NO" and "FALSE" give 0, and "ASK"
 * gives 2.
 */
private static int[] YesNoAskDecodeArray = {1, 0, 1, 0, 2};
private static String[] AdrFamilyNameStrArray = {"AF_UNSPEC", "AF_INET", "AF_INET6"};
private static int[] AdrFamilyDecodeArray = {0, 2, 26};
private static int FlagPresentBitMask = 0;

public static void FreeTermModeStruc(
	HTRMOD termMode
	)
{
	if (termMode != null)
		termMode = null;
	return;
}

public static HTRMOD AllocTermModeStruc() 
{ 
	return new HTRMOD();
}

// sets the default of each flag bit which is not yet present in the mask
private static void SetTermModeFlagDefaults(
	HTRMOD termMode, 
	int flagsIndex, 
	int bitCount
	)
{
int defaultFlags, defaultMask;
int flags, flagsMask;

int i, bit;
	// Only bits set in defaultMask and still absent from TM take a default. Example for group 0:
	// defaultMask 37 covers bits 0, 2 and 5, and the default 33 sets bits 0 and 5, so bit 2 becomes
	// present but cleared.
	flags = termMode.TF[flagsIndex];
	flagsMask = termMode.TM[flagsIndex];
	defaultFlags = TermDefaultFlagsTab[flagsIndex];
	defaultMask = TermDefaultFlagsMaskTab[flagsIndex];
	bit = 1;
	for(i = 0; i < bitCount; ++i)
	{
		if ( (flagsMask & bit) == 0 && (defaultMask & bit) != 0)
		{
			flagsMask |= bit;
			flags |= (defaultFlags & bit);
		}
		bit <<= 1;
	}
	termMode.TF[flagsIndex] = (short)flags;
	termMode.TM[flagsIndex] = (short)flagsMask;
	return;
}

// Help function
// set values not present to their defaults
public static void SetTermModeStrucDefaults(
	HTRMOD termMode
	)
{
int i;

	// terminal size
	for(i=0; i <= 3; ++i)
		if (termMode.TW[i] == 0)
			termMode.TW[i] = TermDefaultSizeTab[i];
	// cc keys
	for(i=0; i <=17; ++i)
		if (termMode.TK[i] == 0)
			termMode.TK[i] = TermDefaultKeysTab[i];
	// initialize flags/mask of the four mode groups
	SetTermModeFlagDefaults(termMode, 0, 12);
	SetTermModeFlagDefaults(termMode, 1, 13);
	// Group 2 has a default mask of 0, so this call changes nothing.
	SetTermModeFlagDefaults(termMode, 2, 6);
	SetTermModeFlagDefaults(termMode, 3, 4);
	// speed terminal input, output
	for(i=0; i <=1; ++i)
		if (termMode.TS[i] == 0)
			termMode.TS[i] = TermDefaultSpeedTab[i];
	return;
}

// help function
private static void FreeFwdStruc(
	HSSHFWD	forward
	)
{
	if (forward != null)
	{
		// allocated string
		forward.FA = null;			
		forward = null;
	}
	return;
}


private static HSSHFWD AllocFwdStruc() 
{ 
	return new HSSHFWD();
}


public static void FreeFwdArray( 
	HSSHFWD[] forwardStructArrayPtr
	, int count	// count of elements !!!
	)
{
int i;
	if (forwardStructArrayPtr == null)
		return;
	for(i=0; i<count; ++i)
		FreeFwdStruc(forwardStructArrayPtr[i]);
	return;
}

public static HSSHFWD[] IncFwdArray( 
	HSSHFWD[] array
	, int count	// count of elements !!!
	)
{
int i;
HSSHFWD[] newArray;
	if (array == null)
	{
		if(count > 0)
			return null;			// maybe error
		// first element
		return new HSSHFWD[1];	// clear
	}	
	else
	{
		// incrementing array size
		if (count <= 0)
			return null;			// bad parameter
		// The old slots are nulled before FreeFwdArray. Without that, FreeFwdStruc would clear FA
		// of entries that now live in newArray.
		newArray = new HSSHFWD[count+1];
		if (newArray == null)		// memory failed
			return null;
		for(i=0;i<count;++i)
		{
			newArray[i] = array[i];
			array[i] = null;
		}
		FreeFwdArray(array, count);
		return newArray;
	}
}



private static int ProcessFwdValue( 
	byte[]		spec, 
	int			spec_ofs,
	int 		spec_len,
	HSSHFWD[] fwd
	) 
{
int i, len, len2, len3, listen_port,	host_port, host_len;
byte[] host_copy=null;
HSSHFWD new_fwd;
int[] parsed_port = new int[1];


	if (spec == null || fwd == null)
		return -1;	// bad parameter
	// fwd[0] stays null on every error return, so callers have nothing to free.
	fwd[0] = null;

	i = 0;
	if ((len = spec_len) <= 0)
		return -8130;

	//get listen port number
	len2 = hstrhlp.parseIntegerPrefix(spec, spec_ofs + i, len, 3, parsed_port);
	listen_port = parsed_port[0];
	// Ports must be 1..65535; the high-word test rejects larger and negative values.
	if (len2 <= 0 || listen_port == 0 || (listen_port & 0xffff0000) != 0)
		return -8131;

	i += len2;
	if((len -= len2) <= 0)
		return -8130;

	//skip blanks and ':'
	i += hstrhlp.skipBlankChars( spec, spec_ofs + i, len, 4, ':');

	// find separator between local and server
	if((len = spec_len - i) <= 0)
		return -8130;

	len2 = hstrhlp.indexOfByte(spec, spec_ofs + i, len, (byte)':');
	// The first ':' after the host start wins, and '/' is tried only when no ':' is found.
	if(len2 < 0)	// not found ':'
	{
		len2 = hstrhlp.indexOfByte(spec, spec_ofs + i, len, (byte)'/');
		if(len2 < 0)	// not found '/'
			return -8130;
	}
	if(len2 == 0)		// immediately separator
		return -8130;

	// strip trailing white spaces
	len3 = hstrhlp.trailingWhitespaceLength(spec, spec_ofs + i, len2);
	if ((host_len = len2 - len3) <= 0)
		return -8130;

	// duplicate buffer
	if ((host_copy = hstrhlp.copyBoundedString(spec, spec_ofs + i, host_len)) == null)
		return -8132;

	i += (len2 ) + 1;
	len -= (len2 + 1);	// skip to next
	if (len <= 0)
		return -8130;
	// get host port
	len2 = hstrhlp.parseIntegerPrefix(spec, spec_ofs + i, len, 3, parsed_port);
	host_port = parsed_port[0];
	if (len2 <= 0 || host_port == 0 || (host_port & 0xffff0000) != 0)
		return -8133;

	// OK
	new_fwd = AllocFwdStruc();
	if (new_fwd == null)
		return -8134;
	new_fwd.FL = listen_port;
	new_fwd.FA = host_copy;
	new_fwd.FP = host_port;
	fwd[0] = new_fwd;	// OK, we have the result
	return 0;
}

private static int AllocSetFwdValues( 
byte[] host
, int ofs_host
, int port
, int local_port
, HSSHFWD[] fwd
) 
{
HSSHFWD new_fwd;
byte[] host_copy=null;

	if (host == null || fwd == null)
		return -1;	// bad parameter
	fwd[0] = null;

	if (hstring.byteLength(host, ofs_host) <= 0)
		return -8130;
	if ((host_copy = hstring.duplicateBytes(host, ofs_host)) == null)
		return -2;
	// save in buffer
	if((new_fwd = AllocFwdStruc()) == null)
		return -8134;
	new_fwd.FL = local_port;
	new_fwd.FA = host_copy;
	new_fwd.FP = port;
	fwd[0] = new_fwd;	// OK, we save the result
	return 0;
}


public static int ParseAddFwdValue( 
	HSSHCCFC config, 
	byte[] spec, 
	int spec_ofs,
	int spec_len,
	int remote, 
	int enable
	)
{
int count, result;
HSSHFWD[] forwards, newForward = new HSSHFWD[1];

	if ((result = ProcessFwdValue(spec, spec_ofs, spec_len, newForward)) != 0)
		return result;

	// The value is parsed before enable is checked, so bad syntax fails even inside a non-matching
	// host section.
	if (enable == 0)	// do not save, just free
	{
		FreeFwdStruc(newForward[0]);
		return 0;
	}

	// A non-zero remote selects RF/RC, otherwise LF/LC. Count and array are written back together
	// after the slot is filled.
	if(remote != 0)
	{
		count = config.RC;
		forwards = config.RF;
	}
	else
	{
		count = config.LC;
		forwards = config.LF;
	}

	// enlarge Forward array
	if((forwards = IncFwdArray( forwards, count)) == null)
	{
		FreeFwdStruc(newForward[0]);
		return -8111;
	}
	forwards[count++] = newForward[0];
	if(remote != 0)
	{
		config.RC = count;
		config.RF = forwards;
	}
	else
	{
		config.LC = count;
		config.LF = forwards;
	}
	return 0;
}


public static int AllocAddFwdValue( 
	HSSHCCFC config, 
	byte[] host, 
	int ofs_host, 
	int port, 
	int local_port, 
	int remote, 
	int enable
	)
{
int	count, result;
HSSHFWD[] forwards, newForward = new HSSHFWD[1];

	if ((result = AllocSetFwdValues(host, ofs_host, port, local_port, newForward)) != 0)
		return result;

	if (enable == 0)	// do not save, just free
	{
		FreeFwdStruc(newForward[0]);
		return 0;
	}

	if(remote != 0)
	{
		count = config.RC;
		forwards = config.RF;
	}
	else
	{
		count = config.LC;
		forwards = config.LF;
	}

	// enlarge Forward array
	if((forwards = IncFwdArray(forwards, count)) == null)
	{
		// free data
		FreeFwdStruc(newForward[0]);
		return -8111;
	}
	forwards[count++] = newForward[0];
	if(remote != 0)
	{
		config.RC = count;
		config.RF = forwards;
	}
	else
	{
		config.LC = count;
		config.LF = forwards;
	}
	return 0;
}


private static void FreeBit8PtrArray( // help function
	byte[][] bit8 
		, int count // count of elements !!!
	) 
{
int i;
	if (bit8 == null)
		return;
	for(i=0;i<count;++i)
		bit8[i] = null;	
	return;
}


public static void FreeKeyStrucPtrArray( // help function
HSSHKY[] keyStruc 
	, int count // count of elements !!!
) 
{
int	i;
	if (keyStruc == null)
		return;
	for(i=0;i<count;++i)
	{
		hsshkey.FreeSSHKeyStruc(keyStruc[i]); 
		keyStruc[i] = null;
	}
	return;
}




private static byte[][] AllocBit8PtrArray( // help function
int count // count of elements !!!
) 
{
	if (count <= 0)
		return null;
	return new byte[count][];
}


private static HSSHKY[] AllocKeyStrucPtrArray( // help function
int count // count of elements !!!
) 
{
	if (count <= 0)
		return null;
	return new HSSHKY[count];
}

// Help functions
private static byte[][] EnlargeBit8PtrArray( // help function
byte[][] array 
, int count // count of elements !!!
, int	newCount
) 
{
byte[][] newArray;
int	i;

	if (array == null)
		return AllocBit8PtrArray(newCount);
	if (count <= 0 || newCount <= count)
		return null;
	if ((newArray = AllocBit8PtrArray(newCount)) == null)	// memory failed
		return null;
	for(i=0;i<count;++i)
		newArray[i] = array[i];
	return newArray;
}


public static HSSHKY[] EnlargeKeyStrucPtrArray( // help function
	HSSHKY[] array, 
	int count, // count of elements !!!
	int	newCount
	) 
{
HSSHKY[] newArray;
int	i;

	if (array == null)
		return AllocKeyStrucPtrArray(newCount);
	if (count <= 0 || newCount <= count)
		return null;
	if ((newArray = AllocKeyStrucPtrArray(newCount)) == null)	// memory failed
		return null;
	for(i=0;i<count;++i)
	{
		newArray[i] = array[i];
		array[i] = null;	
	}
	return newArray;
}

public static int AddIdentityFileElement( 
HSSHCCFC config
, byte[] value
, int ofs_value
, int enable
) 
{
byte[] fileName;
byte[][] newNames;
HSSHKY[] newKeys;
int	count;

	if (config == null || value == null)
		return -1;

	if (hstring.byteLength(value, ofs_value) <= 0)
		return -8113;	// file without name

	// check values
	if (enable == 0)	// if disabled, do not save
		return 0;
	// get name memory
	if ((fileName = hstring.duplicateBytes(value, ofs_value)) == null)
		return -2;	// memory not present

	count = config.FC;
	// Config is changed only after both arrays have grown. On -8115 PN, PK and FC stay as they
	// were.
	if( (newNames = EnlargeBit8PtrArray(config.PN, count, count+1)) == null)
		return -8114;
	if((newKeys = EnlargeKeyStrucPtrArray(config.PK, count,count+1)) == null)
		return -8115;		// memory failed for this element
	
	newNames[count] = fileName;	// save it
	// PK[i] pairs with PN[i]; the key slot stays null here.
	newKeys[count++] = null; // new element is empty !!!
	config.FC = count;		// OK
	config.PN = newNames;
	config.PK = newKeys;

	return 0;
}


public static int EnlargeIdentityArrays( 
HSSHCCFC	config
, int	newSize 
) 
{
byte[][] newNames;
HSSHKY[] newKeys;
int	count;

	if (config == null)
		return -1;
	count = config.FC;
	if (newSize <= count)
		return -3;

	if((newNames = EnlargeBit8PtrArray(config.PN, count, newSize)) == null)
		return -8114;
	if((newKeys = EnlargeKeyStrucPtrArray(config.PK, count, newSize)) == null)
		return -8115;
	// FC becomes newSize even though the added name and key slots stay null.
	config.FC = newSize;
	config.PN = newNames;
	config.PK = newKeys;
	return 0;
}


public static void FreeClntConfigStruc(
	HSSHCCFC config
	)
{
int i;

	if (config == null)
		return;
	FreeFwdArray(config.LF, config.LC);
	config.LF = null;
	config.LC = 0;
	FreeFwdArray(config.RF, config.RC);
	config.RF = null;
	config.RC = 0;
	
	FreeTermModeStruc(config.TM);
	config.TM = null;
	// PN and PK share the single count FC.
	FreeBit8PtrArray(config.PN, config.FC);
	config.PN = null;
	FreeKeyStrucPtrArray(config.PK, config.FC);
	config.PK = null;
	config.FC = 0;
	// CS holds 22 string slots, indices 0..21, matching the highest string argument in
	// ParseCtlTab.
	for(i=0; i <= 21; i++)
		config.CS[i] = null;
	return;
}



public static HSSHCCFC AllocClntConfigStruc()
{
int i;
HSSHCCFC newConfig;
HTRMOD termMode;

	if((newConfig = new HSSHCCFC()) == null)
		return null;
	if ((termMode = AllocTermModeStruc()) == null)
	{
		newConfig = null;
		return null;
	}
	newConfig.TM = termMode;
	// -1 marks a number as not yet set; StoreCfgNumber and FillClntDefaultConfig depend on this.
	for(i=0; i <= 7; i++)
		newConfig.CN[i] = -1;
	return newConfig;
}

// Gets the next line to interpret
// result >= 0 length consumed, including the end of the returned line
// < 0 error
// *lineLen == 0 no line found
// empty lines and lines, which start with '#' are skipped,
// leading blanks, trailing blanks and comments are cut off
private static int GetNextConfigLine(
	byte[]		file_buffer,		
	int 		ofs_buffer,		
	int 		length,			
	// all other are output data
	int[] lineOfs,		// offset for this string
	int[] lineLen,		// length for this string
	int[] counter   	// if not null, incremented for each line read
	) 
{
int	line_advance = 0;
int	start_ofs = ofs_buffer;

int	line_start;
int	length_to_eol, left, i;
int[] out_eol = new int[1];


boolean interpret;

	if (file_buffer == null || lineOfs == null || lineLen == null)
		return -1;	// bad parameter

	lineOfs[0] = 0;	// nothing, end of line
	lineLen[0] = 0;	// nothing, end of line
	if (length <= 0)
		return 0;

	while(true)
	{
		// skip the line read in last operation
		ofs_buffer += line_advance;
		length -= line_advance;
		if ( length <= 0)
			return ofs_buffer - start_ofs;
		length_to_eol = hstrhlp.readLine(file_buffer, ofs_buffer, length, out_eol);
		if (length_to_eol < 0)
			//error
			return length_to_eol;
		line_advance = out_eol[0];

		if (line_advance <= 0) // eofline
			return ofs_buffer - start_ofs;

		if ( counter != null)
			++counter[0];	// count of lines

		// process line
		if (length_to_eol > 0 && file_buffer[ofs_buffer] != '#')
		{
			interpret = true;
			// skip first white spaces
			left = hstrhlp.skipBlankChars( file_buffer, ofs_buffer, length_to_eol, 0, 0);
			if(left >= length_to_eol)	// empty line
				continue;
	
			line_start = ofs_buffer + left;

			// get length without comment
			i = hstrhlp.indexOfByte(file_buffer, line_start, length_to_eol - left, (byte)'#');
			if ( i >= 0)
			{
				// '#' as the first non-blank character makes a comment line. A later '#' cuts the
				// line there, and trailing blanks before it are removed.
				if ( i == 0)
				{
					interpret = false;
				}
				else
				{
					i -= hstrhlp.trailingWhitespaceLength(file_buffer, line_start, i);
					if ( i <= 0 ) 		// full comment line
						interpret = false;
				}
			} 
			else
			{
				// delete white spaces at the end of the line
				i = (length_to_eol - left) - hstrhlp.trailingWhitespaceLength(file_buffer, line_start, length_to_eol - left);
			}

			if(interpret)
			{
				lineOfs[0] = line_start - start_ofs;
				lineLen[0] = i;
				return ofs_buffer + line_advance - start_ofs;
			}
		}
	} // while(true);
}
	

// Splits a line into parameter name and value,
// name and value may be separated by '='
private static int SplitConfigLine(
	byte[] stringBuf, 
	int strOfs, 
	int size, 
	int[] param_len, 
	int[] param_value_start,	// new value offset
	int[] param_value_len
) 
{
// The name ends at the first delimiter, and an optional '=' with blanks around it may follow. The
// value runs to the end of the line. Returns 0 even when no value is found, with param_value_len
// 0.
int i=0, skipped, original_ofs=strOfs;

	if (stringBuf == null || param_len == null 
		|| param_value_start == null || param_value_len == null)
		return -1;	// bad parameter
	param_len[0] = 0;
	param_value_start[0] = 0;
	param_value_len[0] = 0;

	if (size <= 0)
		return 0;
	i = hstrhlp.lengthUntilDelimiter ( stringBuf, strOfs, size, 2, 0);
	if (i <= 0)
		return 0;
	else
		param_len[0] = i;
	// skip to value
	strOfs += i;
	size -= i;
	if (size <= 0)
		return 0;
	skipped = hstrhlp.skipBlankChars( stringBuf, strOfs, size, 0, 0);
	strOfs += skipped;
	size -= skipped;
	
	if (size<= 0)
		return 0;
	if (stringBuf[strOfs] == '=')
	{
		++strOfs;
		if (--size <= 0)
			return 0;
		skipped = hstrhlp.skipBlankChars( stringBuf, strOfs, size, 0, 0);
		strOfs += skipped;
		size -= skipped;
		if ( size <= 0)
			return 0;
	}
	param_value_start[0] = strOfs - original_ofs;
	param_value_len[0] = size;
	return 0;
}

public static void StoreCfgFlag(
	HSSHCCFC config, 
	int                mask,
	int                flag,
	int                enable
	)
{
  // test enable
	if (enable != 0 && (config.Cm & mask) == 0)
	{
		config.Cm |= mask;
		config.Cf &= ~mask;
		config.Cf |= flag; 
	}
	return;
}

public static void StoreCfgNumber(
HSSHCCFC config, 
int     index,
int  number,
int      enable
)

{
	// check enable
	if (enable != 0 && config.CN[index] == -1)
		config.CN[index] = number;
	return;
}

public static void StoreCfgString(
	HSSHCCFC config, 
	int               index,
	byte[] string,
	int                enable
	)
{
	// check enable
	if (enable != 0 && config.CS[index] == null)
		config.CS[index] = string;
	return;
}

private static int ParseConfigLine( 
	// input parameters
	HSSHCCFC config, 
	byte[] hostName,
	int hostOfs,
	int hostLen,
	byte[] buff,
	int paramStartBufOfs,
	int paramLen,			
	int paramValueBufOfs,
	int	valueLen,			
	int[] enable	// in: store enabled, out: set by "host" lines
	)
{
int token, stringIx, local_result, flag_bits = 0, argument, store_enable;
byte kind, token_flags;
byte storedString[]=null;
int[] number = new int[1];
int[] proto_flags = new int[1];

	// The "host" line itself is always processed; only storing depends on the enable value from
	// the previous host line.
	store_enable = enable[0];

	if( (stringIx = hstrhlp.findStringIndex(buff, paramStartBufOfs, paramLen, ParamNamesTab, 0, 64, 1)) < 0 )
		return -8100; // unknown parameter name
	token = ParseCtlTab[stringIx];

	kind = (byte)token;
	token_flags = (byte)(token >> 8);
	argument = (token >> 16) & 0xffff;
	switch (kind)
	{
	case 0:		// yes/no
		if (valueLen <= 0)
			return -8101;
		// Plain yes/no entries search only the first 4 names, so "ASK" is rejected here. The
		// yes/no/ask entry searches all 5.
		stringIx = hstrhlp.findStringIndex(buff, paramValueBufOfs, valueLen, YesNoAskNameStrArray, 0, 4, 1);
		if (stringIx < 0)
			return -8102;
		// The decoded 0 or 1 lands at the flag's own bit, matching the 1 << argument mask.
		flag_bits = YesNoAskDecodeArray[stringIx] << argument;
		break;
	case 1:		// number
		if (valueLen <= 0)
			return -8103;
		if (hstrhlp.parseIntegerPrefix(buff, paramValueBufOfs, valueLen, 3, number) <= 0)
			return -8104;
		// token is reused for the number after kind, token_flags and argument have been taken from
		// it.
		token = number[0];
		break;
	case 2:		// string
	case 4:
		if (valueLen <= 0)
			return -8105;
		if ((storedString = hstrhlp.copyBoundedString(buff, paramValueBufOfs, valueLen)) == null)
			return -8106;
		break;
	case 3:
		if (valueLen <= 0)
			return -8107;
		if ((storedString = hstrhlp.copyBoundedString(buff, paramValueBufOfs, valueLen)) == null)
			return -8106;
		break;
	default:
		return -8108;
	}

	// Kind 3 and 4 entries all carry special processing; reaching here with them gives -8109.
	if (token_flags == 0)
	{
		switch (kind)		// simple data
		{
		case 0:
			StoreCfgFlag(config, 1 << argument, flag_bits, store_enable);
			return 0;
		case 1:
			StoreCfgNumber(config, argument, token, store_enable);		
			return 0;
		case 2:
			StoreCfgString(config, argument, storedString, store_enable);
			return 0;
		default:
			return -8109;
		}
	}
	// special processing
	local_result = hstring.byteLength(storedString,0);
	switch (token_flags)
	{
	case 1:		// protocol
		{
			int proto_result = hsshmisc.ProcessProtoCfg( storedString, 0, local_result, proto_flags);
			token = proto_flags[0];
			if (proto_result < 0 || token == 0)
				return -8124;
			if( (token & 3) != 0)
				return -8125;
			// Protocol goes to CN[4], the same slot a number would use.
			StoreCfgNumber(config, 4, token, store_enable);
			return 0;
		}
	case 2:		// not supported
	case 3:
	case 4:
	case 7:
		return -8112;
	case 5:		// ciphers
		if (hsshclib.CheckEncAlgorList(storedString, 0, local_result) != 0)
			return -8120;
		StoreCfgString(config, 6, storedString, store_enable);
		return 0;
	case 6:		// macs
		if (hsshclib.CheckHMacAlgorList(storedString, 0, local_result) != 0)
			return -8121;
		StoreCfgString(config, 7, storedString, store_enable);
		return 0;
	case 8:		// authentications
		if (hsshcon2.CheckAuthAlgorList(storedString, 0, local_result) != 0)
			return -8123;
		StoreCfgString(config, 15, storedString, store_enable);
		return 0;
	case 9:		// host key algorithms
		if (hsshkey.CheckKeyAlgorList(storedString, 0, local_result) != 0)
			return -8122;
		StoreCfgString(config, 16, storedString, store_enable);
		return 0;
	case 10:	// identity file
		return AddIdentityFileElement(config, storedString, 0, store_enable);
	case 11:	// forwardings
		// Argument 1 is "remoteforward", 2 is "localforward" and 3 is "dynamicforward". Dynamic
		// entries go to the local list with host "Socks4" and port 0.
		if (argument == 3)	// type socks4
		{
			if (hstrhlp.parseIntegerPrefix( storedString, 0, local_result, 3, number) <= 0)
				return -8131;
			if (number[0] <= 0 || (number[0] & 0xffff0000) != 0)
				return -8131;
			if ((local_result = AllocAddFwdValue( config, hstring.toByteArray("Socks4"), 0, 0, number[0], 0, store_enable)) != 0)
				return local_result;
		}
		else
		{
			local_result = ParseAddFwdValue( config, storedString, 0, local_result, (argument == 1) ? 1 : 0, store_enable);
			if (local_result != 0)
				return local_result;
		}
		return 0;
	case 12:	// yes/no/ask
		stringIx	= hstrhlp.findStringIndex(storedString, 0, local_result, YesNoAskNameStrArray, 0, 5, 1);
		if (stringIx < 0)
			return -8102;
		StoreCfgNumber(config, 6, YesNoAskDecodeArray[stringIx], store_enable);
		return 0;
	case 13:	// host, following lines are stored only if the host name matches
		// A non-matching host disables storing until the next host line. Lines before any host
		// line are stored, because enable starts at 1.
		enable[0] = 0;
		if (hstrhlp.wildcardMatch( hostName, hostOfs, hostLen, storedString, 0, local_result, 0) != 0)
			enable[0] = 1;
		return 0;
	case 14:	// address family
		stringIx = hstrhlp.findStringIndex(storedString, 0, local_result, AdrFamilyNameStrArray, 0, 3, 1);
		if (stringIx < 0)
			return -8126;	// wrong enums
		StoreCfgNumber(config, 7, AdrFamilyDecodeArray[stringIx], store_enable);
		return 0;
	default:
		return -8110;
	}
}




public static int ParseClntConfig( 
	byte[]		hostName,		// host name matched by "host" lines
	int 		hostOfs,		// host name offset
	int 		hostLen,		// host name length
	byte[]		cfgBuf,			// file to parse
	int 		cfgBufOfs,		// file buffer offset	
	int 		cfgBufLen,		// file size	
	int[] errorLine,	// ret
	HSSHCCFC[] resultConfig 	// ret
	)
{
	int ret = 0; // zero not error

int[] lineCount = new int[1];
int[] storeEnable = new int[1], lineOfs = new int[1], lineLen = new int[1], 
      paramNameLen = new int[1], valueOfs = new int[1], valueLen = new int[1];

int remainedLen;
int skipedLen = 0;

HSSHCCFC config;	

	if (cfgBuf == null || resultConfig == null)
		return -1;
	if (errorLine != null)
		errorLine[0] = 0;	// no error
	// A config passed in is extended, not replaced. On any error it is freed, including one
	// supplied by the caller.
	config = resultConfig[0];
	lineCount[0] = 0;
	if (config == null)
	{
		if ((config = AllocClntConfigStruc()) == null)
			return -8140;
	}
	storeEnable[0] = 1;
	remainedLen = cfgBufLen;
	do
	{
		cfgBufOfs += skipedLen;
		remainedLen -= skipedLen;
		if (remainedLen <= 0)
			break;

		if ((skipedLen = GetNextConfigLine(cfgBuf, cfgBufOfs, remainedLen, lineOfs, lineLen, lineCount)) < 0)
		{
			ret = skipedLen;
			break;
		}

		// A zero line length ends the loop with ret 0, so a buffer holding only comments parses
		// successfully.
		if (skipedLen == 0 || lineLen[0] == 0)	// end or line empty break
			break;			// end ret 0
		// pure line exist
		ret = SplitConfigLine(cfgBuf, cfgBufOfs + lineOfs[0], lineLen[0], paramNameLen
							, valueOfs, valueLen);
		
		if ( ret != 0)
			break;
		ret = ParseConfigLine(config, hostName, hostOfs,hostLen, cfgBuf, cfgBufOfs + lineOfs[0], paramNameLen[0], cfgBufOfs + lineOfs[0] + valueOfs[0], valueLen[0],  storeEnable);
	}  while (ret == 0);	// signal success

	if  (ret != 0)
	{
		if (errorLine != null)
			errorLine[0] = lineCount[0];
		FreeClntConfigStruc(config);
		return ret;			// error with parsing
	}
	// copy config to target
	resultConfig[0] = config;
	return 0;
}


public static int FillClntDefaultConfig(
	HSSHCCFC config
	)
{
int	i, bit, flags, mask;
// 0x218BF0 turns on bits 4-9, 11, 15, 16 and 21 for flags the file left unset; all other unset
// flags default to 0.
int	defaultFlags = 2198512;

	if (config == null)
		return -1;
	// flags not yet present get their defaults
	flags = config.Cf;
	mask = config.Cm;
	bit = 1;
	for(i=0; i < 32; ++i)
	{
		if ((mask & bit) == 0)
		{
			mask |= bit;
			flags |= defaultFlags & bit;
		}
		bit <<= 1;
	}
	config.Cf = flags;
	config.Cm = mask;
	// numbers
	for(i=0; i <= 7; ++i)
		if (config.CN[i] == -1)
			config.CN[i] = IntDefaultTab[i];

	// Bit 18 is the flag stored by "clearallforwardings".
	if((flags & 0x40000) != 0)	// clear all
	{
		// clear all (already added) forwardings
		FreeFwdArray(config.LF, config.LC);
		config.LF = null;
		config.LC = 0;
		FreeFwdArray(config.RF, config.RC);
		config.RF = null;
		config.RC = 0;
	}
	return 0;
}	
}
