package pastry;

import messages.Packet;

/**
 *
 * This inteface provides the protocol used by a RoutingManager to notify
 * operations regarding a routing. The implementation of this interface usually
 * takes place in a Node or an specialized class that talks directly with the
 * RoutingManager.
 *
 *
 */
public interface RoutingListener {

	/**
	 * This method provides the routing logic used by the routing manager to
	 * request where to send a given pakcet to.
	 *
	 * @param dest
	 *            The dest NodeID.
	 * @return An Endpoint to forward the packet.
	 */
	public abstract Endpoint route(NodeID dest);

	/**
	 * This method is called whenever a packet is forwarded to the Node after
	 * applying the routing logic.
	 *
	 * @param packet
	 *            The packet.
	 * @param next
	 *            The hop that was chosen by the routing logic.
	 */
	public abstract Endpoint forward(Packet packet, Endpoint next);

	/**
	 * this method is called by the routing manager whenever a new leaf set is
	 * notified.
	 *
	 * @param leafSet
	 *            The new leaf set.
	 */

	public abstract void newLeafs(LeafSet leafSet);

	/**
	 * This method is called by the routing manager before applying any routing
	 * logic.
	 *
	 * @param packet
	 */
	public abstract void preRoute(Packet packet);
}
