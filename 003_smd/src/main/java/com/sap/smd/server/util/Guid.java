/*
 * Holds a 128-bit identifier as two longs and converts it to and from 32-character lowercase hex
 * text, 16-byte big-endian arrays and 16-char arrays with one byte per char. Hex parsing uses the
 * static s_digitsForChar table filled once in the static initializer, and hex output uses
 * s_digits. Every parse and copy method works at a caller-given offset with no bounds or format
 * checks, so buffers must hold 32 hex units or 16 binary units from there. Ordering compares part1
 * first, then part2, as signed longs.
 */
package com.sap.smd.server.util;

import java.io.Serializable;
import java.util.Random;

/**
 * A Guid is an identifier built from a random long, a random int and the
 * current time. It supports the standard java methods such as compareTo
 * and equals.<br>
 * Guid is represented internally as 2 long values to improve memory consumption
 * and performance.
 * <br>
 * <br><b>ATTENTION</b> This Guid does not validate the input parameters in the
 * constructors. The Guid() constructor always generates a Guid, the
 * Guid(long, long) must be used by the programmer with care!
 * <br>
 *
 */
public class Guid implements Serializable {

	private static final long serialVersionUID = 597921345902483901L;

	
	// All characters are ascii chars. I assume here that ascii is a subset
	// of UTF-16, so the substing of 2 bytes of a char, giving us
	// as a result a byte is the same as taking the whole ascii char.
	// Probably this is not always correct.
	static final int[] s_digitsForChar = new int[255];
	static final char[] s_digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	static byte[] s_intbuffer = new byte[16];
	/**
	 * One generator shared by every no-argument constructor call.
	 */
	static Random s_rndm = new Random(); 

	static {
		// Only '0'-'9', 'a'-'f' and 'A'-'F' get values; every other index up to 254 stays 0, so
		// such characters parse as 0, and codes of 255 or more fail with an index exception.
		for (char i = '0'; i <= '9'; i++)
			s_digitsForChar[i] = Character.digit(i, 16);
		for (char i = 'a'; i <= 'f'; i++)
			s_digitsForChar[i] = Character.digit(i, 16);
		for (char i = 'A'; i <= 'F'; i++)
			s_digitsForChar[i] = Character.digit(i, 16);
	}

	
	protected long m_part1;
	protected long m_part2;
	
	/**
	 * Cached by hashCode; transient, so it is computed again after deserialization.
	 */
	private transient int m_hashCode;

	
	/**
	 * Writes exactly 16 lowercase hex digits with the least significant nibble rightmost, keeping
	 * leading zeros: 255 becomes "00000000000000ff".
	 */
	private static final void copyHexStringIntoBuffer(char[] buf, int offset, long l) {
		offset += 15;
		for (int i = 0; i < 16; i++) {
			buf[offset--] = s_digits[(int) (l & 0xF)];
			l >>>= 4;
		}
	}

	public static final String longToHexString(long l) {
		char[] buf = new char[16];
		copyHexStringIntoBuffer(buf,0,l);
		return new String(buf);
	}
	
	public static final String longToHexString(Long l) {
		char[] buf = new char[16];
		copyHexStringIntoBuffer(buf,0,l.longValue());
		return new String(buf);
	}
			
		

	
	
	/**
	 * Each of the 8 chars holds one byte of the value, most significant first, in the range 0 to
	 * 255.
	 */
	private static final void copyBinaryStringIntoBuffer(char[] buf, int offset, long l) {
		buf[offset++] = (char) (l >>> 56 & 0xff);
		buf[offset++] = (char) (l >>> 48 & 0xff);
		buf[offset++] = (char) (l >>> 40 & 0xff);
		buf[offset++] = (char) (l >>> 32 & 0xff);
		buf[offset++] = (char) (l >>> 24 & 0xff);
		buf[offset++] = (char) (l >>> 16 & 0xff);
		buf[offset++] = (char) (l >>>  8 & 0xff);
		buf[offset  ] = (char) (l >>>  0 & 0xff);
	}
	
	

	private static final void copyBinaryStringIntoBuffer(byte[] buf, int offset, long l) {
		buf[offset++] = (byte) (l >>> 56 & 0xff);
		buf[offset++] = (byte) (l >>> 48 & 0xff);
		buf[offset++] = (byte) (l >>> 40 & 0xff);
		buf[offset++] = (byte) (l >>> 32 & 0xff);
		buf[offset++] = (byte) (l >>> 24 & 0xff);
		buf[offset++] = (byte) (l >>> 16 & 0xff);
		buf[offset++] = (byte) (l >>>  8 & 0xff);
		buf[offset  ] = (byte) (l >>>  0 & 0xff);
	}
	

	
	public static final void copyGuidIntoBuffer(char[] buf, int offset, Guid guid) {
		copyHexStringIntoBuffer(buf, offset, guid.m_part1);
		copyHexStringIntoBuffer(buf, offset+16, guid.m_part2);
	}
	
