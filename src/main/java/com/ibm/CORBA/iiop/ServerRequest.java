/* A request read off a connection. */
package com.ibm.CORBA.iiop;

public interface ServerRequest {
}
