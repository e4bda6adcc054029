/* The ORB's GIOP, client and server side. */
package com.ibm.rmi.iiop;

import com.ibm.rmi.ClientGIOP;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;

public class GIOPImpl implements ClientGIOP, ServerGIOP {
  private ORB orb;
  private RequestHandler handler;
  private TransportInterface transport;

  /**
   * Starts with the socket transport. Each use method builds a new transport bound to this handler
   * and makes it the one getTransportInterface returns.
   */
  public GIOPImpl(ORB orb, RequestHandler handler) {
    this.orb = orb;
    this.handler = handler;
    usePluggableTransport();
  }

  public TransportInterface getTransportInterface() { return transport; }
  public void usePluggableTransport() { transport = new PluggableTransport(orb, handler); }
  public void useChannelFrameworkTransport() { transport = new ChannelFrameworkTransport(orb, handler); }
}
