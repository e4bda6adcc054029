/* Stand-in: the channel-framework transport. */
package com.ibm.rmi.iiop;

import com.ibm.rmi.RequestHandler;

/**
 * Only passes the ORB and request handler to PluggableTransport.
 */
class ChannelFrameworkTransport extends PluggableTransport {
  ChannelFrameworkTransport(ORB orb, RequestHandler handler) {
    super(orb, handler);
  }
}
