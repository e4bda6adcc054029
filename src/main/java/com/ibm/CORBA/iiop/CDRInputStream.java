/* The CDR decoder. */
package com.ibm.CORBA.iiop;

import java.nio.charset.Charset;

import org.omg.CORBA.*;

/**
 * All offsets count from the start of buf, so alignment is relative to the first byte of this
 * stream; an encapsulation therefore gets its own stream.
 */
public class CDRInputStream extends org.omg.CORBA_2_3.portable.InputStream {
  protected com.ibm.rmi.corba.ORB orb;
  private byte[] buf;
  /**
   * size is the count of valid bytes in buf and may be less than buf.length; take refuses any read
   * that would pass it.
   */
  private int size, charCodeSet, wcharCodeSet;
  private Charset chars, wchars;
  private boolean littleEndian;
  /**
   * Only one saved position is kept, and mark ignores its limit.
   */
  private int pos, mark;

  public CDRInputStream(com.ibm.rmi.corba.ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet) {
    this.orb = orb;
    this.buf = buf;
    this.size = size;
    this.littleEndian = littleEndian;
    this.charCodeSet = charCodeSet;
    this.wcharCodeSet = wcharCodeSet;
    chars = CodeSetComponentInfo.charset(charCodeSet);
    wchars = CodeSetComponentInfo.charset(wcharCodeSet);
  }

  /**
   * Rounds pos up to the next multiple of n without a bounds check: pos 5, n 4 gives (5 + 3) / 4 *
   * 4 = 8; the following take does the check.
   */
  public void align(int n) { pos = (pos + n - 1) / n * n; }

  /**
   * Reserves n bytes and returns where they start; pos moves only when the whole run fits,
   * otherwise MARSHAL is thrown.
   */
  private int take(int n) {
    if (pos + n > size) throw new MARSHAL("read past the end");
    pos += n;
    return pos - n;
  }

  /**
   * Aligns to the value's own size, then builds it most significant byte first, picking bytes from
   * the back when little-endian: bytes 01 02 read as little-endian give 0x0201. The & 0xff keeps
   * each byte unsigned, so the result is never sign-extended here; the narrowing casts in the
   * callers restore the sign.
   */
  private long get(int n) {
    align(n);
    int at = take(n);
    long value = 0;
    for (int i = 0; i < n; i++) value = value << 8 | buf[at + (littleEndian ? n - 1 - i : i)] & 0xff;
    return value;
  }

  /**
   * The flag is one octet: zero means big-endian, anything else little-endian, and it governs
   * every later multi-byte read.
   */
  public void consumeEndian() { littleEndian = read_boolean(); }

  /**
   * Moves pos without checking it against size; a later read past size still fails in take.
   */
  public long skip(long n) {
    pos += n;
    return n;
  }

  public void mark(int limit) { mark = pos; }
  public void reset() { pos = mark; }

  /**
   * A ulong count followed by raw octets with no alignment between them.
   */
  public byte[] read_octet_sequence() {
    byte[] b = new byte[read_ulong()];
    read_octet_array(b, 0, b.length);
    return b;
  }

  public CDRInputStream read_encapsulation() {
    byte[] b = read_octet_sequence();
    // The copy starts at offset 0 with its own byte order, which its first octet sets; the
    // parent's byte order has no effect on it, while the code sets carry over.
    CDRInputStream in = new CDRInputStream(orb, b, b.length, false, charCodeSet, wcharCodeSet);
    in.consumeEndian();
    return in;
  }

  public boolean read_boolean() { return get(1) != 0; }
  public char read_char() { return (char) get(1); }
  public byte read_octet() { return (byte) get(1); }
  public short read_short() { return (short) get(2); }
  /**
   * Same bits as read_short; a caller wanting the unsigned value masks with 0xffff, as Profile
   * does for the port.
   */
  public short read_ushort() { return (short) get(2); }
  public int read_long() { return (int) get(4); }
  public int read_ulong() { return (int) get(4); }
  public long read_longlong() { return get(8); }
  public long read_ulonglong() { return get(8); }
  public float read_float() { return Float.intBitsToFloat((int) get(4)); }
  public double read_double() { return Double.longBitsToDouble(get(8)); }

  public char read_wchar() {
    // One octet gives the byte count, then those bytes are decoded with the wchar charset and the
    // first char is kept: with UTF-16BE, 02 00 41 yields 'A'.
    int n = (int) get(1);
    return new String(buf, take(n), n, wchars).charAt(0);
  }

  public String read_string() {
    int n = read_ulong();
    // The ulong counts the terminating NUL, so n bytes are consumed but only n - 1 are decoded: 00
    // 00 00 03 68 69 00 reads as "hi".
    return new String(buf, take(n), n - 1, chars);
  }

  /**
   * The whole octet sequence is decoded and no terminator is removed.
   */
  public String read_wstring() { return new String(read_octet_sequence(), wchars); }
  public void read_octet_array(byte[] v, int off, int len) { System.arraycopy(buf, take(len), v, off, len); }
  public void read_boolean_array(boolean[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_boolean(); }
  public void read_char_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_char(); }
  public void read_wchar_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_wchar(); }
  public void read_short_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_short(); }
  public void read_ushort_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ushort(); }
  public void read_long_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_long(); }
  public void read_ulong_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ulong(); }
  public void read_longlong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_longlong(); }
  public void read_ulonglong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_ulonglong(); }
  public void read_float_array(float[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_float(); }
  public void read_double_array(double[] v, int off, int len) { for (int i = off; i < off + len; i++) v[i] = read_double(); }
  /**
   * Parses an IOR at the current position and lets the ORB return a local servant, a remote
   * reference, or null for an IOR without a profile.
   */
  public org.omg.CORBA.Object read_Object() { return orb.iorToObject(new IOR(this)); }
  public TypeCode read_TypeCode() { throw new NO_IMPLEMENT(); }
  public Any read_any() { throw new NO_IMPLEMENT(); }
}
