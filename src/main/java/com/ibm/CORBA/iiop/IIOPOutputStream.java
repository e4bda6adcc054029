/* A GIOP message being written. */
package com.ibm.CORBA.iiop;

public abstract class IIOPOutputStream extends CDROutputStream implements ServerResponse {
  protected IIOPOutputStream(com.ibm.rmi.corba.ORB orb, byte major, byte minor, int charCodeSet, int wcharCodeSet) {
    super(orb, major, minor, charCodeSet, wcharCodeSet);
  }
}
