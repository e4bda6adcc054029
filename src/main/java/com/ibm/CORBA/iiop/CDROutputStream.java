/* The CDR encoder. */
package com.ibm.CORBA.iiop;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.omg.CORBA.*;

/**
 * Always writes big-endian into a growable buffer; pos is both the write cursor and the length of
 * the output, and alignment counts from the buffer's first byte.
 */
public class CDROutputStream extends org.omg.CORBA_2_3.portable.OutputStream {
  protected com.ibm.rmi.corba.ORB orb;
  /**
   * The GIOP version picks the wchar and wstring layout.
   */
  private byte major, minor;
  private int charCodeSet, wcharCodeSet;
  private Charset chars, wchars;
  /**
   * Starts at 256 bytes; grow at least doubles it when more room is needed.
   */
  private byte[] buf = new byte[256];
  private int pos;

  public CDROutputStream(com.ibm.rmi.corba.ORB orb, byte major, byte minor, int charCodeSet, int wcharCodeSet) {
    this.orb = orb;
    this.major = major;
    this.minor = minor;
    this.charCodeSet = charCodeSet;
    this.wcharCodeSet = wcharCodeSet;
    chars = CodeSetComponentInfo.charset(charCodeSet);
    wchars = CodeSetComponentInfo.charset(wcharCodeSet);
  }

  /**
   * Padding bytes are zero because bytes at or beyond pos are never written before pos passes
   * them, and new or copied arrays start zeroed: pos 5 with n 4 moves to 8 over three zero bytes.
   */
  public void align(int n) {
    int next = (pos + n - 1) / n * n;
    grow(next - pos);
    pos = next;
  }

  private void grow(int n) {
    // Grows to twice the length, or to exactly pos + n if that is larger: length 256, pos 250, n
    // 10 gives 512.
    if (pos + n > buf.length) buf = Arrays.copyOf(buf, Math.max(2 * buf.length, pos + n));
  }

  /**
   * Writes the low n bytes of value after aligning to n, high byte first, so put(0x0102, 2) stores
   * 01 02 and bits above n bytes are dropped.
   */
  private void put(long value, int n) {
    align(n);
    grow(n);
    for (int i = n - 1; i >= 0; i--) buf[pos++] = (byte) (value >>> 8 * i);
  }

  /**
   * A false flag announces big-endian, matching put; it must be the first octet of an
   * encapsulation or stringified IOR for readers to pick it up.
   */
  public void putEndian() { write_boolean(false); }
  /**
   * Copies only the pos bytes written, not the spare capacity.
   */
  public byte[] toByteArray() { return Arrays.copyOf(buf, pos); }

  public void releaseBuffer() {
    // After this, writes start again at offset 0 from an empty array that grow enlarges on demand.
    buf = new byte[0];
    pos = 0;
  }

  /**
   * A separate stream makes alignment inside the encapsulation restart at 0; the caller fills it
   * and embeds toByteArray() with write_octet_sequence, as Profile.write does.
   */
  public CDROutputStream newEncapsulation() {
    CDROutputStream out = new CDROutputStream(orb, major, minor, charCodeSet, wcharCodeSet);
    out.putEndian();
    return out;
  }

  public void write_octet_sequence(byte[] v) {
    // The ulong count is aligned to 4, while the octets that follow are not.
    write_ulong(v.length);
    write_octet_array(v, 0, v.length);
  }

  public void write_boolean(boolean v) { put(v ? 1 : 0, 1); }
  public void write_char(char v) { put(v, 1); }
  public void write_octet(byte v) { put(v, 1); }
  public void write_short(short v) { put(v, 2); }
  public void write_ushort(short v) { put(v, 2); }
  public void write_long(int v) { put(v, 4); }
  public void write_ulong(int v) { put(v, 4); }
  public void write_longlong(long v) { put(v, 8); }
  public void write_ulonglong(long v) { put(v, 8); }
  public void write_float(float v) { put(Float.floatToIntBits(v), 4); }
  public void write_double(double v) { put(Double.doubleToLongBits(v), 8); }

  public void write_wchar(char v) {
    // For GIOP 1.0 and 1.1 the char goes as two fixed bytes with no charset; otherwise as a
    // one-octet length and its encoded bytes, so 'A' in UTF-16BE becomes 02 00 41.
    if (major == 1 && minor < 2) {
      put(v, 2);
    } else {
      byte[] b = String.valueOf(v).getBytes(wchars);
      put(b.length, 1);
      write_octet_array(b, 0, b.length);
    }
  }

  public void write_string(String v) {
    byte[] b = v.getBytes(chars);
    // The length counts the trailing NUL, so "hi" is written as 00 00 00 03 68 69 00.
    write_ulong(b.length + 1);
    write_octet_array(b, 0, b.length);
    put(0, 1);
  }

  public void write_wstring(String v) {
    // Before GIOP 1.2 the length counts chars including the NUL and each char takes two bytes;
    // from 1.2 it is the octet sequence of the encoded bytes with no terminator.
    if (major == 1 && minor < 2) {
      write_ulong(v.length() + 1);
      for (char c : (v + '\0').toCharArray()) put(c, 2);
    } else {
      write_octet_sequence(v.getBytes(wchars));
    }
  }

  public void write_octet_array(byte[] v, int off, int len) {
    // Raw copy with no alignment, unlike the numeric writers.
    grow(len);
    System.arraycopy(v, off, buf, pos, len);
    pos += len;
  }

  public void write_boolean_array(boolean[] v, int off, int len) { for (int i = off; i < off + len; i++) write_boolean(v[i]); }
  public void write_char_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) write_char(v[i]); }
  public void write_wchar_array(char[] v, int off, int len) { for (int i = off; i < off + len; i++) write_wchar(v[i]); }
  public void write_short_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) write_short(v[i]); }
  public void write_ushort_array(short[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ushort(v[i]); }
  public void write_long_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) write_long(v[i]); }
  public void write_ulong_array(int[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ulong(v[i]); }
  public void write_longlong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) write_longlong(v[i]); }
  public void write_ulonglong_array(long[] v, int off, int len) { for (int i = off; i < off + len; i++) write_ulonglong(v[i]); }
  public void write_float_array(float[] v, int off, int len) { for (int i = off; i < off + len; i++) write_float(v[i]); }
  public void write_double_array(double[] v, int off, int len) { for (int i = off; i < off + len; i++) write_double(v[i]); }

  /**
   * A null object is written as an IOR with an empty type id and no profile, which IOR.write
   * encodes as zero profiles and iorToObject reads back as null.
   */
  public void write_Object(org.omg.CORBA.Object obj) {
    (obj == null ? new IOR("", null) : orb.objectToIOR(obj)).write(this);
  }

  public org.omg.CORBA.portable.InputStream create_input_stream() { throw new NO_IMPLEMENT(); }
  public void write_TypeCode(TypeCode t) { throw new NO_IMPLEMENT(); }
  public void write_any(Any a) { throw new NO_IMPLEMENT(); }
}
