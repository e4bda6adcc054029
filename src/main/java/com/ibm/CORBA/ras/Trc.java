/* The ORB's trace, on System.err. */
package com.ibm.CORBA.ras;

import java.util.Arrays;

public final class Trc {
  /**
   * set_parameters sets every bit when com.ibm.CORBA.Debug is true.
   */
  public static long mask;

  /**
   * The printing methods below ignore level and mask and print every time, so any filtering
   * depends on checking this first.
   */
  public static boolean isLoggable(long level) { return (mask & level) != 0; }
  public static void begin(long level, Object... parts) { print("begin", parts); }
  public static void begin1(long level, Object... parts) { print("begin", parts); }
  public static void beginN(long level, Object... parts) { print("begin", parts); }
  public static void info(long level, Object... parts) { print("info", parts); }
  public static void complete(long level, Object... parts) { print("complete", parts); }
  public static void fail(Object... parts) { print("fail", parts); }
  public static void ffdc(Throwable t, String cls, String method) { print("ffdc", t, cls, method); }
  public static String clz(Object o) { return o.getClass().getName(); }
  public static String hex(int i) { return Integer.toHexString(i); }

  /**
   * The last two parts are the class and method, and the rest follow in order with arrays
   * expanded: info(1, "x", "Cls", "m") prints "info Cls.m x". At least two parts are needed.
   */
  private static void print(String kind, Object... parts) {
    int n = parts.length;
    StringBuilder line = new StringBuilder(kind).append(' ').append(parts[n - 2]).append('.').append(parts[n - 1]);
    for (int i = 0; i < n - 2; i++) {
      line.append(' ').append(parts[i] instanceof Object[] ? Arrays.toString((Object[]) parts[i]) : parts[i]);
    }
    System.err.println(line);
  }
}
