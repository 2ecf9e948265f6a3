package pastry;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;

import messages.Packet;

/**
 * Pastry Communication Thread:  Handles all communications with each living node
 * by first reading in data from socket, and passing it to node for route decisions.
 *
 */
public class CommThread extends Thread {
	/**
	 * Only the overlay's own classes and the Java types that its messages carry are read from a
	 * peer; any other class is refused before it is built.
	 */
	protected static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter(
			"pastry.*;protocol.*;messages.*;scribe.*;splitstream.*;simulator.*;live.*;"
			+ "java.lang.*;java.util.*;java.math.*;java.net.Inet*;!*");
	protected Socket				socket;
	protected ObjectInputStream 	istream;
	protected volatile boolean 		running;
	protected Node 					node;

	public CommThread(	Socket s,
							Node node) throws IOException {
			this.socket = s;
			this.node = node;
	}

	public void run() {
		try {
		    istream = new ObjectInputStream( socket.getInputStream() );
		    istream.setObjectInputFilter(FILTER);
		} catch (IOException e1) {
		    e1.printStackTrace();
		    return;
		}
		
		running = true;
		while(running && socket.isConnected()) {
			try {
				// NOTE: readObject() does not obey interrupt...
				Object o = istream.readObject();
				if( o instanceof Packet ) {
					Packet p = (Packet) o;
					Thread.yield();
					node.send(p);
				}
				else System.err.println("CommThread: Received data that was not a Packet.");
			} catch (IOException e) {
				running = false;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				running = false;
			}
		}
		try {
			istream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops this thread from another one. readObject() does not obey interrupt, so the socket is
	 * closed to end a blocked read.
	 */
	public void kill() {
		running = false;
		interrupt();
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
