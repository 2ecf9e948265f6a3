package live;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pastry.Socket;

/**
 * A Socket over a real TCP connection, either opened to an endpoint or accepted by a server.
 */
public class LiveSocket implements Socket {

	protected java.net.Socket socket;

	/**
	 * Opens a TCP connection to the address and port of the endpoint.
	 * @param e The endpoint to connect to
	 * @throws IOException if the connection cannot be opened
	 */
	public LiveSocket(LiveEndpoint e) throws IOException {
		this(new java.net.Socket(e.address, e.port));
	}

	/**
	 * Wraps a connection that is already open, such as one a server accepted.
	 * @param socket The open connection
	 */
	public LiveSocket(java.net.Socket socket) {
		this.socket = socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public boolean isConnected() {
		// A closed socket still reports that it was once connected.
		return socket.isConnected() && !socket.isClosed();
	}
}
