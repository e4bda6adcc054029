/* Example: ORB B calls ORB A's echo object. */
package com.ibm.rmi.iiop;

import java.util.Properties;

import org.omg.CORBA.portable.*;

public class EchoExample {
  /**
   * Answers every operation the same way: whatever the operation name, it reads one string from
   * the request and writes that string back into the reply the handler creates.
   */
  static class Echo extends ObjectImpl implements InvokeHandler {
    public String[] _ids() { return new String[] { "IDL:Echo:1.0" }; }

    public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
      OutputStream out = handler.createReply();
      out.write_string(in.read_string());
      return out;
    }
  }

  public static void main(String[] args) throws Exception {
    Properties props = new Properties();
    props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
    props.setProperty("com.ibm.CORBA.LocalHost", "localhost");
    props.setProperty("org.omg.CORBA.ORBInitialHost", "localhost");
    // Binding port 0 lets the system pick a free port, and the socket is closed at once so that
    // number can be used as the initial port, which both ORBs read from the same props.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      props.setProperty("org.omg.CORBA.ORBInitialPort", "" + free.getLocalPort());
    }
    ORB a = (ORB) org.omg.CORBA.ORB.init(args, props);
    Echo echo = new Echo();
    a.connect(echo);
    a.createListener(0);
    Properties published = new Properties();
    published.setProperty("Echo", a.object_to_string(echo));
    a.createBootstrapServer(published);
    ORB b = (ORB) org.omg.CORBA.ORB.init(args, props);
    // B has no local "Echo" reference, and ORBInitialPort is set, so the lookup goes to the
    // initial host and port, where A published the stringified IOR.
    ObjectImpl ref = (ObjectImpl) b.resolve_initial_references("Echo");
    OutputStream out = ref._request("echo", true);
    // With no arguments this sends the empty string, which comes back unchanged.
    out.write_string(String.join(" ", args));
    System.out.println("echo: " + ref._invoke(out).read_string());
    b.destroy();
    a.destroy();
  }
}
