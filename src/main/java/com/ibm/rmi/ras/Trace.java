/* The comm trace: hex dumps of GIOP messages. */
package com.ibm.rmi.ras;

public class Trace {
  public static boolean split;

  public static void dump(String title, byte[] msg) {
    (split ? System.out : System.err).println(title + ": " + java.util.HexFormat.ofDelimiter(" ").formatHex(msg));
  }
}
