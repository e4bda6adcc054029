/* Stand-in: the code base servant. */
package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

public class CodeBaseServant extends ObjectImpl {
  public String[] _ids() { return new String[] { "IDL:omg.org/SendingContext/CodeBase:1.0" }; }
}
