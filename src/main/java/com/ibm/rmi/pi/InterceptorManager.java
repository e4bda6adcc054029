/* What the ORB's initializers see. */
package com.ibm.rmi.pi;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Object;
import org.omg.CORBA.*;
import org.omg.IOP.CodecFactory;
import org.omg.PortableInterceptor.*;
import org.omg.PortableInterceptor.ORBInitInfoPackage.InvalidName;

public class InterceptorManager extends LocalObject implements ORBInitInfo {
  private com.ibm.rmi.corba.ORB orb;
  private String[] args;
  /**
   * Client, server and IOR interceptors share one list, in the order they were added.
   */
  private List<Interceptor> interceptors = new ArrayList<>();
  /**
   * The next slot id. Successive calls to allocate_slot_id return 0, 1, 2 and so on.
   */
  private int slots;

  public InterceptorManager(com.ibm.rmi.corba.ORB orb, String[] args) {
    this.orb = orb;
    this.args = args;
  }

  /**
   * Returns a new array, so callers cannot change the registered list through it.
   */
  public Interceptor[] getInterceptors() { return interceptors.toArray(new Interceptor[0]); }
  public String[] arguments() { return args; }
  public String orb_id() { return orb.getORBId(); }
  /**
   * Registers straight with the ORB, so the ORB knows the name as soon as this returns.
   */
  public void register_initial_reference(String id, Object obj) { orb.register_initial_reference(id, obj); }
  public void add_client_request_interceptor(ClientRequestInterceptor interceptor) { interceptors.add(interceptor); }
  public void add_server_request_interceptor(ServerRequestInterceptor interceptor) { interceptors.add(interceptor); }
  public void add_ior_interceptor(IORInterceptor interceptor) { interceptors.add(interceptor); }
  public int allocate_slot_id() { return slots++; }

  /**
   * Passes the lookup to the ORB. It turns the ORB's InvalidName into the PortableInterceptor
   * InvalidName that ORBInitInfo declares, passing the id along.
   */
  public Object resolve_initial_references(String id) throws InvalidName {
    try {
      return orb.resolve_initial_references(id);
    } catch (org.omg.CORBA.ORBPackage.InvalidName e) {
      throw new InvalidName(id);
    }
  }

  public CodecFactory codec_factory() { throw new NO_IMPLEMENT(); }
  public void register_policy_factory(int type, PolicyFactory factory) { throw new NO_IMPLEMENT(); }
}
