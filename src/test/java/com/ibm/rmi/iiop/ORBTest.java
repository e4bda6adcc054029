/* The jobs of the IIOP ORB, with ORBs on localhost started as users start them. */
package com.ibm.rmi.iiop;

import static com.ibm.CORBA.iiop.CodeSetComponentInfo.*;
import static org.junit.Assert.*;

import com.ibm.CORBA.iiop.*;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.Profile;
import com.ibm.rmi.pi.ForwardRequestWrapper;
import com.ibm.rmi.ras.Trace;

import java.io.*;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.omg.CORBA.*;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.CORBA.portable.*;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableInterceptor.*;

/**
 * Each test starts ORBs through start, which records them so destroyAll can destroy those still
 * alive. JUnit makes a new instance for every test, so a, b and echo are fresh each time.
 */
public class ORBTest {
  /**
   * A servant that records which thread served it. It forwards every call once forwardTo is set,
   * and answers "fail" with NO_PERMISSION minor 7.
   */
  static class Echo extends EchoExample.Echo {
    /**
     * Volatile because a server thread writes it while the test thread polls it.
     */
    volatile String thread;
    ObjectImpl forwardTo;

    public OutputStream _invoke(String op, InputStream in, ResponseHandler handler) {
      thread = Thread.currentThread().getName();
      if (forwardTo != null) throw new ForwardRequestWrapper(new ForwardRequest(forwardTo));
      if (op.equals("fail")) throw new NO_PERMISSION(7, CompletionStatus.COMPLETED_YES);
      return super._invoke(op, in, handler);
    }
  }

  /**
   * Serves as an ORB initializer that adds a proxy interceptor and registers itself as the initial
   * reference Init. It also serves as the Current a creator hands out.
   */
  public static class Init extends LocalObject implements ORBInitializer, org.omg.CORBA.Current {
    public void pre_init(ORBInitInfo info) { }

