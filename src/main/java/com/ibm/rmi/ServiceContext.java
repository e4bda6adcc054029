/* A service context of this ORB. */
package com.ibm.rmi;

public class ServiceContext extends com.ibm.CORBA.iiop.ServiceContext {
  public ServiceContext(int id, byte[] data) { super(id, data); }
}