	public static final void copyBinaryGuidIntoBuffer(char[] buf, int offset, Guid guid) {
		copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
		copyBinaryStringIntoBuffer(buf, offset+8, guid.m_part2);
	}
	
	public static final void copyBinaryGuidIntoBuffer(byte[] buf, int offset, Guid guid) {
		copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
		copyBinaryStringIntoBuffer(buf, offset+8, guid.m_part2);
	}	
	
	/**
	 * Same big-endian layout as the byte version of copyBinaryStringIntoBuffer, filled from the
	 * last position backwards.
	 */
	private static final void copyBytesIntoBuffer(byte[] buf, int offset, long lll) {
		offset += 7;
		long l=lll;
		for (int i = 0; i < 8; i++) {
			buf[offset--] = (byte) (l & 0xFF);
			l >>>= 8;
		}
	}
	
	/**
	 * Parsing a hex string will give a guid
	 * @param s String containing hexadecimal digits representing a Guid
	 */
	public static final Guid parseHexString(String s) {
		// Characters 0-15 become part1 and 16-31 part2, so the string needs at least 32
		// characters.
		return new Guid(parseLongHex(s, 0), parseLongHex(s, 16));
	}
	
	public static final Guid parseHexCharArray(char[] s, int beginIndex, int endIndex) {
		// Only beginIndex is used; the 32 characters starting there are parsed.
		return new Guid(parseLongHex(s, beginIndex), parseLongHex(s, beginIndex+16));
	}
	
	public static final Guid parseHexByteArray(byte[] s, int beginIndex) {
		return new Guid(parseLongHex(s, beginIndex),parseLongHex(s,beginIndex+16));
	}
	
	public static final Guid parseBinaryCharArray(char[] s, int beginIndex) {
		long x1=0;
		x1=Guid.parseBinaryLong(s,beginIndex);
		return new Guid(x1, parseBinaryLong(s,beginIndex+8));
	}
	
	public static final Guid parseBinaryCharArray(byte[] s, int beginIndex) {
		long x1=0;
		x1=Guid.parseBinaryLong(s,beginIndex);
		return new Guid(x1, parseBinaryLong(s,beginIndex+8));
	}
	
	
	/**
	 * Reads 8 bytes big-endian; positions past the array end count as zero bytes at the low end,
	 * so {0x12, 0x34} from offset 0 gives 0x1234000000000000.
	 */
	public static long fillLongFromByteArray(byte[] array, int offset){
		long l = 0;
		for (int i = 0; i < 8; i++) {
			int index = offset+i;
			if (index< array.length) {
				l = l << 8 | array[index] & 0x00FF;
			} else {
				l = l << 8 | 0x0000;
			}
		}
		return l;
	}
	
	public Guid(long part1, long part2) {
		m_part1 = part1;
		m_part2 = part2;
	}
	
	private Guid(byte[] array, int offset) {
		fillFromByteArray(array, offset);
	}
	
	
	public static Guid readGuidFromBytes(byte[] array, int offset) {
		if (array==null) return null;
		return new Guid(array,offset);
	}
		

	/**
	 * Generates a guid from a random long, and a random int shifted
	 * above the current time in millis.
	 */
	public Guid() {
	  // part1 is random; part2 has the current time in millis in its low bits, ORed with a random
	  // int shifted up by 40 bits.
	  this(
				s_rndm.nextLong() ,
				((long)s_rndm.nextInt() << 40) |
				System.currentTimeMillis()
	  );
	}

	public Guid(int part1_high, int part1_low, int part2_high, int part2_low) {
		// Low ints are masked to 32 bits so their sign does not spread into the high half:
		// part1_high 0 with part1_low -1 gives 0x00000000FFFFFFFF, not -1.
		this(((long) part1_high << 32) | ((long) part1_low & 0xFFFFFFFFL),
		     ((long) part2_high << 32) | ((long) part2_low & 0xFFFFFFFFL)
		    );
	}

	public final String toString() {
		return toHexString();
	}

	public final int hashCode() {
		// XOR of the four 32-bit halves of the two parts; a result of 0 is not remembered and is
		// computed again on every call.
		if (m_hashCode == 0)
			m_hashCode = (int) m_part1 ^ (int) (m_part1 >> 32) ^ (int) m_part2 ^ (int) (m_part2 >> 32);
		return m_hashCode;
	}

	public final boolean equals(Object o) {
		if (o == null)
			return false;
		else if (this == o)
			return true;
		else
			try {
				// A non-Guid argument throws ClassCastException here, which is caught and turned
				// into false.
				Guid guid2 = (Guid) o;
				return guid2.m_part1 == m_part1 && guid2.m_part2 == m_part2;
			} catch (Exception e) {
				return false;
			}
	}

	public final boolean equals(Guid guid2) {
		if (guid2 != null) {
			return guid2.m_part1 == m_part1 && guid2.m_part2 == m_part2;
		} else
			return false;
	}

	public final int compareTo(Object o) {
		if (this == o)
			return 0;
		else
			try {
				Guid guid2 = (Guid) o;
				return compareTo(guid2);
			} catch (Exception e) {
				// Both null and non-Guid arguments yield 1.
				return 1;
			}
	}

