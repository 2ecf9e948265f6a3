package live;

import java.io.IOException;

import pastry.ServerSocket;
import pastry.Socket;

/**
 * Provides the mechanism for servers to listen and respond to realtime sockets.
 */
public class LiveServerSocket implements ServerSocket {

	protected java.net.ServerSocket server;
	
	/**
	 * Constructs a server socket that listens on the specified port for requests.
	 * @param port The port on which to listen for incoming requests
	 * @throws IOException if the port cannot be bound
	 */
	public LiveServerSocket(int port) throws IOException {
		this.server = new java.net.ServerSocket(port);
	}
	
	@Override
	public Socket accept() throws IOException {
		// This blocks until a peer connects. Each accepted connection is wrapped in a LiveSocket.
		java.net.Socket socket = server.accept();
		return new LiveSocket(socket);
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
