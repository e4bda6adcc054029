/* A GIOP 1.2 Request, and the builder of its Reply. */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.*;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.*;

public class ServerRequestReader implements ServerRequest, ResponseHandler {
  private ORB orb;
  private Connection connection;
  private CDRInputStream in;
  private int requestId;
  private boolean responseExpected;
  private ObjectKey key;
  private String operation;

  /**
   * Reads the header in the order ClientDelegate.request writes it, leaving the stream at the
   * aligned start of the arguments.
   */
  public ServerRequestReader(ORB orb, Connection connection, CDRInputStream in) {
    this.orb = orb;
    this.connection = connection;
    this.in = in;
    requestId = in.read_ulong();
    // Only bit 0 of the response flags decides whether a reply is sent.
    responseExpected = (in.read_octet() & 1) != 0;
    in.skip(3);
    in.read_short(); // target address: the object key
    key = new ObjectKey(in.read_octet_sequence());
    operation = in.read_string();
    in.skipServiceContexts();
  }

  public ObjectKey getObjectKeyObject() { return key; }
  public String getOperation() { return operation; }
  public InputStream getInputStream() { return in; }
  public boolean isResponseExpected() { return responseExpected; }
  public OutputStream createReply() { return reply(0); }
  public OutputStream createExceptionReply() { return reply(1); }

  /**
   * Builds the repository id from the exception's simple class name, the reverse of the mapping in
   * ClientDelegate. A NO_PERMISSION with minor 7 therefore reaches the client as NO_PERMISSION
   * with minor 7.
   */
  public ServerResponse createSystemExceptionResponse(SystemException ex) {
    IIOPOutputStream out = reply(2);
    out.write_string("IDL:omg.org/CORBA/" + ex.getClass().getSimpleName() + ":1.0");
    out.write_ulong(ex.minor);
    out.write_ulong(ex.completed.value());
    return out;
  }

  /**
   * The forwarded IOR makes up the body, which the client reads back as its new target.
   */
  public ServerResponse createLocationForward(IOR ior) {
    IIOPOutputStream out = reply(3);
    ior.write(out);
    return out;
  }

  /**
   * Each reply goes on a new stream on the same connection. It starts with the request id, the
   * status (0 results, 1 user exception, 2 system exception, 3 forward) and an empty service
   * context list, then aligns to the body.
   */
  private IIOPOutputStream reply(int status) {
    IIOPOutputStream out = (IIOPOutputStream) orb.newOutputStream(connection);
    out.write_ulong(requestId);
    out.write_ulong(status);
    out.write_ulong(0);
    out.align(8);
    return out;
  }
}
