/* The base ORB. */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.iiop.ClientDelegate;
import com.ibm.rmi.iiop.SocketTimer;
import com.ibm.rmi.pi.InterceptorManager;

import java.net.InetAddress;
import java.util.*;

import org.omg.CORBA.*;
import org.omg.CORBA.Object;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.ORBInitializer;

/**
 * Subclasses supply the stream factories and local-object lookup; everything else here is shared.
 */
public abstract class ORB extends org.omg.CORBA_2_3.ORB {
  /**
   * An initializer is named by the part of the property name after this prefix; the property's
   * value is not read.
   */
  private static final String INITIALIZER = "org.omg.PortableInterceptor.ORBInitializerClass.";
  /**
   * The ORB version sent in the partner service context.
   */
  private static final PartnerVersion VERSION = new PartnerVersion(1, 0, 0);

  /**
   * All settings; set_parameters fills it from props first and then from -ORB arguments, so
   * arguments win.
   */
  protected Properties propList = new Properties();
  /**
   * The monitor that run waits on.
   */
  protected java.lang.Object shutdownObj = new java.lang.Object();
  protected SubcontractRegistry subcontractRegistry = new SubcontractRegistry(this);

  // 1 constructed, 2 initialised, 3 shutting down, 4 shut down, 5 destroyed
  private int state = 1;
  /**
   * Checked before any remote bootstrap lookup.
   */
  private Hashtable<String, Object> initialReferences = new Hashtable<>();
  private CodeSetComponentInfo codeSetInfo = new CodeSetComponentInfo();
  private InterceptorManager interceptorManager;
  private ThreadPool threadPool;
  private SocketTimer socketTimer;
  private J2EEContainerPlugin j2eePlugin;

  /**
   * Every ORB starts with ServerDelegate for subcontract 0, which connect and disconnect look up.
   */
  protected ORB() { subcontractRegistry.registerServerSubcontract(ServerDelegate.class.getName(), 0, 0); }

