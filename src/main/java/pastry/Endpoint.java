package pastry;

import java.io.IOException;
import java.io.Serializable;

import messages.Packet;

/**
* Stores data regarding the IP address and potentially other
* data as shall be defined by the proximityMetric delegate.
* */
public class Endpoint implements Serializable {
	
	private static final long serialVersionUID = 3171441060047169599L;

	public NodeID				nodeId;
	public Endpoint(NodeID nodeId)
	{
		this.nodeId = nodeId;
	}
	
	/**
	 * Send a packet to this endpoint
	 * 
	 * @param p		Packet to send
	 * @throws IOException	Error sending Packet
	 */
	public synchronized void sendPacket(Packet p) throws IOException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}
	
	public String toString() {
		return nodeId.toString();
	}
	
	public boolean equals(Object o) {
		if( o instanceof Endpoint )
			return nodeId.equals( ((Endpoint) o).nodeId );
		return false;
	}

	public int hashCode() {
		return nodeId.hashCode();
	}

};