	/**
	 * Comparison is signed, so a part1 of -1 sorts before 0.
	 */
	public final int compareTo(Guid guid2) {
		if (guid2 != null) {
			if (m_part1 < guid2.m_part1)
				return -1;
			else if (m_part1 > guid2.m_part1)
				return 1;
			else if (m_part2 == guid2.m_part2)
				return 0;
			else if (m_part2 < guid2.m_part2)
				return -1;
			else
				return 1;
		} else
			return 1;
	}

	/**
	 * Gives the same 32 characters as copyGuidIntoBuffer, part1 first.
	 */
	public final String toHexString() {
		char[] buf = new char[32];
		copyHexStringIntoBuffer(buf, 0, m_part1);
		copyHexStringIntoBuffer(buf, 16, m_part2);
		return new String(buf);
	}

	/**
	 * Writes 16 bytes at offset and returns the array the caller passed.
	 */
	public final byte[] toByteArray(byte[] buf, int offset) {
		copyBytesIntoBuffer(buf,offset,m_part1);
		copyBytesIntoBuffer(buf,offset+8,m_part2);
		return buf;
	}
	
	public final byte[] toBytes() {
		byte[] buf = new byte[16];
		copyBytesIntoBuffer(buf,0,m_part1);
		copyBytesIntoBuffer(buf,8,m_part2);
		return buf;
	}
	
	private static long parseLongHex(String s, int beginIndex) {
		long result = 0;
		// Each step shifts in four bits, so "00000000000000ff" yields 255.
		for (int i = beginIndex, max = i + 16; i < max;) {
			result <<= 4;
			result |= s_digitsForChar[(int) s.charAt(i++)];
		}
		return result;
	}

	private static long parseLongHex(char[] s, int beginIndex) {
		long result = 0;
		for (int i = beginIndex, max = i + 16; i < max;) {
			result <<= 4;
			result |= s_digitsForChar[s[i++]];
		}
		return result;
	}
	
	private static long parseLongHex(byte[] s, int beginIndex) {
		long result = 0;
		for (int i = beginIndex, max = i + 16; i < max;) {
			result <<= 4;
			// Byte values index the table directly, so a negative byte fails with an index
			// exception.
			result |= s_digitsForChar[s[i++]];
		}
		return result;
	}	
	
	private static long parseBinaryLong(char[] s, int beginIndex) {
		return (
 			((long) s[beginIndex]  << 56) + 
 			((long) s[beginIndex+1]  << 48) + 
 			((long) s[beginIndex+2]  << 40) + 
			((long) s[beginIndex+3]  << 32) + 
			((long) s[beginIndex+4]  << 24) + 
			((long) s[beginIndex+5]  << 16) + 
			((long) s[beginIndex+6]  <<  8) + 
			(s[beginIndex+7]) 
		);
	}
	
	private static long parseBinaryLong(byte[] s, int beginIndex) {
		// Masking with 0xFFL keeps negative bytes from sign-extending over the higher bytes.
		return ( 
			((s[beginIndex]   & 0xFFL) << 56) | 
			((s[beginIndex+1] & 0xFFL) << 48) |
			((s[beginIndex+2] & 0xFFL) << 40) | 
			((s[beginIndex+3] & 0xFFL) << 32) | 
			((s[beginIndex+4] & 0xFFL) << 24) | 
			((s[beginIndex+5] & 0xFFL) << 16) |
			((s[beginIndex+6] & 0xFFL) <<  8) | 
			(s[beginIndex+7]  & 0xFFL) );
	}
	
	/**
	 * Fills this guid from the given bytes.
	 * @param array contains the guid's bits
	 * @param offset the position first byte of the guid. 
	 */
	protected void fillFromByteArray(byte[] array, int offset) {
		// Bytes past the array end read as zero, as in fillLongFromByteArray.
		m_part1 = fillLongFromByteArray(array,offset);
		m_part2 = fillLongFromByteArray(array,offset+8);
	}



	/**
	 * Timing run: writes 100,000 Guids as hex into one char buffer, parses them back and prints
	 * the elapsed milliseconds.
	 */
	public static void main(String[] args) {

		try {

			int IL,JL,GL;
			IL=100;
			JL=1000;
			GL=32;
			{
		
				long time = System.currentTimeMillis();
			
				char[] buf = new char[IL*JL*GL];
				int pos=0; 
		
				for (int i=0;i<IL;i++)
				for (int j=0;j<JL;j++)
				{
					Guid g = new Guid((long)i,(long)j);
					copyGuidIntoBuffer(buf,pos,g);
					pos+=GL;
				}
			
				for (int offset=0;offset<buf.length;offset+=GL)
				{
					Guid.parseHexCharArray(buf,offset,offset+GL);
				}
							
				System.out.println("TIME " + (System.currentTimeMillis() -time));
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		  while(true){}
	}

	public long part1(){
		return m_part1;
	}

	public long part2(){
		return m_part2;
	}


}