    public void post_init(ORBInitInfo info) {
      // One dynamic proxy implements both interceptor interfaces, and each of its methods returns
      // null. Registered through both add methods, it counts as two interceptors.
      var both = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ClientRequestInterceptor.class, ServerRequestInterceptor.class }, (p, m, a) -> null);
      try {
        info.add_client_request_interceptor((ClientRequestInterceptor) both);
        info.add_server_request_interceptor((ServerRequestInterceptor) both);
        info.register_initial_reference("Init", this);
      } catch (UserException e) {
        throw new AssertionError(e);
      }
    }
  }

  PrintStream stderr = System.err;
  /**
   * Collects what is printed to stderr, where comm trace dumps go unless split is set.
   */
  ByteArrayOutputStream err = new ByteArrayOutputStream();
  List<ORB> orbs = new ArrayList<>();
  ORB a = start();
  ORB b = start();
  Echo echo = new Echo();

  // property name, value pairs, then perhaps the arguments
  ORB start(String... settings) {
    Properties props = new Properties();
    // Every ORB here uses the IIOP ORB class and localhost.
    props.setProperty("org.omg.CORBA.ORBClass", "com.ibm.CORBA.iiop.ORB");
    props.setProperty("com.ibm.CORBA.LocalHost", "localhost");
    for (int i = 0; i + 1 < settings.length; i += 2) props.setProperty(settings[i], settings[i + 1]);
    // An odd number of settings means the last one is the argument string, split on spaces.
    // start(name, "", "-ORBInitRef Ref=IOR:...") sets one property and passes two arguments.
    ORB orb = (ORB) org.omg.CORBA.ORB.init(settings.length % 2 == 1 ? settings[settings.length - 1].split(" ") : null, props);
    orbs.add(orb);
    return orb;
  }

  @Before
  public void captureErr() {
    System.setErr(new PrintStream(err, true));
  }

  @After
  public void destroyAll() {
    System.setErr(stderr);
    Trc.mask = 0;
    Trace.split = false;
    // The static trace switches are reset first so they do not carry over to later tests. ORBs a
    // test already destroyed report state 5 and are skipped.
    for (ORB orb : orbs) if (orb.getState() < 5) orb.destroy();
  }

  /**
   * Exports the servant, makes sure listener 0 is running, and has the other ORB b resolve its
   * stringified IOR, so the reference is held by a different ORB.
   */
  ObjectImpl connected(ORB server, Echo servant) {
    server.connect(servant);
    server.createListener(0);
    return (ObjectImpl) b.string_to_object(server.object_to_string(servant));
  }

  /**
   * Builds a reference in b to a's listener whose object key carries the given subcontract id and
   * zeros for its other two values.
   */
  ObjectImpl ref(int scId) {
    return (ObjectImpl) b.iorToObject(new IOR("", new Profile("localhost", a.getServerIIOPProfile().getPort(), new ObjectKey(scId, 0, 0))));
  }

  /**
   * Sends op with its own name as the argument and reads back the echoed string. After a
   * RemarshalException, which follows a location forward, it marshals the request again.
   */
  static String call(org.omg.CORBA.Object ref, String op) throws Exception {
    for (;;) {
      try {
        OutputStream out = ((ObjectImpl) ref)._request(op, true);
        out.write_string(op);
        return ((ObjectImpl) ref)._invoke(out).read_string();
      } catch (RemarshalException forwarded) {
      }
    }
  }

  // a closed listener may take a moment to let go of its port
  static void assertRefused(int port) throws Exception {
    Thread.sleep(200);
    // A refused connection shows that nothing listens on that port any more.
    assertThrows(ConnectException.class, () -> new Socket("localhost", port));
  }

  @Test
  public void starts() throws Exception {
    // Explicit ORBId and ORBServerId values are used as given. A default ORB id is the hex form of
    // its server id, each ORB gets a different server id, and a started ORB reports state 2.
    ORB named = start("org.omg.CORBA.ORBId", "named", "org.omg.CORBA.ORBServerId", "42");
    assertEquals("2 true " + Integer.toHexString(a.getServerId()) + " 42", a.getState() + " " + (a.getServerId() != b.getServerId()) + " " + a.getORBId() + " " + named.getServerId());
    // The two threads run one after the other, so the instance counter is predictable. Only the
    // thread named main is renamed, from the load time and its ORB's instance number. That number
    // is the counter less two, because one more ORB was started after it.
    Thread main = new Thread(() -> start(), "main"), other = new Thread(() -> start(), "other");
    main.start();
    main.join();
    other.start();
    other.join();
    assertEquals("P=" + ORB.orbLoadTime + ":O=" + (ORB.instanceCounter - 2) + ":CT other", main.getName() + " " + other.getName());
  }

  @Test
  public void settingsAndTracing() throws Exception {
    ORB set = start("com.ibm.CORBA.FragmentSize", "1", "com.ibm.CORBA.ShortExceptionDetails", "false", "com.ibm.CORBA.CommTrace", "TRUE", "com.ibm.CORBA.CommTraceSplit", "");
    assertEquals("1 true true 1024 false false", set.getFragmentSize() + " " + set.isShortExceptionDetails() + " " + set.CommTraceIsEnabled()
      + " " + a.getFragmentSize() + " " + a.isShortExceptionDetails() + " " + a.CommTraceIsEnabled());
    // Comm tracing is switched per ORB: turning it off on set and on for a leaves the other as it
    // was.
    set.disableCommTrace();
    a.enableCommTrace();
    assertTrue(Trace.split && !set.CommTraceIsEnabled() && a.CommTraceIsEnabled());
    a.register_initial_reference("Ref", new Init());
    a.resolve_initial_references("Ref");
    // Nothing is traced until an ORB starts with Debug true. That turns on tracing for all ORBs,
    // so a's next lookup writes begin and complete lines.
    assertEquals("", err.toString());
    start("com.ibm.CORBA.Debug", "true");
    a.resolve_initial_references("Ref");
    assertTrue(Trc.isLoggable(512L) && err.toString().contains("begin com.ibm.rmi.iiop.ORB.resolve_initial_references:820 Ref"));
    assertTrue(err.toString().contains("complete com.ibm.rmi.iiop.ORB.resolve_initial_references:829"));
  }

  @Test
  public void streamsCodeSetsVersionsAndStreamFormat() {
    // Default streams are big-endian and aligned: the octet is padded to four bytes before the
    // long, and the string's length counts its terminating zero.
    var out = a.newOutputStream();
    out.write_octet((byte) 1);
    out.write_long_array(new int[] { -2 }, 0, 1);
    out.write_string("\u00e9");
    out.write_wstring("wide");
    byte[] bytes = out.toByteArray();
    assertArrayEquals(new byte[] { 1, 0, 0, 0, -1, -1, -1, -2, 0, 0, 0, 2, (byte) 0xe9, 0 }, Arrays.copyOf(bytes, 14));
    var in = a.newInputStream(bytes, bytes.length);
    int[] longs = new int[1];
    in.read_octet();
    in.read_long_array(longs, 0, 1);
    assertEquals("-2 \u00e9 wide", longs[0] + " " + in.read_string() + " " + in.read_wstring());
    // The true argument reads little-endian, so bytes 2, 1, 0, 0 give 2 + 256 = 258.
    assertEquals(258, a.newInputStream(new byte[] { 2, 1, 0, 0 }, 4, true).read_long());
    in = a.newInputStream(new byte[] { 1, 0, 0, 0, 7, 0, 0, 0 }, 8);
    // consumeEndian reads the leading byte-order octet, where 1 selects little-endian. The long
    // after the padding is therefore 7.
    in.consumeEndian();
    assertEquals(7, in.read_long());
    out.releaseBuffer();
    assertEquals(0, out.toByteArray().length);
    // With UTF-8 as the char code set, é takes two bytes, so the length is 3 with the terminator.
    out = a.newOutputStream(UTF_8, UTF_16);
    out.write_string("\u00e9");
    byte[] utf8 = { 0, 0, 0, 3, (byte) 0xc3, (byte) 0xa9, 0 };
    assertArrayEquals(utf8, out.toByteArray());
    assertEquals("\u00e9", a.newInputStream(utf8, 7, UTF_8, UTF_16).read_string());
    // The wide encoding depends on the minor version. Version 1.1 writes two-byte chars and counts
    // the wstring length in chars, including a terminator. Version 1.2 puts a length octet before
    // each wchar and counts the wstring length in bytes, with no terminator.
    for (byte minor = 1; minor <= 2; minor++) {
      out = a.newOutputStream((byte) 1, minor);
      out.write_wchar('A');
      out.write_wstring("B");
      assertArrayEquals(minor == 1 ? new byte[] { 0, 'A', 0, 0, 0, 0, 0, 2, 0, 'B', 0, 0 } : new byte[] { 2, 0, 'A', 0, 0, 0, 0, 2, 0, 'B' }, out.toByteArray());
    }
    var seen = new ArrayList<>();
    // On close, a colocated stream hands its bytes and class loader to the observer. One long
    // gives four bytes.
    var colocated = a.newOutputStream((data, loader) -> seen.addAll(List.of(data.length, loader)), getClass().getClassLoader());
    colocated.write_long(3);
    colocated.close();
    assertEquals(List.of(4, getClass().getClassLoader()), seen);
    // The stream format version context is built once, and later calls return the same instance.
    var ctx = a.getStreamFormatVersionCtx();
    assertEquals("17 [0, 2] true", ctx.id + " " + Arrays.toString(ctx.data) + " " + (ctx == a.getStreamFormatVersionCtx()));
  }

  @Test
  public void callsErrorsForwardsSubcontractsAndListeners() throws Exception {
    // A two-way call, then a one-way call for which invoke returns null at once. The test then
    // polls for up to about two seconds (100 × 20 ms) until the servant has run.
    var ref = connected(a, echo);
    assertEquals("echo", call(ref, "echo"));
    echo.thread = null;
    OutputStream out = ref._request("echo", false);
    out.write_string("one way");
    assertNull(ref._invoke(out));
    for (int i = 0; echo.thread == null && i < 100; i++) Thread.sleep(20);
    assertNotNull(echo.thread);
    // A key with subcontract id 9 fails with OBJ_ADAPTER and this minor code.
    assertEquals(1229126529, assertThrows(OBJ_ADAPTER.class, () -> call(ref(9), "echo")).minor);
    // The servant's NO_PERMISSION comes back as a status 2 reply, and the client rebuilds it with
    // minor 7.
    assertEquals(7, assertThrows(NO_PERMISSION.class, () -> call(ref, "fail")).minor);
    var target = new Echo();
    a.connect(target);
    var key = a.objectToIOR(target).getProfile().getObjectKey();
    // For a connected servant, locate returns an IOR with the same key. An unknown object gives
    // OBJECT_NOT_EXIST.
    assertEquals(key, a.locate(key).getProfile().getObjectKey());
    assertThrows(OBJECT_NOT_EXIST.class, () -> a.locate(new ObjectKey(0, a.getServerId(), 9)));
    // Once echo forwards, call retries after the RemarshalException, and target serves the call.
    echo.forwardTo = target;
    assertEquals("echo", call(ref, "echo"));
    assertNotNull(target.thread);
    // Registering subcontract 5 works once, and the same version is then refused. A key for id 5
    // reaches a subcontract that has no such object, hence OBJECT_NOT_EXIST.
    assertTrue(a.registerServerSubcontract(ServerDelegate.class.getName(), 5, 1));
    assertFalse(a.registerServerSubcontract(ServerDelegate.class.getName(), 5, 1));
    assertThrows(OBJECT_NOT_EXIST.class, () -> call(ref(5), "echo"));
    // A malformed IOR string is rejected with BAD_PARAM.
    assertThrows(BAD_PARAM.class, () -> a.string_to_object("IOR:zz"));
    // Destroying listener 0 frees the port that echo's IOR advertises.
    a.destroyListener(0);
    assertRefused(a.objectToIOR(echo).getProfile().getPort());
    // The ChannelFramework transport mode selects the other transport, and calls still work
    // through it.
    ORB c = start("com.ibm.CORBA.TransportMode", "ChannelFramework");
    assertTrue(c.getTransport() instanceof ChannelFrameworkTransport);
    assertEquals("cf", call(connected(c, new Echo()), "cf"));
  }

  @Test
  public void workQueueMessagesCommTraceAndIdleTimeout() throws Exception {
    // The work queue makes a pool thread named ThreadPool serve the call. The timeout of 1 lets
    // idle connections close quickly.
    ORB c = start("com.ibm.CORBA.UseWorkQueue", "true", "com.ibm.CORBA.CommTrace", "true", "com.ibm.CORBA.ConnectionIdleTimeout", "1");
    call(connected(c, echo), "echo");
    assertEquals("ThreadPool", echo.thread);
    // Sends message type 7 on a raw socket. The server skips it, and with nothing more arriving,
    // the idle timer closes the connection. The read therefore sees end of stream instead of
    // timing out after five seconds.
    try (Socket idle = new Socket("localhost", c.getServerIIOPProfile().getPort())) {
      IIOPOutputStream message = (IIOPOutputStream) c.newOutputStream(new Connection(c, idle, null), (byte) 1, (byte) 1);
      message.write_long(9);
      message.send(7);
      idle.setSoTimeout(5000);
      assertEquals(-1, idle.getInputStream().read());
    }
    String trace = err.toString();
    // The trace holds both directions. The dump shows the header IIOPOutputStream writes for
    // version 1.1, with type 7 and size 4, followed by the long 9.
    assertTrue(trace.contains("sent") && trace.contains("received") && trace.contains(": 47 49 4f 50 01 01 00 07 00 00 00 04 00 00 00 09"));
  }

  @Test
  public void initialReferencesAndInterceptors() throws Exception {
    a.connect(echo);
    // Names Init in the initializer class property with an empty value, and passes -ORBInitRef so
    // that Ref resolves to echo's IOR.
    ORB orb = start("org.omg.PortableInterceptor.ORBInitializerClass." + Init.class.getName(), "", "-ORBInitRef Ref=" + a.object_to_string(echo));
    var current = new Init();
    // The creator registered under Init is what resolve returns, not the initializer registered
    // under the same name.
    orb.registerCurrentCreator("Init", () -> current);
    assertSame(current, orb.resolve_initial_references("Init"));
    assertEquals(a.object_to_string(echo), orb.object_to_string(orb.resolve_initial_references("Ref")));
    String[] names = orb.list_initial_services();
    // Only positions 1 and 2 are sorted. The list holds Init twice, once from the initializer and
    // once from the creator.
    Arrays.sort(names, 1, 3);
    assertEquals("[Init, Init, Ref]", Arrays.toString(names));
    // The single proxy counts twice, once as a client and once as a server interceptor.
    assertEquals(2, orb.getInterceptors().length);
    assertThrows(InvalidName.class, () -> orb.resolve_initial_references("None"));
  }

  @Test
  public void bootstrapServer() throws Exception {
    // Binding port 0 and closing the socket finds a free port, which both ORBs then use as
    // ORBInitialPort.
    var free = new ServerSocket(0);
    free.close();
    ORB server = start("org.omg.CORBA.ORBInitialPort", "" + free.getLocalPort()), client = start("org.omg.CORBA.ORBInitialPort", "" + free.getLocalPort());
    server.connect(echo);
    var published = new Properties();
    published.setProperty("Echo", server.object_to_string(echo));
    // The client's resolve_initial_references asks this bootstrap server for the name. An
    // unpublished name gives a null reference and ends as InvalidName.
    server.createBootstrapServer(published);
    assertEquals("boot", call(client.resolve_initial_references("Echo"), "boot"));
    assertThrows(InvalidName.class, () -> client.resolve_initial_references("Nothing"));
  }

  @Test
  public void localLookupAndServantDelegate() {
    a.connect(echo);
    IOR ior = a.objectToIOR(echo);
    ObjectKey key = ior.getProfile().getObjectKey();
    int id = a.getServerId();
    // Stringifying a reference and resolving it in the same ORB gives back the servant itself.
    assertSame(echo, a.string_to_object(a.object_to_string(echo)));
    // lookupLocalObject gives null for an IOR naming another host. It also gives null for keys
    // that differ from echo's in one constructor argument.
    assertNull(a.lookupLocalObject(null, null, new IOR("", new Profile("127.0.0.2", 1, key)), key));
    for (ObjectKey other : new ObjectKey[] { new ObjectKey(0, id + 1, 1), new ObjectKey(9, id, 1), new ObjectKey(0, id, 9) }) {
      assertNull(a.lookupLocalObject(null, null, ior, other));
    }
    var servant = new org.omg.PortableServer.Servant() {
      public String[] _all_interfaces(org.omg.PortableServer.POA poa, byte[] id) { return null; }
    };
    // set_delegate makes the servant's _orb return a.
    a.set_delegate(servant);
    assertSame(a, servant._orb());
  }

  @Test
  public void shutdownAndDestroy() throws Exception {
    // Shutdown with waiting ends run, sets state 4, drops the servant, frees the port and stops
    // the thread pool. A second shutdown is accepted. After destroy the state is 5, and further
    // use throws OBJECT_NOT_EXIST.
    ORB c = start("com.ibm.CORBA.UseWorkQueue", "true", "com.ibm.CORBA.ConnectionIdleTimeout", "60");
    connected(c, echo);
    var key = c.objectToIOR(echo).getProfile().getObjectKey();
    // run blocks until shutdown, so it runs on its own thread.
    var runner = new Thread(c::run);
    runner.start();
    c.shutdown(true);
    runner.join(5000);
    assertEquals("false 4 null", runner.isAlive() + " " + c.getState() + " " + c.getSubcontractRegistry().getServerSubcontract(key).getServant(key));
    assertRefused(c.objectToIOR(echo).getProfile().getPort());
    assertThrows(java.util.concurrent.RejectedExecutionException.class, () -> c.getThreadPool().execute(() -> { }));
    c.shutdown(true);
    c.destroy();
    b.destroy();
    assertEquals("5 5", c.getState() + " " + b.getState());
    assertThrows(OBJECT_NOT_EXIST.class, () -> c.getClientGIOP());
    assertThrows(OBJECT_NOT_EXIST.class, () -> c.shutdown(false));
  }

  @Test
  public void containerPluginRefuses() throws Exception {
    var ref = connected(a, echo);
    // A plugin that refuses both shutdown and destroy leaves a in state 2, still serving calls.
    // Removing it afterwards lets destroyAll destroy a.
    a.setJ2EEContainerPlugin(new J2EEContainerPlugin() {
      public void checkShutdown() { throw new NO_PERMISSION(); }
      public void checkDestroy() { throw new NO_PERMISSION(); }
    });
    assertThrows(NO_PERMISSION.class, () -> a.shutdown(true));
    assertThrows(NO_PERMISSION.class, () -> a.destroy());
    assertEquals("2 still", a.getState() + " " + call(ref, "still"));
    a.setJ2EEContainerPlugin(null);
  }
}
