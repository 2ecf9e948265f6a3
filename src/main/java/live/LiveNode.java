package live;

import java.io.IOException;

import pastry.Endpoint;
import pastry.Node;

/**
 * A LiveNode places the Pastry Node within the context of the real world
 */
public abstract class LiveNode extends Node {

	/**
	 * Creates a node that listens for connections on the port of its endpoint.
	 * 
	 * @param me The pastry endpoint (similar to a socket endpoint)
	 * @throws IOException if the server socket cannot be opened
	 */
	public LiveNode(Endpoint me) throws IOException {
		super(me);
		// The endpoint must be a LiveEndpoint, or the cast throws. The server listens on that
		// endpoint's port.
		this.server = new LiveServerSocket(((LiveEndpoint)me).port);
	}
	
}
