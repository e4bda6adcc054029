/* Sends the caller to another object. */
package com.ibm.rmi.pi;

import org.omg.PortableInterceptor.ForwardRequest;

public class ForwardRequestWrapper extends RuntimeException {
  public ForwardRequest forward;

  public ForwardRequestWrapper(ForwardRequest forward) { this.forward = forward; }
}
