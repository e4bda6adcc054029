/* Serves the objects of one subcontract id. */
package com.ibm.CORBA.iiop;

public interface ServerSubcontract {
  ServerResponse dispatch(ServerRequest request);
  IOR locate(ObjectKey key);
  boolean isServantSupported();
  Object getServant(ObjectKey key);
}
