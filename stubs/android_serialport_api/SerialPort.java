/*
 * Stand-in for the handheld's JNI serial-port library, which opens a UART node such as
 * /dev/ttySAC2. Off the device there is no such node and no reader module behind it, so the line
 * to the module is a TCP connection to host:port from the system property serialport.address,
 * where a simulated module or a serial-to-network bridge listens. Without the property the
 * constructor throws IOException, as for a missing node. Device, baud rate and flags are not used.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort {
	private final Socket mSocket;

	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		String address = System.getProperty("serialport.address");
		int colon = address == null ? -1 : address.lastIndexOf(':');
		if (colon < 0)
			throw new IOException("cannot open " + device + ": serialport.address is not host:port");
		mSocket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
		mSocket.setTcpNoDelay(true);
	}

	public InputStream getInputStream() {
		try {
			return mSocket.getInputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public OutputStream getOutputStream() {
		try {
			return mSocket.getOutputStream();
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			mSocket.close();
		} catch (IOException e) {
		}
	}
}
