/* One socket carrying GIOP messages. */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.ServerResponse;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ras.Trace;

import java.io.*;
import java.net.Socket;
import java.nio.*;
import java.util.Arrays;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

public class Connection implements Closeable {
  private ORB orb;
  private Socket socket;
  private RequestHandler handler;
  private DataInputStream in;
  private OutputStream out;
  /**
   * Holds the message type of the last header read. serve checks it after each read.
   */
  private int type;
  /**
   * Updated on every send and receive, and read by SocketTimer on its own thread.
   */
  volatile long lastUsed = System.currentTimeMillis();

  public Connection(ORB orb, Socket socket, RequestHandler handler) throws IOException {
    this.orb = orb;
    this.socket = socket;
    this.handler = handler;
    in = new DataInputStream(socket.getInputStream());
    out = socket.getOutputStream();
  }

  /**
   * Loops until a CloseConnection message (type 5) arrives, answering only Request messages (type
   * 0) and skipping all others. Any I/O error, including a socket closed by the idle timer, ends
   * the loop and closes the connection.
   */
  void serve() {
    try {
      for (CDRInputStream msg = read(); type != 5; msg = read()) {
        if (type != 0) continue;
        ServerRequestReader request = new ServerRequestReader(orb, this, msg);
        // With the work queue, replies are sent from pool threads and may go out in a different
        // order than the requests. Because send is synchronized, their bytes do not interleave.
        if (orb.useWorkQueue()) {
          orb.getThreadPool().execute(() -> answer(request));
        } else {
          answer(request);
        }
      }
    } catch (IOException e) {
    } finally {
      close();
    }
  }

  private void answer(ServerRequestReader request) {
    ServerResponse response = handler.process(request);
    // Type 1 marks the message as a Reply. One-way requests get no reply.
    if (request.isResponseExpected()) ((IIOPOutputStream) response).send(1);
  }

  /**
   * Reads the fixed 12-byte header and takes the body size from bytes 8 to 11. Their byte order is
   * chosen by bit 0 of flags byte 6. Exactly that many more bytes are then read.
   */
  CDRInputStream read() throws IOException {
    byte[] header = new byte[12];
    in.readFully(header);
    int size = ByteBuffer.wrap(header).order((header[6] & 1) != 0 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).getInt(8);
    byte[] msg = Arrays.copyOf(header, 12 + size);
    in.readFully(msg, 12, size);
    trace("received", msg);
    type = msg[7];
    // The stream covers the whole message, header included, so alignment counts from the header
    // start. skip(12) then positions it at the body.
    CDRInputStream body = new CDRInputStream(orb, msg, msg.length, (msg[6] & 1) != 0);
    body.skip(12);
    return body;
  }

  synchronized void send(byte[] msg) {
    trace("sent", msg);
    try {
      out.write(msg);
      out.flush();
    } catch (IOException e) {
      throw new COMM_FAILURE(e.toString(), 0, CompletionStatus.COMPLETED_MAYBE);
    }
  }

  private void trace(String what, byte[] msg) {
    lastUsed = System.currentTimeMillis();
    if (orb.CommTraceIsEnabled()) Trace.dump(what + " " + socket, msg);
  }

  public void close() {
    try {
      socket.close();
    } catch (IOException e) {
    }
  }
}
