package com.melnotor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays a reader module for the tests: listens on loopback, points serialport.address at itself
 * so that the stand-in serial port connects here, queues each frame that the driver sends and
 * answers a command code with the reply set for it.
 */
public abstract class FakeModule {
	public final Map<Integer, byte[]> replies = new ConcurrentHashMap<>();
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
	private final ServerSocket server;
	private volatile OutputStream out;
	public volatile boolean lineClosed;

	protected FakeModule() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		System.setProperty("serialport.address", "127.0.0.1:" + server.getLocalPort());
		Thread serve = new Thread(this::serve);
		serve.setDaemon(true);
		serve.start();
	}

	/** Reads one frame of the driver's protocol. */
	protected abstract byte[] readFrame(DataInputStream in) throws IOException;

	/** The command code of a frame that the driver sent. */
	protected abstract int code(byte[] frame);

	private void serve() {
		try (Socket line = server.accept()) {
			out = line.getOutputStream();
			DataInputStream in = new DataInputStream(line.getInputStream());
			while (true) {
				byte[] frame = readFrame(in);
				frames.add(frame);
				byte[] reply = replies.get(code(frame));
				if (reply != null) send(reply);
			}
		} catch (IOException e) {
			lineClosed = true;
		}
	}

	public synchronized void send(byte[] frame) throws IOException {
		out.write(frame);
		out.flush();
	}

	/** The next frame with this command code, skipping others; fails after 5 s without one. */
	public byte[] next(int code) throws InterruptedException {
		for (byte[] frame; (frame = frames.poll(5, TimeUnit.SECONDS)) != null; )
			if (code(frame) == code) return frame;
		throw new AssertionError("no frame with code " + Integer.toHexString(code));
	}

	public void close() throws IOException {
		server.close();
		System.clearProperty("serialport.address");
	}

	public static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte)values[i];
		return b;
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X", x));
		return s.toString();
	}
}
