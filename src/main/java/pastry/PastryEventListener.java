package pastry;

import messages.Packet;

/**
 * This interface defines the available methods ot the application using this
 * Pastry implementation.
 *
 *
 */
public interface PastryEventListener {
	/**
	 * Called whenever a packet is sent directly to an endpoint
	 *
	 * @param host
	 * @param packet
	 */
	public abstract void send(Endpoint host, Packet packet);

	/**
	 * Called whenever a packet is being forwarded to its final destination
	 *
	 * @param host
	 * @param packet
	 */
	public abstract void forward(Endpoint host, Packet packet);

	/**
	 * Called after the node has handled the packet that reached it.
	 */
	public abstract void deliver(Endpoint host, Packet packet);

	/**
	 * Called on every route decision, also when the result is null.
	 */
	public abstract void route(Endpoint host, NodeID dest);

	/**
	 * Called after the update and any join protocol step are applied.
	 */
	public abstract void update(Endpoint host, Packet packet);

	public abstract void join(Endpoint host, Packet packet);
}
