package pastry;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import messages.Packet;
import messages.UpdateMessage;

import protocol.JoinProtocol;

/**
 * This class represents a node in the P2P system.
 *
 *
 */
public abstract class Node implements Runnable, RoutingListener {
	/**
	 * A node starts as joined with its join protocol READY, so the first node of a network needs
	 * no bootstrap; bootStrap clears joined until the protocol is READY again and its acknowledges
	 * are confirmed.
	 */
	protected RoutingTable routingTable;
	protected Endpoint[] neighborhoodSet;
	protected LeafSet leafSet;
	protected ServerSocket server;
	protected volatile boolean running;
	protected Endpoint me;
	protected JoinProtocol joinProto;
	protected boolean joined;
	/**
	 * Peers this node has sent an acknowledge to and from which it still awaits a type 7 reply;
	 * joined() runs once both lists are empty and the join protocol is READY.
	 */
	protected List<Endpoint> waitingForRT;
	protected List<Endpoint> waitingForLS;

	protected List<PastryEventListener> listeners;

	/**
	 * Create a new node with given Endpoint id and endpoint
	 *
	 * @param me
	 *            Endpoint
	 */
	public Node(Endpoint me) {
		routingTable = new RoutingTable(me.nodeId);
		neighborhoodSet = new Endpoint[Configuration.M];
		leafSet = new LeafSet();
		this.me = me;
		joinProto = new JoinProtocol(this);
		joinProto.setState(JoinProtocol.State.READY);
		joined = true;
		waitingForLS = new LinkedList<Endpoint>();
		waitingForRT = new LinkedList<Endpoint>();
		listeners = new LinkedList<PastryEventListener>();
	}

