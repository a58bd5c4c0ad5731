/*
 * Helpers for C-style byte strings kept in Java byte arrays, where a string starts at an offset
 * and ends at the first zero byte. byteLength finds that zero, and the length, copy, append,
 * compare and duplicate routines build on it. compareStrings and compareBounded pass the
 * byte-by-byte step to compareBytes. Bytes are compared and lowercased as unsigned values 0..255.
 */
package hob.hclib;

public class hstring
{

/**
 * Compares j bytes as unsigned values and returns -1 or 1 at the first difference, so 0x80 ranks
 * above 0x7F. A j of 0 or less gives 0 before any null check. Zero bytes are not treated as
 * terminators.
 */
public static int compareBytes( byte vp[], int i, byte vp1[], int i1, int j )
    {
    if(j<=0)
        return 0;

    if(vp==null || vp1==null)
        {
        if(vp==null && vp1==null)
            return 0;

        if(vp==null)
            return -1;

        return 1;
        }

    for(; j != 0; j--)
        {
        if(vp[i] != vp1[i1])
            {
            if((vp[i]&0xff)>(vp1[i1]&0xff))
                return 1;
            else
                return -1;
            }

        i++;
        i1++;
        }

    return 0;
    }

/**
 * The destination comes first and the source second, the reverse of System.arraycopy's argument
 * order.
 */
public static void copyBytes( byte vp[], int i, byte vp1[], int i1, int j )
    { System.arraycopy( vp1,i1, vp,i, j); }

/**
 * Writes k copies of the low byte of j from index i onward. A null array or k <= 0 writes nothing.
 */
public static void fillBytes( byte vp[], int i, int j, int k )
    {
    byte fillByte = ( byte )j;
    if(vp==null || k<=0)
        return;

    for(; k != 0; k--)
        vp[i++] = fillByte;
    }

/**
 * Counts the bytes from i up to the first zero. A zero must occur at or after i, or the scan
 * throws ArrayIndexOutOfBoundsException.
 */
public static int byteLength( byte vp[], int i )
    {
    int j = i;
    if(vp==null)
        return 0;

    for(; vp[i]!=0; i++);

    return( i-j );
    }

public static String readString( byte vp[], int i )
    { return( new String(vp,i,byteLength(vp,i)) ); }

/**
 * Keeps only the low 8 bits of each char and leaves one extra zero byte as the terminator. Null
 * yields a one-byte array.
 */
public static byte[] toByteArray( String esString )
    {
    int i;
    byte[] vp;

    i= (esString==null ? 0 : esString.length());
    vp = new byte[i+1];
    if(vp==null)
        return null;

    for(int k = 0; k<i; k++)
        vp[k] = (byte) esString.charAt(k);

    return(vp);
    }

/**
 * Text that Integer.parseInt rejects, including an empty string, yields 0.
 */
public static int readInt( byte vp[], int i )
    {
    int ret;
    String esString;

    esString= readString(vp,i);
    if(esString==null)
        return 0;

    try{ ret= Integer.parseInt(esString); }
    catch(NumberFormatException nfe){ return 0;}

    return ret;
    }

/**
 * Appends at most j bytes of the source string after the destination's terminator and writes a new
 * zero, returning the new length. For example, "ab" plus "cde" with j=2 copies "cd", writes zero
 * at i+4 and returns 4. An empty source leaves vp untouched.
 */
public static int appendBytes( byte vp[], int i, byte vp1[], int i1, int j )
    {
    if(vp==null || vp1==null || j<=0)
        return 0;

    int len = byteLength( vp,i );
    int len1 = byteLength( vp1,i1 );
    if(len1==0)
        return len;

    if(len1>j)
        len1= j;

    System.arraycopy(vp1,i1, vp,i+len, len1 );
    vp[i + len + len1]= 0;

    return( len+len1 );
    }

/**
 * Fills a field of length bytes. A shorter source is zero-padded, and a longer or equal one is cut
 * to length bytes with no terminator. For example, "abc" with length 5 copies 3, pads 2 and
 * returns 3. An empty source writes a single zero only.
 */
public static int copyBounded( byte vp[], int i, byte vp1[], int i1, int length )
    {
    if(vp==null || vp1==null || length<=0)
        return 0;

    int len1= byteLength(vp1,i1);
    if(len1==0)
        vp[i]=0;

    else if(len1<length)
        {
        System.arraycopy( vp1,i1, vp,i, len1);
        fillBytes( vp, i+len1, 0, length-len1 );
        }

    else
        {
        len1= length;
        System.arraycopy( vp1,i1, vp,i, length );
        }

    return len1;
    }

/**
 * Uses unsigned lexicographic order, with null ranked below non-null and empty below non-empty.
 * For "ab" against "abc", compareBytes over 2 bytes returns 0, so the shorter string gives -1.
 */
public static int compareStrings( byte vp[], int i, byte vp1[], int i1 )
    {
    int len;
    int len1;
    int n;

    if(vp==null || vp1==null)
        {
        if(vp==null && vp1==null)
            return 0;
        if(vp==null)
            return -1;

        return 1;
        }

    len = byteLength( vp, i );
    len1 = byteLength( vp1, i1 );

    if(len==0||len1==0)
        {
        if(len==0&&len1==0)
            return 0;

        if(len==0)
            return -1;

        return 1;
        }

    n=len;
    if(len1<n)
        n= len1;

    if((n= compareBytes(vp,i,vp1,i1,n))!=0)
        return(n);

    if(len==len1)
        return 0;

    if(len<len1)
        return -1;

    return 1;
    }

/**
 * Looks at no more than j bytes. With j=2, "abx" and "aby" are equal because both reach j. With
 * j=5, "ab" against "abc" falls through to the length test and gives -1. Nulls are ranked before j
 * is checked.
 */
public static int compareBounded(
    byte vp[], int i, byte vp1[], int i1, int j )
    {
    int len;
    int len1;
    int n;

    if(vp==null || vp1==null)
        {
        if(vp==null && vp1==null)
            return 0;

        if(vp==null)
            return -1;

        return 1;
        }

    if(j<=0)
        return 0;

    len= byteLength( vp, i );
    len1= byteLength( vp1, i1 );

    if(len==0||len1==0)
        {
        if(len==0&&len1==0)
            return 0;

        if(len==0)
            return -1;

        return 1;
        }

    n=len;
    if(len1<n)
        n= len1;
    if(n>j)
        n= j;

    if((n= compareBytes(vp,i,vp1,i1,n))!=0)
        return(n);

    if(len>=j && len1>=j)
        return 0;

    if(len==len1)
        return 0;
    if(len<len1)
        return -1;

    return 1;
    }

/**
 * Allocates length+1 bytes so the last byte stays zero as the terminator.
 */
public static byte[] duplicateBytes(
    byte vp[], int strPtr )
    {
    byte ret[];
    int length;

    if(vp==null)
        return null;

    length= byteLength( vp,strPtr );

    if((ret= new byte[ length+1 ])==null)
        return null;

    if(length!=0)
        System.arraycopy( vp,strPtr, ret,0, length);

    return ret;
    }

/**
 * Masking to 0..255 makes the value a Latin-1 code point for Character.toLowerCase, and the second
 * mask keeps the result within a byte.
 */
public static int toLowerByte( int c )
    {
    c&= 0xff;
    c=Character.toLowerCase((char)c);
    c&= 0xff;
    return c;
    }

public static void Strlower( byte[] vp, int strPtr )
    {
    int length = byteLength(vp,strPtr);

    for(;length!=0;length--,strPtr++)
        vp[strPtr]= (byte)toLowerByte( vp[strPtr]&0xff );
    }

/* character class flags, indexed by 7-bit character code */
private static String charTable=
    "\040\040\040\040\040\040\040\040\040\150\050\050\050\050\040\040"  /* 0x00-0x0F */ +
    "\040\040\040\040\040\040\040\040\040\040\040\040\040\040\040\040"  /* 0x10-0x1F */ +
    "\110\020\020\020\020\020\020\020\020\020\020\020\020\020\020\020"  /* 0x20-0x2F */ +
    "\204\204\204\204\204\204\204\204\204\204\020\020\020\020\020\020"  /* 0x30-0x3F */ +
    "\020\201\201\201\201\201\201\001\001\001\001\001\001\001\001\001"  /* 0x40-0x4F */ +
    "\001\001\001\001\001\001\001\001\001\001\001\020\020\020\020\020"  /* 0x50-0x5F */ +
    "\020\202\202\202\202\202\202\002\002\002\002\002\002\002\002\002"  /* 0x60-0x6F */ +
    "\002\002\002\002\002\002\002\002\002\002\002\020\020\020\020\040"  /* 0x70-0x7F */;

public static int isAlnum( int c )
    {
    // Rejects values outside 0..127, which also keeps charAt inside the 128-entry table.
    if((c & ~127)!=0) return 0;
    if((charTable.charAt(c)&7)!=0) return 1;
    return 0;
    }

public static int isAlpha( int c )
    {
    if ((c & ~127)!=0) return 0;
    if ((charTable.charAt(c)&3)!=0) return 1;
    return 0;
    }

public static int isXDigit( int c )
    {
    if((c & ~127)!=0) return 0;
    if((charTable.charAt(c)&0x80)!=0) return 1;
    return 0;
    }

}
