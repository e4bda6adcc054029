/* The ORB's CDR encoder. */
package com.ibm.rmi.iiop;

public class CDROutputStream extends com.ibm.CORBA.iiop.CDROutputStream {
  /**
   * Defaults to version 1.2 and the ORB's char and wchar code sets. The code set constructor fixes
   * the version at 1.2 and takes explicit code sets.
   */
  public CDROutputStream(ORB orb) { this(orb, (byte) 1, (byte) 2); }

  public CDROutputStream(ORB orb, byte major, byte minor) {
    super(orb, major, minor, orb.getCodeSetComponentInfo().charCodeSet, orb.getCodeSetComponentInfo().wcharCodeSet);
  }

  public CDROutputStream(ORB orb, int charCodeSet, int wcharCodeSet) {
    super(orb, (byte) 1, (byte) 2, charCodeSet, wcharCodeSet);
  }
}
