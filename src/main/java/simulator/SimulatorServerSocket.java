/*
 * Adapts a java.net.ServerSocket bound to the given port to the pastry ServerSocket interface;
 * accept blocks until a connection arrives and wraps it in a LiveSocket.
 */
package simulator;

import java.io.IOException;

import live.LiveSocket;

import pastry.ServerSocket;
import pastry.Socket;

public class SimulatorServerSocket implements ServerSocket {

    protected java.net.ServerSocket server;

    public SimulatorServerSocket(int port) throws IOException {
	server = new java.net.ServerSocket(port);
    }

    @Override
    public Socket accept() throws IOException {
	java.net.Socket s = server.accept();
	return new LiveSocket(s);
    }

    @Override
    public void close() throws IOException {
	server.close();
    }

}
