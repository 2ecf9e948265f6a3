package pastry;

import java.io.IOException;
import java.io.ObjectInputStream;

import messages.Packet;

/**
 * Pastry Communication Thread:  Handles all communications with each living node
 * by first reading in data from socket, and passing it to node for route decisions.
 *
 */
public class CommThread extends Thread {
	protected Socket				socket;
	protected ObjectInputStream 	istream;
	protected boolean 				running;
	protected Node 					node;

	public CommThread(	Socket s,
							Node node) throws IOException {
			this.socket = s;
			this.node = node;
	}

	public void run() {
		try {
		    istream = new ObjectInputStream( socket.getInputStream() );
		} catch (IOException e1) {
		    e1.printStackTrace();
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
	
	public void kill() {
		running = false;
		currentThread().interrupt();
	}
}
