/* The reply to a ServerRequest. */
package com.ibm.CORBA.iiop;

public interface ServerResponse {
}
