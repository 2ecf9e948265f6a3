package live;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;

import messages.Packet;

import pastry.Endpoint;
import pastry.NodeID;
import pastry.Socket;

/**
 * An Endpoint reached over a real network connection.  The socket to the endpoint
 * is opened lazily on the first send, and opened again whenever it is no longer
 * connected.  Packets are written to it through an ObjectOutputStream.
 */
@SuppressWarnings("serial")
public class LiveEndpoint extends Endpoint {
	
	/**
	 * The internet address of the endpoint
	 */
	public InetAddress address;
	
	/**
	 * The port number of the Endpoint
	 */
	public int port;
	
	/**
	 * The socket to this endpoint, opened on demand; not serialized
	 */
	protected transient Socket s;
	
	/**
	 * The stream used to write Packets to the socket
	 */
	protected transient ObjectOutputStream ostream;
	
	/**
	 * Constructs an endpoint for traversing the live network.
	 * @param address The Internet address of the endpoint
	 * @param port The port number from which an appliation binds the endpoint
	 * @param id The node ID associated with the Endpoint
	 */
	public LiveEndpoint(InetAddress address, int port, NodeID id) {
		super(id);
		this.address = address;
		this.port = port;
		// A null socket means the first send opens one.
		this.s = null;
	}
	
	@Override
	public synchronized void sendPacket(Packet p) throws IOException {
		if (s == null || !s.isConnected()) {
			s = new LiveSocket(this);
			// Each new socket gets its own ObjectOutputStream, so the stream header is written at
			// the start of every connection.
			ostream = new ObjectOutputStream(s.getOutputStream());
			System.out.println("new socket to " + this.address + ":" + this.port);
		}
		// A write failure propagates to the caller. The socket is reopened only once it reports
		// itself as not connected. The reset makes the next packet carry the current state of
		// objects already written, not back-references to their first copies.
		ostream.writeObject(p);
		ostream.reset();
	}
	
	@Override
	public String toString() {
		return this.nodeId.toString()+" ("+this.address.toString()+":"+this.port+")";
	}
	
	@Override
	public boolean equals(Object o) {
		// Endpoints are equal only when node ID, address and port all match.
		if (o instanceof LiveEndpoint) {
			LiveEndpoint other = (LiveEndpoint)o;
			if (this.nodeId.equals(other.nodeId) &&
				this.address.equals(other.address) &&
				this.port == other.port) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