  protected void set_parameters(String[] args, Properties props) {
    if (props != null) propList.putAll(props);
    // Arguments go in name-value pairs and an unpaired last one is ignored: "-ORBInitRef
    // name=IOR:..." registers an initial reference, "-ORBInitialPort 2809" sets
    // org.omg.CORBA.ORBInitialPort to 2809, and other arguments are skipped.
    for (int i = 0; args != null && i + 1 < args.length; i++) {
      if (args[i].equals("-ORBInitRef")) {
        String[] ref = args[++i].split("=", 2);
        register_initial_reference(ref[0], string_to_object(ref[1]));
      } else if (args[i].startsWith("-ORB")) {
        propList.setProperty("org.omg.CORBA." + args[i].substring(1), args[++i]);
      }
    }
    if (getBoolean("com.ibm.CORBA.Debug")) Trc.mask = -1L;
    // Given in seconds and kept in milliseconds; unset or zero leaves no SocketTimer, so
    // getSocketTimer returns null.
    int idleSeconds = getInt("com.ibm.CORBA.ConnectionIdleTimeout", 0);
    if (idleSeconds > 0) socketTimer = new SocketTimer(idleSeconds * 1000L);
    interceptorManager = new InterceptorManager(this, args);
    List<ORBInitializer> initializers = new ArrayList<>();
    // The property "org.omg.PortableInterceptor.ORBInitializerClass.x.Init" would create x.Init
    // through its no-argument constructor; a class that can't be found or built is skipped.
    for (String name : propList.stringPropertyNames()) {
      try {
        if (name.startsWith(INITIALIZER)) initializers.add((ORBInitializer) Class.forName(name.substring(INITIALIZER.length())).getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        // portable interceptors leave out an initializer that can't be made
      }
    }
    // Every initializer's pre_init runs before any post_init.
    for (ORBInitializer initializer : initializers) initializer.pre_init(interceptorManager);
    for (ORBInitializer initializer : initializers) initializer.post_init(interceptorManager);
    // Initialised only after the interceptors are set up.
    setState(2);
  }

  /**
   * The applet form has no arguments, only props.
   */
  protected void set_parameters(java.applet.Applet app, Properties props) {
    set_parameters((String[]) null, props);
  }

  public int getState() { return state; }
  public void setState(int state) { this.state = state; }
  protected void checkState() { if (state == 5) throw new OBJECT_NOT_EXIST("ORB destroyed"); }

  /**
   * Returns once state reaches 3 or more, but it only rechecks when something notifies
   * shutdownObj, since setState does not notify; an interrupt also ends the wait.
   */
  public void run() {
    synchronized (shutdownObj) {
      try {
        while (state < 3) shutdownObj.wait();
      } catch (InterruptedException e) {
      }
    }
  }

  public String getORBId() { return getProperty("org.omg.CORBA.ORBId"); }
  /**
   * -1 when unset; it becomes part of every object key ServerDelegate builds.
   */
  public int getServerId() { return getInt("org.omg.CORBA.ORBServerId", -1); }

  /**
   * The LocalHost property comes first; without it the local host name is used, and "localhost" if
   * that lookup fails.
   */
  public String getORBServerHost() {
    try {
      String host = getProperty("com.ibm.CORBA.LocalHost");
      return host != null ? host : InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      return "localhost";
    }
  }

  protected String getProperty(String key) { return propList.getProperty(key); }

  /**
   * Values are trimmed and parsed as decimal, and a non-numeric value throws
   * NumberFormatException.
   */
  private int getInt(String key, int def) {
    String value = getProperty(key);
    return value == null ? def : Integer.parseInt(value.trim());
  }

  /**
   * Only "true", in any case, counts; unset is false.
   */
  private boolean getBoolean(String key) { return "true".equalsIgnoreCase(getProperty(key)); }
  protected int getFragmentSize() { return getInt("com.ibm.CORBA.FragmentSize", 1024); }
  protected int getBufferSize() { return getInt("com.ibm.CORBA.BufferSize", 2048); }
  protected int getSocketQueueDepth() { return getInt("com.ibm.CORBA.ServerSocketQueueDepth", 50); }
  protected boolean getAlwaysUseOMG4796() { return getBoolean("com.ibm.CORBA.AlwaysUseOMG4796"); }
  protected boolean getAllowUserInterrupt() { return getBoolean("com.ibm.CORBA.AllowUserInterrupt"); }
  protected boolean useCFW() { return "ChannelFramework".equalsIgnoreCase(getProperty("com.ibm.CORBA.TransportMode")); }
  public boolean useWorkQueue() { return getBoolean("com.ibm.CORBA.UseWorkQueue"); }

  /**
   * Created on first use; synchronized so concurrent callers share one pool.
   */
  public synchronized ThreadPool getThreadPool() {
    if (threadPool == null) threadPool = new ThreadPool();
    return threadPool;
  }

  public SocketTimer getSocketTimer() { return socketTimer; }
  protected CodeSetComponentInfo getCodeSetComponentInfo() { return codeSetInfo; }
  protected ObjectImpl getCodeBaseServant(PartnerVersion version) { return new CodeBaseServant(); }
  public java.lang.Object getInterceptorManager() { return interceptorManager; }
  public J2EEContainerPlugin getJ2EEContainerPlugin() { return j2eePlugin; }
  public void setJ2EEContainerPlugin(J2EEContainerPlugin plugin) { j2eePlugin = plugin; }
  public SubcontractRegistry getSubcontractRegistry() { return subcontractRegistry; }

  /**
   * On an empty stream this gives eight bytes: the endian octet, one pad byte to reach 2, then 00
   * 01, 00 00 and 00 00 for 1, 0 and 0.
   */
  protected ServiceContext getPartnerServiceCtx() {
    CDROutputStream out = newOutputStream();
    out.putEndian();
    out.write_ushort(VERSION.major);
    out.write_ushort(VERSION.minor);
    out.write_ushort(VERSION.extended);
    return new com.ibm.rmi.ServiceContext(0x49424D00, out.toByteArray());
  }

  protected abstract CDROutputStream newOutputStream();
  protected abstract CDRInputStream newInputStream(byte[] buffer, int size);
  /**
   * Returns the local object for this key, or null so iorToObject builds a remote reference.
   */
  protected abstract Object lookupLocalObject(Class interfaceDef, Class stubClass, IOR ior, ObjectKey key);

  /**
   * The object must be an ObjectImpl; subcontract 0 gives it a key and delegate.
   */
  public void connect(Object obj) {
    ((ServerDelegate) subcontractRegistry.getServerSubcontract(0)).connect((ObjectImpl) obj);
  }

  public void disconnect(Object obj) {
    ((ServerDelegate) subcontractRegistry.getServerSubcontract(0)).disconnect(obj);
  }

  /**
   * Works only for objects whose delegate is a ClientDelegate, which connect and iorToObject both
   * provide.
   */
  public IOR objectToIOR(Object obj) { return ((ClientDelegate) ((ObjectImpl) obj)._get_delegate()).getIOR(); }

  /** The servant when the IOR is this ORB's, else a reference; null for nil. */
  public Object iorToObject(IOR ior) {
    Profile profile = ior.getProfile();
    if (profile == null) return null;
    Object local = lookupLocalObject(null, null, ior, profile.getObjectKey());
    if (local != null) return local;
    // The reference reports the IOR's type id as its only id.
    ObjectImpl ref = new ObjectImpl() {
      public String[] _ids() { return new String[] { ior.getTypeId() }; }
    };
    ref._set_delegate(new ClientDelegate(this, ior));
    return ref;
  }

  /**
   * The stream holds an endian flag and then the IOR, written out in lowercase hex after "IOR:".
   */
  public String object_to_string(Object obj) {
    CDROutputStream out = newOutputStream();
    out.putEndian();
    out.write_Object(obj);
    return "IOR:" + HexFormat.of().formatHex(out.toByteArray());
  }

  /**
   * Hex of either case is accepted; a missing prefix or bad hex becomes BAD_PARAM carrying the
   * input.
   */
  public Object string_to_object(String str) {
    byte[] bytes;
    try {
      if (!str.startsWith("IOR:")) throw new IllegalArgumentException("not an IOR");
      bytes = HexFormat.of().parseHex(str, 4, str.length());
    } catch (IllegalArgumentException e) {
      throw new BAD_PARAM(e.getMessage() + ": " + str);
    }
    CDRInputStream in = newInputStream(bytes, bytes.length);
    // The first octet sets the byte order of the IOR that follows, as object_to_string wrote it.
    in.consumeEndian();
    return in.read_Object();
  }

  public OutputStream create_output_stream() { return newOutputStream(); }
  /**
   * A second registration under the same id replaces the first.
   */
  public void register_initial_reference(String id, Object obj) { initialReferences.put(id, obj); }

  /**
   * A local reference wins; otherwise a remote lookup is tried only when ORBInitialPort is set,
   * and InvalidName is thrown when it isn't.
   */
  public Object resolve_initial_references(String identifier) throws InvalidName {
    Object object = initialReferences.get(identifier);
    if (object != null) return object;
    if (getProperty("org.omg.CORBA.ORBInitialPort") == null) throw new InvalidName(identifier);
    return resolve_initial_references_remote(identifier, null);
  }

  /**
   * The host and port come from props, defaulting to localhost and 2809, and the modifier pairs
   * override them: {"-ORBInitialPort", "9000"} uses port 9000. The query goes to the object with
   * key "INIT" as operation "get" carrying the name.
   */
  protected Object resolve_initial_references_remote(String identifier, String[] modifierList) throws InvalidName {
    String host = propList.getProperty("org.omg.CORBA.ORBInitialHost", "localhost");
    String port = propList.getProperty("org.omg.CORBA.ORBInitialPort", "2809");
    for (int i = 0; modifierList != null && i + 1 < modifierList.length; i += 2) {
      if (modifierList[i].equals("-ORBInitialHost")) host = modifierList[i + 1];
      if (modifierList[i].equals("-ORBInitialPort")) port = modifierList[i + 1];
    }
    ObjectImpl bootstrap = (ObjectImpl) iorToObject(new IOR("", new Profile(host, Integer.parseInt(port), new ObjectKey("INIT".getBytes()))));
    OutputStream out = bootstrap._request("get", true);
    out.write_string(identifier);
    Object object;
    try {
      // Application and remarshal exceptions become InvalidName, and system exceptions pass
      // through; a nil answer also becomes InvalidName.
      object = bootstrap._invoke(out).read_Object();
    } catch (org.omg.CORBA.portable.ApplicationException | org.omg.CORBA.portable.RemarshalException e) {
      throw new InvalidName(e.toString());
    }
    if (object == null) throw new InvalidName(identifier);
    return object;
  }

  /**
   * Lists only locally registered references, not those the bootstrap server could supply.
   */
  public String[] list_initial_services() { return initialReferences.keySet().toArray(new String[0]); }
  public NVList create_list(int count) { throw new NO_IMPLEMENT(); }
  public NamedValue create_named_value(String name, Any value, int flags) { throw new NO_IMPLEMENT(); }
  public ExceptionList create_exception_list() { throw new NO_IMPLEMENT(); }
  public ContextList create_context_list() { throw new NO_IMPLEMENT(); }
  public Context get_default_context() { throw new NO_IMPLEMENT(); }
  public Environment create_environment() { throw new NO_IMPLEMENT(); }
  public void send_multiple_requests_oneway(Request[] req) { throw new NO_IMPLEMENT(); }
  public void send_multiple_requests_deferred(Request[] req) { throw new NO_IMPLEMENT(); }
  public boolean poll_next_response() { throw new NO_IMPLEMENT(); }
  public Request get_next_response() { throw new NO_IMPLEMENT(); }
  public TypeCode get_primitive_tc(TCKind kind) { throw new NO_IMPLEMENT(); }
  public TypeCode create_struct_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
  public TypeCode create_union_tc(String id, String name, TypeCode discriminator, UnionMember[] members) { throw new NO_IMPLEMENT(); }
  public TypeCode create_enum_tc(String id, String name, String[] members) { throw new NO_IMPLEMENT(); }
  public TypeCode create_alias_tc(String id, String name, TypeCode original) { throw new NO_IMPLEMENT(); }
  public TypeCode create_exception_tc(String id, String name, StructMember[] members) { throw new NO_IMPLEMENT(); }
  public TypeCode create_interface_tc(String id, String name) { throw new NO_IMPLEMENT(); }
  public TypeCode create_string_tc(int bound) { throw new NO_IMPLEMENT(); }
  public TypeCode create_wstring_tc(int bound) { throw new NO_IMPLEMENT(); }
  public TypeCode create_sequence_tc(int bound, TypeCode element) { throw new NO_IMPLEMENT(); }
  public TypeCode create_recursive_sequence_tc(int bound, int offset) { throw new NO_IMPLEMENT(); }
  public TypeCode create_array_tc(int length, TypeCode element) { throw new NO_IMPLEMENT(); }
  public Any create_any() { throw new NO_IMPLEMENT(); }
}
