/*
 * Represents a 128-bit identifier as two signed longs and converts it to and from 32-char
 * lowercase hex text, 16-byte big-endian binary in byte or char arrays, and raw byte arrays. The
 * static copy/parse helpers are paired: copyGuidIntoBuffer pairs with the parseHex methods, and
 * copyBinaryGuidIntoBuffer with parseBinaryCharArray for the same array type. toBytes,
 * toByteArray, copyBinaryGuidIntoBuffer(byte[]) and readGuidFromBytes all use one byte layout,
 * part1 first. The no-argument constructor mixes a shared Random with the clock, and equality,
 * hashing and ordering use both parts.
 */
package com.sap.smd.server.util;

import java.io.Serializable;
import java.util.Random;

/** fast alternative to the java.rmi.server.UID class or SAP Core.Util.Guid class */
public class Guid implements Serializable {
  private static final long serialVersionUID = 597921345902483901L;

  /**
   * Lookup from a character code to its hex digit value; only the 22 hex digit characters are set,
   * so every other code below 255 maps to 0.
   */
  static final int[] s_digitsForChar = new int[255];

  static {
    for (char i = '0'; i <= '9'; i++) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }
    for (char i = 'a'; i <= 'f'; i++) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }
    for (char i = 'A'; i <= 'F'; i++) {
      s_digitsForChar[i] = Character.digit(i, 16);
    }
  }
  // '0' -> 0,
  // 'a' -> 10,
  // 'A' -> 10
  // 'f' -> 15
  // 'F' -> 15

  static final char[] s_digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
      'd', 'e', 'f' };

  /**
   * Writes exactly 16 lowercase hex digits, filling from the right one nibble at a time; e.g. l =
   * 0x1F puts 'f' at offset+15, '1' at offset+14 and '0' in the other 14 slots.
   */
  private static final void copyHexStringIntoBuffer(char[] buf, int offset, long l) {
    offset += 16;
    for (int i = 0; i < 16; i++) {
      buf[--offset] = s_digits[(int) (l & 0x0F)];
      l >>>= 4;
    }
  }

  /**
   * Stores each byte of l, most significant first, as one char in the range 0..255, so 8 chars
   * hold the long; parseBinaryLong(char[]) reverses this.
   */
  private static final void copyBinaryStringIntoBuffer(char[] buf, int offset, long l) {
    buf[offset++] = (char) (l >>> 56 & 0xFF);
    buf[offset++] = (char) (l >>> 48 & 0xFF);
    buf[offset++] = (char) (l >>> 40 & 0xFF);
    buf[offset++] = (char) (l >>> 32 & 0xFF);
    buf[offset++] = (char) (l >>> 24 & 0xFF);
    buf[offset++] = (char) (l >>> 16 & 0xFF);
    buf[offset++] = (char) (l >>> 8 & 0xFF);
    buf[offset] = (char) (l & 0xFF);
  }

  /**
   * Same big-endian 8-byte layout as copyBytesIntoBuffer, written forward instead of backward.
   */
  private static final void copyBinaryStringIntoBuffer(byte[] buf, int offset, long l) {
    buf[offset++] = (byte) (l >>> 56 & 0xFF);
    buf[offset++] = (byte) (l >>> 48 & 0xFF);
    buf[offset++] = (byte) (l >>> 40 & 0xFF);
    buf[offset++] = (byte) (l >>> 32 & 0xFF);
    buf[offset++] = (byte) (l >>> 24 & 0xFF);
    buf[offset++] = (byte) (l >>> 16 & 0xFF);
    buf[offset++] = (byte) (l >>> 8 & 0xFF);
    buf[offset] = (byte) (l & 0xFF);
  }

  public static final String longToHexString(long l) {
    char[] buf = new char[16];
    copyHexStringIntoBuffer(buf, 0, l);
    return new String(buf);
  }

  public static final String longToHexString(Long l) {
    char[] buf = new char[16];
    copyHexStringIntoBuffer(buf, 0, l);
    return new String(buf);
  }

  /**
   * Fills 32 chars starting at offset: part1 in the first 16, part2 in the next 16, the same text
   * as toHexString.
   */
  public static final void copyGuidIntoBuffer(char[] buf, int offset, Guid guid) {
    copyHexStringIntoBuffer(buf, offset, guid.m_part1);
    copyHexStringIntoBuffer(buf, offset + 16, guid.m_part2);
  }

  /**
   * Fills 16 chars: part1 in the first 8 and part2 in the next 8, each char carrying one byte.
   */
  public static final void copyBinaryGuidIntoBuffer(char[] buf, int offset, Guid guid) {
    copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
    copyBinaryStringIntoBuffer(buf, offset + 8, guid.m_part2);
  }

  public static final void copyBinaryGuidIntoBuffer(byte[] buf, int offset, Guid guid) {
    copyBinaryStringIntoBuffer(buf, offset, guid.m_part1);
    copyBinaryStringIntoBuffer(buf, offset + 8, guid.m_part2);
  }

  /**
   * Writes the long big-endian by filling from offset+7 back to offset; e.g. 0x0102 gives six zero
   * bytes followed by 1, 2.
   */
  private static final void copyBytesIntoBuffer(byte[] buf, int offset, long lll) {
    offset += 8;
    for (int i = 0; i < 8; i++) {
      buf[--offset] = (byte) (lll & 0xFF);
      lll >>>= 8;
    }
  }

  /**
   * Reads 32 hex characters from index 0 with no check; a character that is not a hex digit reads
   * as 0.
   */
  public static final Guid parseHexString(String s) {
    return new Guid(parseLongHex(s, 0), parseLongHex(s, 16));
  }

  /**
   * Decodes the 32 characters starting at beginIndex, part1 from the first 16 and part2 from the
   * next 16.
   */
  public static final Guid parseHexCharArray(char[] s, int beginIndex, int endIndex) {
    return new Guid(parseLongHex(s, beginIndex), parseLongHex(s, beginIndex + 16));
  }

  public static final Guid parseHexByteArray(byte[] s, int beginIndex) {
    return new Guid(parseLongHex(s, beginIndex), parseLongHex(s, beginIndex + 16));
  }

  /**
   * Reads 16 chars written by copyBinaryGuidIntoBuffer(char[]): 8 for part1 then 8 for part2.
   */
  public static final Guid parseBinaryCharArray(char[] s, int beginIndex) {
    long x1 = 0, x2 = 0;
    x1 = parseBinaryLong(s, beginIndex);
    x2 = parseBinaryLong(s, beginIndex + 8);
    return new Guid(x1, x2);
  }

  public static final Guid parseBinaryCharArray(byte[] s, int beginIndex) {
    long x1 = 0, x2 = 0;
    x1 = parseBinaryLong(s, beginIndex);
    x2 = parseBinaryLong(s, beginIndex + 8);
    return new Guid(x1, x2);
  }

  /**
   * Shifts the result left 4 bits per character and ORs in the digit value; e.g.
   * "000000000000001f" gives 0x1 then 0x1F, so 31.
   */
  private static long parseLongHex(String s, int beginIndex) {
    long result = 0;
    for (int i = beginIndex, max = i + 16; i < max;) {
      result <<= 4;
      result |= s_digitsForChar[s.charAt(i++)];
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
      result |= s_digitsForChar[s[i++]];
    }
    return result;
  }

  /**
   * Chars are not masked because copyBinaryStringIntoBuffer keeps every char within 0..255.
   */
  private static long parseBinaryLong(char[] s, int beginIndex) {
    return (long) s[beginIndex] << 56 | (long) s[beginIndex + 1] << 48
        | (long) s[beginIndex + 2] << 40 | (long) s[beginIndex + 3] << 32
        | (long) s[beginIndex + 4] << 24 | (long) s[beginIndex + 5] << 16
        | (long) s[beginIndex + 6] << 8 | (long) s[beginIndex + 7];

  }

  /**
   * Each byte is masked with 0xFF before shifting so a negative byte such as -1 contributes 255
   * instead of sign-extending over the higher bytes.
   */
  private static long parseBinaryLong(byte[] s, int beginIndex) {
    return (long) (s[beginIndex] & 0xFF) << 56 | (long) (s[beginIndex + 1] & 0xFF) << 48
        | (long) (s[beginIndex + 2] & 0xFF) << 40 | (long) (s[beginIndex + 3] & 0xFF) << 32
        | (long) (s[beginIndex + 4] & 0xFF) << 24 | (long) (s[beginIndex + 5] & 0xFF) << 16
        | (long) (s[beginIndex + 6] & 0xFF) << 8 | (long) (s[beginIndex + 7] & 0xFF);

  }

  /**
   * Reads 8 bytes big-endian from the array, missing bytes past the end count as zero.
   */
  public static long fillLongFromByteArray(byte[] array, int offset) {
    // Example: a 4-byte array 01 02 03 04 read at offset 0 shifts in those four bytes and then
    // four zeros, giving 0x0102030400000000.
    long l = 0;
    int index = -1;
    for (int i = 0; i < 8; i++) {
      index = offset + i;
      if (index < array.length) {
        l = l << 8 | (array[index] & 0xFF);
      } else {
        l = l << 8 | 0; // add zero
      }
    }
    return l;
  }

  /** please access these members directly */
  protected long m_part1;
  protected long m_part2;

  /**
   * Takes the two halves as given; part1 is the high half in hex and binary output and in
   * compareTo.
   */
  public Guid(long part1, long part2) {
    m_part1 = part1;
    m_part2 = part2;
  }

  /**
   * Used to fill a new newly created Guid object with data
   */
  private Guid(byte[] array, int offset) {
    // Delegates to fillFromByteArray, so a short array leaves the missing bytes as zero instead of
    // throwing.
    fillFromByteArray(array, offset);
  }

  /**
   * Used to read a new Guid object from the byte array and offset supplied
   */
  public static Guid readGuidFromBytes(byte[] array, int offset) {
    // A null array yields null instead of a Guid.
    if (array == null) {
      return null;
    }

    return new Guid(array, offset);
  }

  /**
   * globally unique value... in 2^127 cases, otherwise the least significant bits will still be
   * unique
   */
  static Random s_rndm = new Random();

  public Guid() {
    // part1 is a random long; part2 ORs a random int moved up to bit 40 and above with the current
    // time in milliseconds in the low bits.
    this(s_rndm.nextLong(), ((long) s_rndm.nextInt()) << 40 | System.currentTimeMillis());
  }

  public Guid(int part1_high, int part1_low, int part2_high, int part2_low) {
    // The low ints are masked with 0xFFFFFFFFL so sign extension does not overwrite the high half;
    // e.g. part1_high 0 and part1_low -1 give 0x00000000FFFFFFFF, not -1.
    this((long) part1_high << 32 | part1_low & 0xFFFFFFFFL, (long) part2_high << 32 | part2_low
        & 0xFFFFFFFFL);
  }

  /**
   * Gives the 32-char lowercase hex form, the form parseHexString reads.
   */
  public final String toString() {
    return toHexString();
  }

  /**
   * Cached hash; transient, so it is 0 after deserialization and recomputed on first use.
   */
  private transient int m_hashCode;

  public final int hashCode() {
    // XORs the four 32-bit halves; a result of exactly 0 is not distinguished from the unset cache
    // and is recomputed on each call.
    if (m_hashCode == 0) {
      m_hashCode = ((int) m_part1 ^ (int) (m_part1 >> 32) ^ (int) m_part2 ^ (int) (m_part2 >> 32));
    }
    return m_hashCode;
  }

  /**
   * A non-Guid argument fails the cast and a null argument fails on the field access; both
   * exceptions are caught and give false.
   */
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    try {
      Guid guid2 = (Guid) o;
      return guid2.m_part1 == this.m_part1 && guid2.m_part2 == this.m_part2;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Compares both halves; null gives false.
   */
  public final boolean equals(Guid guid2) {
    if (guid2 != null) {
      return guid2.m_part1 == this.m_part1 && guid2.m_part2 == this.m_part2;
    } else {
      return false;
    }
  }

  /**
   * A null argument goes to compareTo(Guid) and yields 1; a non-Guid fails the cast and also
   * yields 1.
   */
  public final int compareTo(Object o) {
    if (this == o) {
      return 0;
    }
    try {
      Guid guid2 = (Guid) o;
      return compareTo(guid2);
    } catch (Exception e) {
    }

    return 1;
  }

  /**
   * Orders by part1 then part2 using signed comparison, so a part with its top bit set sorts
   * before one with it clear.
   */
  public final int compareTo(Guid guid2) {
    if (guid2 != null) {
      if (m_part1 < guid2.m_part1) {
        return -1;
      }
      if (m_part1 > guid2.m_part1) {
        return 1;
      }
      if (m_part2 == guid2.m_part2) {
        return 0;
      }
      if (m_part2 < guid2.m_part2) {
        return -1;
      }
      return 1;
    } else {
      return 1;
    }
  }

  /**
   * part1 fills the first 16 hex digits and part2 the last 16.
   */
  public final String toHexString() {
    char[] buf = new char[32];
    copyHexStringIntoBuffer(buf, 0, m_part1);
    copyHexStringIntoBuffer(buf, 16, m_part2);
    return new String(buf);
  }

  /**
   * Writes 16 bytes into the caller's buffer at offset and returns that same buffer.
   */
  public final byte[] toByteArray(byte[] buf, int offset) {
    copyBytesIntoBuffer(buf, offset, m_part1);
    copyBytesIntoBuffer(buf, offset + 8, m_part2);
    return buf;
  }

  /**
   * Same layout as toByteArray in a fresh 16-byte array, readable by readGuidFromBytes.
   */
  public final byte[] toBytes() {
    byte[] buf = new byte[16];
    copyBytesIntoBuffer(buf, 0, m_part1);
    copyBytesIntoBuffer(buf, 8, m_part2);
    return buf;

  }

  /**
   * Each half comes from 8 bytes big-endian; bytes past the end of the array count as zero.
   */
  protected void fillFromByteArray(byte[] array, int offset) {
    m_part1 = fillLongFromByteArray(array, offset);
    m_part2 = fillLongFromByteArray(array, offset + 8);
  }

  /**
   * Main method for testing
   * 
   * @param args
   */
  public static void main(String[] args) {
    try {
      // Builds 100 * 1000 Guids of 32 hex chars each in one 3,200,000-char buffer, parses them
      // back, and prints the elapsed milliseconds.
      int IL = 100, JL = 1000, GL = 32;
      long time = System.currentTimeMillis();
      char[] buf = new char[IL * JL * GL];
      int pos = 0;
      for (int i = 0; i < IL; i++) {
        for (int j = 0; j < JL; j++) {
          Guid g = new Guid(i, j);
          copyGuidIntoBuffer(buf, pos, g);
          pos += GL;
        }
      }
      for (int offset = 0; offset < buf.length; offset += GL) {
        parseHexCharArray(buf, offset, offset + GL);
      }
      System.out.println("TIME " + (System.currentTimeMillis() - time));
    } catch (Exception e) {
      e.printStackTrace();
    }
    while (true) {

    }
  }

  public long part1() {
    return m_part1;
  }

  public long part2() {
    return m_part2;
  }

}
