/* Makes a Current for resolve_initial_references. */
package com.ibm.CORBA.iiop;

public interface CurrentCreator {
  org.omg.CORBA.Current create_current();
}
