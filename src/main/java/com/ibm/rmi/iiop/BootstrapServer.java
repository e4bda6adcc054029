/* Serves initial references named in props. */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;
import com.ibm.rmi.RequestHandler;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.portable.OutputStream;

public class BootstrapServer implements RequestHandler {
  private ORB orb;
  private Properties props;

  public BootstrapServer(ORB orb, Properties props) {
    // Uses the ORBInitialPort property, or 2809 when it is unset. A value that is not a number
    // makes parseInt throw NumberFormatException.
    this(orb, Integer.parseInt(java.util.Objects.requireNonNullElse(orb.getProperty("org.omg.CORBA.ORBInitialPort"), "2809")), props);
  }

  public BootstrapServer(ORB orb, int port, Properties props) {
    this.orb = orb;
    this.props = props;
    // The transport must be the socket transport. Each connection it accepts is served with this
    // handler, so incoming requests reach process.
    try {
      ((PluggableTransport) orb.getTransport()).listen(new ServerSocket(port, orb.getSocketQueueDepth()), this);
    } catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    }
  }

  /**
   * Answers "get" with the reference stored as a string under the requested name, or a null
   * reference if the name is absent. Any other operation gets the number of names, followed by
   * each name.
   */
  public ServerResponse process(ServerRequest serverRequest) {
    ServerRequestReader request = (ServerRequestReader) serverRequest;
    OutputStream out = request.createReply();
    if (request.getOperation().equals("get")) {
      String ref = props.getProperty(request.getInputStream().read_string());
      out.write_Object(ref == null ? null : orb.string_to_object(ref));
    } else {
      out.write_ulong(props.size());
      for (String name : props.stringPropertyNames()) out.write_string(name);
    }
    return (ServerResponse) out;
  }
}
