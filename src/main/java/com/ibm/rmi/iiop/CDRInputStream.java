/* The ORB's CDR decoder. */
package com.ibm.rmi.iiop;

public class CDRInputStream extends com.ibm.CORBA.iiop.CDRInputStream {
  /**
   * These shorter constructors fill in big-endian byte order and the ORB's char and wchar code
   * sets where they are not given.
   */
  public CDRInputStream(ORB orb, byte[] buf, int size) { this(orb, buf, size, false); }

  public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian) {
    this(orb, buf, size, littleEndian, orb.getCodeSetComponentInfo().charCodeSet, orb.getCodeSetComponentInfo().wcharCodeSet);
  }

  public CDRInputStream(ORB orb, byte[] buf, int size, int charCodeSet, int wcharCodeSet) {
    this(orb, buf, size, false, charCodeSet, wcharCodeSet);
  }

  public CDRInputStream(ORB orb, byte[] buf, int size, boolean littleEndian, int charCodeSet, int wcharCodeSet) {
    super(orb, buf, size, littleEndian, charCodeSet, wcharCodeSet);
  }

  /**
   * Skips a service context list: a count, then for each entry an id and an octet sequence. The
   * final align(8) moves to the body, which GIOP 1.2 aligns on eight bytes.
   */
  void skipServiceContexts() {
    for (int n = read_ulong(); n > 0; n--) {
      read_ulong();
      read_octet_sequence();
    }
    align(8);
  }
}
