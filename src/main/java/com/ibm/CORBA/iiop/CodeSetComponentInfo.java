/* The native code sets, and their charsets. */
package com.ibm.CORBA.iiop;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.CODESET_INCOMPATIBLE;

public class CodeSetComponentInfo {
  /**
   * The code set ids that charset accepts; UTF_16 is read and written as big-endian UTF-16.
   */
  public static final int ISO_8859_1 = 0x00010001, UTF_8 = 0x05010001, UTF_16 = 0x00010109;

  /**
   * Per-ORB defaults: ISO 8859-1 for char and UTF-16 for wchar.
   */
  public int charCodeSet = ISO_8859_1, wcharCodeSet = UTF_16;

  /**
   * Any other id throws CODESET_INCOMPATIBLE naming the id in hex, so a stream built with it fails
   * in its constructor.
   */
  public static Charset charset(int codeSet) {
    switch (codeSet) {
      case ISO_8859_1: return StandardCharsets.ISO_8859_1;
      case UTF_8: return StandardCharsets.UTF_8;
      case UTF_16: return StandardCharsets.UTF_16BE;
      default: throw new CODESET_INCOMPATIBLE("code set 0x" + Integer.toHexString(codeSet));
    }
  }
}
