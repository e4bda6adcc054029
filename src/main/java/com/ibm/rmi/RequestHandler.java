/* Answers requests. */
package com.ibm.rmi;

import com.ibm.CORBA.iiop.ServerRequest;
import com.ibm.CORBA.iiop.ServerResponse;

/**
 * Takes one request and returns the reply to send for it.
 */
public interface RequestHandler {
  ServerResponse process(ServerRequest request);
}
