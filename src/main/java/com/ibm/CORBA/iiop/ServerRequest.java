/* A request read off a connection. */
package com.ibm.CORBA.iiop;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.InputStream;

public interface ServerRequest {
  ObjectKey getObjectKeyObject();
  String getOperation();
  InputStream getInputStream();
  ServerResponse createSystemExceptionResponse(SystemException ex);
}