	/**
	 * Generate a NodeID for the given byte array through the configured hash
	 * algorithm
	 *
	 * @param name
	 *            The name to generate from
	 * @return NodeId
	 */
	public static NodeID getNodeId(byte[] name) {
		NodeID id = null;
		try {
			// Returns null if the configured algorithm is unavailable. Otherwise the id is the
			// whole digest read as a non-negative number.
			MessageDigest md = MessageDigest.getInstance(Configuration.HashAlgorithm);
			id = new NodeID(md.digest(name));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return id;
	}

	public void addEventListener(PastryEventListener listener) {
		// A listener added twice is kept once, so it gets each event only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			try {
				// Each connection is served on its own thread so the loop can accept the next one
				// at once. An IOException is printed and the loop goes on, unless stop closed the
				// server.
				Socket s = server.accept();
				CommThread t = new CommThread(s, this);
				t.start();
			} catch (IOException e) {
				if (running)
					e.printStackTrace();
			}

		}
	}

	/**
	 * Stop this node's accept loop, closing its server so that a blocked accept ends, and
	 * interrupt the current thread
	 */
	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Thread.currentThread().interrupt();
	}

	/**
	 * Return the Endpoint of this node
	 *
	 * @return Endpoint
	 */
	public Endpoint getEndpoint() {
		return me;
	}

	/**
	 * Returns the leaf set of this node
	 *
	 * @return LeafSet
	 */
	public LeafSet getLeafSet() {
		return leafSet;
	}

	/**
	 * Return the RoutingTable of this node
	 *
	 * @return RoutingTable
	 */
	public RoutingTable getRoutingTable() {
		return routingTable;
	}

	/*
	 * **************************************************************************
	 * * AUX FUNCTIONS "
	 * *****************************************************************************
	 */

	/**
	 * Pre route method
	 * 
	 * @param packet
	 *            The packet to preroute
	 */
	@Override
	public void preRoute(Packet packet) {
	}

	/**
	 * This function is called whenever the packet is forwarded to the next hop.
	 *
	 * @param packet
	 *            The packet received
	 * @param next
	 *            The next hop
	 */
	@Override
	public Endpoint forward(Packet packet, Endpoint next) {
		// Join packet
		if (packet.type == Packet.JOIN) {
			// Every node a join packet passes through sends the joiner its routing table rows,
			// starting at the first digit in which the two ids differ.
			int maxDigit = me.nodeId.firstDifferentDigit(packet.source.nodeId);
			assert (maxDigit < Configuration.getMaxDigits());
			sendRoutingTable(packet.source);
		}
		for (PastryEventListener listener : listeners) {
			listener.forward(me, packet);
		}
		return next;
	}

	/**
	 * This function is called when this node's leaf set is modified
	 *
	 * @param leafSet
	 */
	@Override
	public void newLeafs(LeafSet leafSet) {
	}

	/**
	 * This method is called when the join protocol on this node has finished.
	 *
	 */
	protected void joined() {
		joined = true;
	}

	public boolean isJoined() {
		return joined;
	}

	/*
	 * **************************************************************************
	 * * ROUTING FUNCTIONS "
	 * *****************************************************************************
	 */

	/*
	 * (non-Javadoc)
	 *
	 * @see pastry.RoutingListener#route(pastry.NodeID)
	 */
	@Override
	public Endpoint route(NodeID dest) {
		// Null means this node keeps the packet: dest is its own id, or no known node is closer to
		// dest than this node.
		Endpoint next = null;
		RoutingTable.TableRow s;
		if (!dest.equals(me.nodeId)) {
			if (leafSet.isInRange(dest)) {
				Endpoint closest = leafSet.findNearestLeaf(dest);
				int minDigits = me.nodeId.firstDifferentDigit(dest);
				int matchingDigits = closest.nodeId.firstDifferentDigit(dest);
				// The leaf is used only if it shares a prefix with dest at least as long as this
				// node's (a lower first different digit means a longer prefix) and is closer to
				// dest than this node.
				if ((matchingDigits <= minDigits) && dest.closerTo(closest.nodeId, me.nodeId) == closest.nodeId) {
					next = closest;
				}
			} else {
				// The key is not within the range of the leaf set, use the
				// routing table.
				next = routingTable.findNextHop(dest);
				if (next == null) {
					// Rare case: the table has no entry for dest's digit. The node closer to dest
					// is picked from the leaf set and row l.
					int l = dest.firstDifferentDigit(me.nodeId);
					Endpoint eLeaf = leafSet.findNearestLeaf(dest);
					s = routingTable.getRow(l);
					Endpoint eRT = s.findNearestMatch(dest);
					Endpoint eFinal = null;
					if (eLeaf != null && dest.firstDifferentDigit(eLeaf.nodeId) <= l) {
						if (eRT == null) {
							eFinal = eLeaf;
						} else {
							// == is valid because closerTo returns one of its own arguments, never
							// a copy.
							NodeID closerId = dest.closerTo(eLeaf.nodeId, eRT.nodeId);
							if (closerId == eLeaf.nodeId) {
								eFinal = eLeaf;
							} else if (closerId == eRT.nodeId) {
								eFinal = eRT;
							}
						}
					} else {
						eFinal = eRT;
					}
					if (eFinal != null) {
						// Forward only to a node closer to dest than this node, so every hop makes
						// progress.
						NodeID finalId = dest.closerTo(eFinal.nodeId, me.nodeId);
						if (finalId == eFinal.nodeId) {
							next = eFinal;
						}
					}
				}
			}
		}
		// Notify all listeners
		for (PastryEventListener listener : listeners) {
			listener.route(me, dest);

		}
		return next;
	}

	/**
	 * This method is invoked whenever a packet reaches the destination.
	 *
	 * @param packet
	 */
	public synchronized void deliver(Packet packet) {
		if (packet.type == Packet.JOIN) {
			join(packet);
		} else if (packet.type == Packet.UPDATE) {
			update(packet);
		} else if (packet.type == Packet.REJECT) {
			rejected(packet);
		} else if (packet.type == Packet.ACK) {
			acknowledge(packet);
		} else if (packet.type == Packet.ACKACK) {
			ackacknowledge(packet);
		}
		for (PastryEventListener listener : listeners) {
			listener.deliver(me, packet);
		}
	}

	public void ackacknowledge(Packet packet) {
		UpdateMessage message = (UpdateMessage) packet.data;
		if (message.type == UpdateMessage.LEAF_SET) {
			waitingForLS.remove(packet.source);
		} else if (message.type == UpdateMessage.ROUTING_TABLE_ROW) {
			waitingForRT.remove(packet.source);

		}
		// The join is complete only when no acknowledge remains outstanding and the join protocol,
		// which needs both the leaf set and the routing table, is READY.
		if (waitingForLS.isEmpty() && waitingForRT.isEmpty() && joinProto.getState() == JoinProtocol.State.READY)
			joined();
	}

	/**
	 * A type 5 comes from a node whose id equals this one, so this node stops its accept loop.
	 */
	public void rejected(Packet packet) {
		System.err.println("Node rejected!");
		this.stop();
	}

	protected void acknowledge(Packet packet) {
		UpdateMessage message = (UpdateMessage) packet.data;
		if (message.type == UpdateMessage.LEAF_SET) {
			// The peer acknowledged a copy with this timestamp. If the leaf set changed after it,
			// the current one is sent again. Otherwise the peer is recorded and a type 7 confirms.
			if (leafSet.getLastModification().compareTo(message.timestamp) > 0) {
				sendLeafSet(packet.source);
			} else {
				leafSet.update(packet.source, me.nodeId);
				newLeafs(leafSet);
				routingTable.update(packet.source);
				ackLeafSet(packet.source, message.timestamp, Packet.ACKACK);
			}

		} else if (message.type == UpdateMessage.ROUTING_TABLE_ROW) {
			if (routingTable.getLastModification().compareTo(message.timestamp) > 0) {
				System.err.println(me + ": Routing table modified recently, sending again...");
				sendRoutingTableRow(message.row, packet.source);
			} else {
				routingTable.update(packet.source);
				ackRoutingTableRow(packet.source, message.timestamp, message.row, Packet.ACKACK);
			}
		} else if (message.type == UpdateMessage.ROUTING_TABLE) {
			if (routingTable.getLastModification().compareTo(message.timestamp) > 0) {
				System.err.println(me + ": Routing table modified recently, sending again...");
				sendRoutingTable(packet.source);
			} else {
				routingTable.update(packet.source);
				ackRoutingTableRow(packet.source, message.timestamp, message.row, Packet.ACKACK);
			}
		}

	}

	/**
	 * Process the join message
	 *
	 * @param packet
	 */
	protected void join(Packet packet) {
		// A joiner with this node's own id gets a type 5 packet sent straight to it instead of any
		// state.
		if (packet.source.nodeId.equals(me.nodeId)) {
			System.err.println("Rejecting duplicate node: " + me.nodeId);
			Packet reject = new Packet();
			reject.dest = packet.source;
			reject.source = me;
			reject.type = Packet.REJECT;
			sendDirectly(reject, packet.source);
		} else {
			int maxDigit = me.nodeId.firstDifferentDigit(packet.source.nodeId);
			assert (maxDigit < Configuration.getMaxDigits());
			sendRoutingTable(packet.source);
			sendLeafSet(packet.source);
		}
		for (PastryEventListener listener : listeners) {
			listener.join(me, packet);
		}
	}

	protected void update(Packet packet) {
		UpdateMessage message = (UpdateMessage) packet.data;
		if (message.type == UpdateMessage.LEAF_SET) {
			// Merge first, then add the sender itself. Every leaf is also offered to the routing
			// table. A type 6 acknowledges the exact copy by its timestamp.
			leafSet.merge((LeafSet) message.state, me.nodeId);
			leafSet.update(packet.source, me.nodeId);
			for (Endpoint e : leafSet.getLeaves()) {
				routingTable.update(e);
			}
			newLeafs(leafSet);
			if (joinProto.isWaitingFor(JoinProtocol.Event.RECEIVE_LEAFSET))
				joinProto.update(JoinProtocol.Event.RECEIVE_LEAFSET);
			// Send Acknowledge packet to the caller
			ackLeafSet(packet.source, message.timestamp, Packet.ACK);
		} else if (message.type == UpdateMessage.ROUTING_TABLE_ROW) {

			RoutingTable.TableRow row = (RoutingTable.TableRow) message.state;
			routingTable.updateRow(message.row, row);
			// Add the node that sent this row
			routingTable.update(packet.source);
			// Add all the nodes in this row to the leaf set
			if (row != null) {
				for (Endpoint e : row.getElements()) {
					if (e != null && !e.nodeId.equals(me.nodeId))
						leafSet.update(e, me.nodeId);
				}
			}
			// If this node has not yet joined,
			// notify the join protocol that a new roitung table 
			// has arrived
			if (joinProto.isWaitingFor(JoinProtocol.Event.RECEIVE_ROUTINGTABLE))
				joinProto.update(JoinProtocol.Event.RECEIVE_ROUTINGTABLE);
			ackRoutingTableRow(packet.source, message.timestamp, message.row, Packet.ACK);
		} else if (message.type == UpdateMessage.ROUTING_TABLE) {
			// rows[0] belongs to table row message.row. Example: message.row 29 with 3 rows and 32
			// digits fills rows 29, 30 and 31. A negative start skips the leading entries.
			RoutingTable.TableRow[] rows = (RoutingTable.TableRow[]) message.state;
			int j = 0;
			int rowCount = rows == null ? 0 : rows.length;
			for (int i = message.row; i < Configuration.getMaxDigits() && j < rowCount; i++, j++) {
				if (i < 0 || rows[j] == null)
					continue;
				routingTable.updateRow(i, rows[j]);
				for (Endpoint e : rows[j].getElements()) {
					if (e != null && !e.nodeId.equals(me.nodeId))
						leafSet.update(e, me.nodeId);
				}
			}
			if (joinProto.isWaitingFor(JoinProtocol.Event.RECEIVE_ROUTINGTABLE))
				joinProto.update(JoinProtocol.Event.RECEIVE_ROUTINGTABLE);
			ackRoutingTable(packet.source, message.timestamp, message.row, Packet.ACK);

		} else if (message.type == UpdateMessage.NODE) {
			leafSet.update(packet.source, me.nodeId);
			newLeafs(leafSet);
			routingTable.update(packet.source);
		}
		// Once the join protocol reaches SEND_UPDATE, every known peer gets a type 4 update
		// announcing this node.
		if (joinProto.getState() == JoinProtocol.State.SEND_UPDATE) {
			updatePeers();
			joinProto.update(JoinProtocol.Event.SENT_UPDATE);
		}
		for (PastryEventListener listener : listeners) {
			listener.update(me, packet);
		}
	}

	/**
	 * type is 6 for an acknowledge or 7 for an acknowledge of an acknowledge. For a 6, dest is added
	 * to the waiting list at most once, and ackacknowledge removes it; nobody answers a 7.
	 */
	protected void ackRoutingTable(Endpoint dest, Date timestamp, int row, int type) {
		Packet ack = new Packet();
		ack.dest = dest;
		ack.source = me;
		ack.type = type;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = timestamp;
		message.type = UpdateMessage.ROUTING_TABLE;
		message.state = null;
		message.row = row;
		ack.data = message;

		if (type == Packet.ACK && !waitingForRT.contains(dest))
			waitingForRT.add(dest);
		sendDirectly(ack, dest);
	}

	protected void ackRoutingTableRow(Endpoint dest, Date timestamp, int row, int type) {
		Packet ack = new Packet();
		ack.dest = dest;
		ack.source = me;
		ack.type = type;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = timestamp;
		message.type = UpdateMessage.ROUTING_TABLE_ROW;
		message.state = null;
		message.row = row;
		ack.data = message;

		if (type == Packet.ACK && !waitingForRT.contains(dest))
			waitingForRT.add(dest);
		sendDirectly(ack, dest);

	}

	protected void ackLeafSet(Endpoint dest, Date timestamp, int type) {
		Packet ack = new Packet();
		ack.dest = dest;
		ack.source = me;
		ack.type = type;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = timestamp;
		message.type = UpdateMessage.LEAF_SET;
		message.state = null;
		ack.data = message;

		if (type == Packet.ACK && !waitingForLS.contains(dest))
			waitingForLS.add(dest);
		sendDirectly(ack, dest);

	}

	protected void sendRoutingTableRow(int n, Endpoint dest) {
		// A row index outside the table is ignored.
		if (n < 0 || n >= routingTable.getAllRows().length)
			return;
		System.err.println(me + " sending routing table row " + n);
		Packet row = new Packet();
		row.dest = dest;
		row.source = me;
		row.type = Packet.UPDATE;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = new Date();
		message.type = UpdateMessage.ROUTING_TABLE_ROW;
		message.state = routingTable.getRow(n);
		message.row = n;
		row.data = message;
		sendDirectly(row, dest);
	}

	protected void sendRoutingTable(Endpoint dest) {
		// Sends rows n to maxDigits - 1, where n is the first differing digit. With 32 digits and
		// n = 29 that is 3 rows. message.row carries n so the receiver knows where rows[0] goes.
		int n = dest.nodeId.firstDifferentDigit(me.nodeId);
		RoutingTable.TableRow rows[] = new RoutingTable.TableRow[Configuration.getMaxDigits() - n];
		int j = 0;
		for (int i = n; i < Configuration.getMaxDigits(); i++, j++)
			rows[j] = routingTable.getRow(i);

		Packet packet = new Packet();
		packet.dest = dest;
		packet.source = me;
		packet.type = Packet.UPDATE;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = new Date();
		message.type = UpdateMessage.ROUTING_TABLE;
		message.state = rows;
		message.row = n;
		packet.data = message;
		sendDirectly(packet, dest);
	}

	protected void sendLeafSet(Endpoint dest) {
		System.err.println(me + " sending leaf set");
		Packet ls = new Packet();
		ls.dest = dest;
		ls.source = me;
		ls.type = Packet.UPDATE;

		UpdateMessage message = new UpdateMessage();
		message.timestamp = new Date();
		message.type = UpdateMessage.LEAF_SET;
		message.state = leafSet;
		ls.data = message;

		sendDirectly(ls, dest);
	}

	/**
	 * A peer that is both in the routing table and in the leaf set receives two type 4 updates.
	 */
	protected void updatePeers() {
		RoutingTable.TableRow[] rows = routingTable.getAllRows();
		for (int i = 0; i < rows.length; i++) {
			Endpoint[] leaves = rows[i].getElements();
			for (int j = 0; j < leaves.length; j++) {
				if (leaves[j] != null) {
					Packet packet = new Packet();
					packet.source = me;
					packet.dest = leaves[j];
					packet.type = Packet.UPDATE;
					UpdateMessage message = new UpdateMessage();
					message.timestamp = new Date();
					message.type = UpdateMessage.NODE;
					packet.data = message;
					sendDirectly(packet, leaves[j]);
				}
			}
		}
		Endpoint[] leaves = leafSet.getLeaves();
		for (int k = 0; k < leaves.length; k++) {
			if (leaves[k] != null) {
				Packet packet = new Packet();
				packet.source = me;
				packet.dest = leaves[k];
				packet.type = Packet.UPDATE;
				UpdateMessage message = new UpdateMessage();
				message.timestamp = new Date();
				message.type = UpdateMessage.NODE;
				packet.data = message;

				sendDirectly(packet, leaves[k]);
			}
		}
	}

	/**
	 * Send packet to the next hop
	 *
	 * @param packet
	 *            The packet to send
	 */
	public synchronized void send(Packet packet) {
		preRoute(packet);
		Endpoint next = route(packet.dest.nodeId);
		if (next == null) {
			deliver(packet);
		} else {
			// Only packets from other nodes pass through forward, which may return null to drop
			// them. Packets this node sends go straight to next.
			if (!packet.source.nodeId.equals(me.nodeId)) {
				next = forward(packet, next);
			}
			if (next != null) {
				sendDirectly(packet, next);
			}
		}
	}

	/**
	 * Send a packet to the specified endpoint
	 *
	 * @param packet
	 *            The packet to send
	 * @param to
	 *            The destination
	 */
	public void sendDirectly(Packet packet, Endpoint to) {
		if (to != null) {
			try {
				// If the send fails, the peer is dropped from both the routing table and the leaf
				// set. Listeners are notified even when to is null or the send failed.
				to.sendPacket(packet);
			} catch (Exception e) {
				e.printStackTrace();
				// Remove this node from the leaf set and the routing table
				routingTable.removeElement(to);
				leafSet.removeLeaf(to);
			}
		}
		for (PastryEventListener listener : listeners) {
			listener.send(me, packet);
		}
	}

	/**
	 * Initiates the join protocol by sending a join packet to the node
	 * specified in the arguments.
	 *
	 * @param boot
	 *            The bootstrapping node's Endpoint
	 */
	public void bootStrap(Endpoint boot) {
		// joined stays false until ackacknowledge finds no outstanding acknowledge once READY.
		joined = false;
		joinProto.setState(JoinProtocol.State.START);
		Packet packet = new Packet();
		packet.type = Packet.JOIN;
		packet.source = me;
		packet.dest = boot;
		sendDirectly(packet, boot);
	}

	@Override
	public String toString() {
		return me.nodeId.toString();
	}
}
