package mediaClient;

import java.io.IOException;
import java.net.InetAddress;

import live.LiveEndpoint;
import live.LiveServerSocket;

import messages.FECMessage;
import messages.Packet;

import pastry.Endpoint;
import pastry.Node;

import scribe.ScribeMessage;

import splitstream.SplitStreamNode;

/**
 * Generic client node used by the media client.
 * All we need is to override scribeEvent() and forward()
 */
public class ClientNode extends SplitStreamNode {
	private SynchronizedBuffer packetBuffer;
	private double dropProb; // share of arriving packets dropped, to exercise FEC recovery

	public ClientNode(int port, byte[] name, SynchronizedBuffer buffer, double dropProb) throws IOException {
		// The node id comes from name, so distinct names give distinct overlay identities.
		super(new LiveEndpoint(InetAddress.getLocalHost(), port, Node.getNodeId(name)), 0);
		// Listens on the same port the endpoint advertises.
		server = new LiveServerSocket(((LiveEndpoint)me).port);
		
		packetBuffer = buffer;
		this.dropProb = dropProb;
	}
	
	/**
	 * Only FEC payloads reach the buffer, each first dropped with probability dropProb; any other
	 * scribe data is ignored.
	 */
	public void scribeEvent(ScribeMessage m){
		if (m.data instanceof FECMessage && Math.random() >= dropProb) {
			packetBuffer.addObject((FECMessage)m.data);
		}
	}

	public Endpoint forward(Packet p, Endpoint next){
		return super.forward(p,next);
	}
}
