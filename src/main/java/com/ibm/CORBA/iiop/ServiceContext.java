/* A GIOP service context. */
package com.ibm.CORBA.iiop;

public class ServiceContext {
  public int id;
  public byte[] data;

  public ServiceContext(int id, byte[] data) {
    this.id = id;
    this.data = data;
  }
}
