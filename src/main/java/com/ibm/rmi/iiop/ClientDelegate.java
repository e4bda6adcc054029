/* Sends the calls of a reference to its IOR. */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.rmi.Profile;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.Object;
import org.omg.CORBA.*;
import org.omg.CORBA.portable.*;

public class ClientDelegate extends Delegate {
  /**
   * Shared by every delegate, so request ids increase across all references in the process.
   */
  private static final AtomicInteger lastRequestId = new AtomicInteger();
  private ORB orb;
  /**
   * Volatile because invoke replaces the IOR after a location forward while other threads may be
   * reading it.
   */
  private volatile IOR ior;

  public ClientDelegate(com.ibm.rmi.corba.ORB orb, IOR ior) {
    this.orb = (ORB) orb;
    this.ior = ior;
  }

  public IOR getIOR() { return ior; }

  /**
   * Opens a new socket to the profile's host and port for each request. It then writes the Request
   * header: request id, response flags, three reserved bytes, the addressing disposition, object
   * key, operation and an empty service context list. The final alignment makes the caller's
   * arguments start the body.
   */
  public OutputStream request(Object self, String operation, boolean responseExpected) {
    Profile profile = ior.getProfile();
    IIOPOutputStream out;
    try {
      out = (IIOPOutputStream) orb.newOutputStream(new Connection(orb, new Socket(profile.getHost(), profile.getPort()), null));
    } catch (IOException e) {
      throw new COMM_FAILURE(e.toString());
    }
    out.responseExpected = responseExpected;
    out.write_ulong(lastRequestId.incrementAndGet());
    // The response flags are 3 when a reply is wanted and 0 for a one-way call. The server looks
    // only at bit 0.
    out.write_octet((byte) (responseExpected ? 3 : 0));
    out.write_octet_array(new byte[3], 0, 3);
    out.write_short((short) 0); // target address: the object key
    out.write_octet_sequence(profile.getObjectKey().getBytes());
    out.write_string(operation);
    out.write_ulong(0);
    out.align(8);
    return out;
  }

  /**
   * Sends the message as type 0 and always closes the connection afterwards. Reply status 0
   * returns the stream positioned at the results. Status 1 throws ApplicationException and status
   * 2 rebuilds the system exception. Any other status is read as a forwarded IOR, and
   * RemarshalException then makes the caller marshal again against it.
   */
  public InputStream invoke(Object self, OutputStream output) throws ApplicationException, RemarshalException {
    IIOPOutputStream out = (IIOPOutputStream) output;
    try {
      out.send(0);
      if (!out.responseExpected) return null;
      CDRInputStream in = out.connection.read();
      in.read_ulong();
      int status = in.read_ulong();
      in.skipServiceContexts();
      if (status == 0) return in;
      if (status == 1) {
        // Marking lets the repository id be read for the exception and then rewound, so the
        // exception's stream still starts with that id.
        in.mark(0);
        String id = in.read_string();
        in.reset();
        throw new ApplicationException(id, in);
      }
      if (status == 2) throw systemException(in.read_string(), in.read_ulong(), CompletionStatus.from_int(in.read_ulong()));
      ior = new IOR(in); // location forward
      throw new RemarshalException();
    } catch (IOException e) {
      // COMPLETED_MAYBE because the request may already have reached the server before the
      // failure.
      throw new COMM_FAILURE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
    } finally {
      out.connection.close();
    }
  }

  /**
   * Maps a standard repository id to its class, for example IDL:omg.org/CORBA/NO_PERMISSION:1.0 to
   * org.omg.CORBA.NO_PERMISSION. An id that does not match the pattern stays unchanged. If no
   * SystemException class of that name can be built, the result is UNKNOWN with the same minor
   * code and completion status.
   */
  private static SystemException systemException(String id, int minor, CompletionStatus completed) {
    try {
      String name = id.replaceFirst("^IDL:omg.org/CORBA/(.*):1.0$", "org.omg.CORBA.$1");
      return (SystemException) Class.forName(name).getConstructor(String.class, int.class, CompletionStatus.class).newInstance(id, minor, completed);
    } catch (ReflectiveOperationException | ClassCastException e) {
      return new UNKNOWN(id, minor, completed);
    }
  }

  public boolean is_a(Object self, String repositoryId) { return ior.getTypeId().equals(repositoryId); }

  public boolean is_equivalent(Object self, Object other) {
    // Compares only the object keys, not the hosts or ports.
    return other != null && ior.getProfile().getObjectKey().equals(orb.objectToIOR(other).getProfile().getObjectKey());
  }

  /**
   * Adding 1 as a long keeps a maximum of Integer.MAX_VALUE from overflowing. floorMod keeps
   * negative hashes in range: a hash of -7 with maximum 9 gives 3.
   */
  public int hash(Object self, int maximum) {
    return (int) Math.floorMod(ior.getProfile().getObjectKey().hashCode(), maximum + 1L);
  }

  public Object duplicate(Object self) { return self; }
  public void release(Object self) { }
  public org.omg.CORBA.ORB orb(Object self) { return orb; }
  public Object get_interface_def(Object self) { throw new NO_IMPLEMENT(); }
  public boolean non_existent(Object self) { throw new NO_IMPLEMENT(); }
  public Request request(Object self, String operation) { throw new NO_IMPLEMENT(); }
  public Request create_request(Object self, Context ctx, String operation, NVList args, NamedValue result) { throw new NO_IMPLEMENT(); }
  public Request create_request(Object self, Context ctx, String operation, NVList args, NamedValue result, ExceptionList exceptions, ContextList contexts) { throw new NO_IMPLEMENT(); }
}
