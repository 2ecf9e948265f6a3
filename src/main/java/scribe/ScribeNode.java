/*
 * Builds per-topic multicast trees on top of the Pastry node it extends. A SUBSCRIBE travels
 * toward the topic key, and each node it passes records the sender as a child. A node that had no
 * group yet forwards the request onward with itself as source, so the tree grows hop by hop. A
 * PUBLISH reaches the key's node, which sends it directly to its children, and a child holding its
 * own group repeats this. Full groups push newcomers down to a child, unsubscribes prune empty
 * groups upward, and node updates trigger a resubscription when the route to a topic changes.
 */
package scribe;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import messages.Message;
import messages.ObjectMessage;
import messages.Packet;
import messages.UpdateMessage;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;

public class ScribeNode extends Node {
	/**
	 * Per-topic tree state; a key present here means this node is a member of that tree as root,
	 * forwarder or subscriber.
	 */
	protected Hashtable<NodeID, ScribeTopicGroup> topics;
	/**
	 * Topics this node itself listens to, kept apart from topics it only forwards for; subscribe
	 * adds each topic at most once.
	 */
	protected List<NodeID> subscriptions;
	/**
	 * Zero or a negative value disables the child limit in addChild.
	 */
	protected int maxChildren;

	public ScribeNode (Endpoint me, int maxChildren) {
		super (me);
		topics = new Hashtable<NodeID, ScribeTopicGroup> ();
		subscriptions = new LinkedList<NodeID> ();
		this.maxChildren = maxChildren;
	}

	public Hashtable<NodeID, ScribeTopicGroup> getTopics () {
		return topics;
	}

	@Override
	public Endpoint forward (Packet p, Endpoint next) {
		// Intercepts SUBSCRIBE and UNSUBSCRIBE on their way toward the topic key; other Scribe
		// messages only get a tree-request check before the base routing.
		if (p.type == Packet.MESSAGE && p.data instanceof ScribeMessage) {
			ScribeMessage m = (ScribeMessage)p.data;

			if (m.type == ScribeMessage.SUBSCRIBE) {
				boolean forwardToParent = false;
				ScribeTopicGroup group = null;
				// The first SUBSCRIBE to reach a node outside the tree makes it a forwarder that
				// must pass the request on, while a node already in the tree absorbs it.
				if (!topics.containsKey (m.topic)) {
					group = new ScribeTopicGroup (next, m.topic);
					topics.put (m.topic, group);
					forwardToParent = true;
				}
				else {
					group = topics.get (m.topic);
				}

				System.out.println (me + " adding child + " + p.source);
				if (addChild (p, group)) {
					subscribed (p);
				}
				
				if (forwardToParent) {
					// Rewriting the source makes the next hop record this node, not the original
					// subscriber, as its child.
					p.source = this.me;
					group.setParent (next);
					return next;
				}
				else {
					return null;
				}
			}
			else if (m.type == ScribeMessage.UNSUBSCRIBE) {
				// The first hop is the sender's parent: it takes the unsubscribe as the root does
				// in deliver, and passes it up only if it prunes its group.
				deliver (p);
				return null;
			}
			else {
				// Am I responding to someone's tree request?
				if (m.data instanceof TreeRequest) {
					sendTreeResponse (m.topic, ((TreeRequest)m.data).source);
				}
			}
		}
		return super.forward (p, next);
	}

	/**
	 * Returns true only when the sender was added. A sender equal to this node is refused, and a
	 * full group answers with PUSHDOWN instead: with maxChildren 2 and two children, a third
	 * subscriber gets both children back and is not added.
	 */
	protected boolean addChild (Packet p, ScribeTopicGroup group) {
		if (p.source.nodeId.equals (me.nodeId)) {
			return false;
		}

		if (maxChildren > 0 && group.size() >= maxChildren) {
			// Group is full: hand the current children to the requester so it can pick one
			System.out.println (me + " pushing-down " + p.source);
			Packet rsp = new Packet ();
			rsp.source = me;
			rsp.dest = p.source;
			rsp.type = Packet.MESSAGE;

			ScribeMessage m = new ScribeMessage ();
			m.topic = ((ScribeMessage)p.data).topic;
			m.type = ScribeMessage.PUSHDOWN;
			m.data = new PushDownMessage (group.getChildren ());

			rsp.data = m;
			sendDirectly (rsp, rsp.dest);
			return false;
		}
		else {
			group.addChild (p.source);
			return true;
		}
	}

	@Override
	public synchronized void deliver (Packet p) {
		// Handles Scribe messages that reached this node, including those handed here by forward
		// and unsubscribe. The packet then always goes to the base class, and node updates are
		// checked afterwards.
		if (p.type == Packet.MESSAGE && p.data instanceof ScribeMessage) {
			ScribeMessage m = (ScribeMessage)p.data;

			if (m.type == ScribeMessage.CREATE) {
				// CREATE makes this node the root; a group with no parent stops UNSUBSCRIBE
				// propagation here.
				topics.put (m.topic, new ScribeTopicGroup (null, m.topic));
				created (p);
			}

			else if (m.type == ScribeMessage.SUBSCRIBE) {
				if (!topics.containsKey (m.topic)) {
					System.err.println ("[" + me + "] SUBSCRIBE delivered before CREATE.");
					ScribeTopicGroup g = new ScribeTopicGroup (null, m.topic);
					topics.put (m.topic, g);	
				}
				System.out.println (me + " adding child - " + p.source);
				ScribeTopicGroup group = topics.get (m.topic);
				if (addChild (p, group)) {
					subscribed (p);
				}
			}
			else if (m.type == ScribeMessage.PUBLISH) {
				// Are we responsible for this topic?  Start a multicast session...
				if (topics.containsKey (m.topic)) {
					// Each child receives the same ScribeMessage, so the publication flows down
					// the tree level by level.
					for (Endpoint child : topics.get (m.topic)) {
						Packet multicast = new Packet ();
						multicast.dest = child;
						multicast.source= me;
						multicast.type = Packet.MESSAGE;
						multicast.data = p.data;
						sendDirectly (multicast, child);
					}
				}

				// Am I subscribed?  If so, let my listeners know about this event.
				if (subscriptions.contains(m.topic)) {
					scribeEvent (m);
				}

				// Am I responding to someone's tree request?
				if (m.data instanceof TreeRequest) {
					sendTreeResponse (m.topic, ((TreeRequest)m.data).source);
				}
			}
			else if (m.type == ScribeMessage.UNSUBSCRIBE) {
				ScribeTopicGroup group = topics.get (m.topic);
				if (group != null) {
					group.removeChild(p.source);
					// A group is pruned only when it has no children left and this node does not
					// subscribe itself; the UNSUBSCRIBE then moves one level up with this node as
					// its source, and at the root, whose parent is null, it stops.
					if (!group.hasChildren() && !subscriptions.contains (m.topic)) {
						topics.remove (m.topic);

						Endpoint parent = group.getParent ();
						if (parent != null) {
							p.source = me;
							sendDirectly (p, parent);
							unsubscribed (p);
						}
					}
				}
			}
			else if (m.type == ScribeMessage.PUSHDOWN) {
				PushDownMessage pdm = (PushDownMessage) m.data;
				Double minDistance = Double.MAX_VALUE;
				Endpoint closest = null;
				
				// Keeps the child with the smallest proximity distance: with distances 5.0 and
				// 2.0, the second child is chosen.
				for (Endpoint e : pdm.children) {
					Double d = Configuration.proximityMetric.getDistanceTo(e);
					if (d < minDistance) {
						minDistance = d;
						closest = e;
					}
				}

				assert (closest != null);
				System.out.println (me + " pushed-down to " + closest);
				// The chosen child becomes this node's parent in the tree.
				if (topics.containsKey (m.topic))
					topics.get (m.topic).setParent (closest);

				// A fresh SUBSCRIBE addressed to the topic key but sent straight to the chosen
				// child, so that child adds this node or pushes it further down.
				Packet p2 = new Packet();
				p2.source = this.me;
				p2.dest = new Endpoint (m.topic);

				p2.type = Packet.MESSAGE;

				ScribeMessage m2 = new ScribeMessage();
				m2.topic = m.topic;
				m2.type = ScribeMessage.SUBSCRIBE;
				m2.data = null;

				p2.data = m2;

				sendDirectly (p2, closest);
			}
		}
		super.deliver (p);

		// After this kind of update, re-check the parent of every topic and resubscribe if it changed
		if (p.type == Packet.UPDATE) {
			UpdateMessage u = (UpdateMessage)p.data;
			if (u.type == UpdateMessage.NODE) {
				// For each topic, compares the current next hop toward the key with the stored
				// parent. If they differ or either is null, this node unsubscribes from the old
				// parent, stores the new hop as parent and sends a new SUBSCRIBE.
				for (Map.Entry<NodeID, ScribeTopicGroup> group : topics.entrySet()) {
					Endpoint e = route (group.getKey());
					Endpoint prevParent = group.getValue().getParent();
					if (e != null && prevParent != null && e.nodeId.equals(prevParent.nodeId))
						continue;
					else {
						if (prevParent != null) {
							Packet p2 = new Packet ();
							p2.dest = prevParent;
							p2.source = me;
							p2.type = Packet.MESSAGE;

							ScribeMessage m2 = new ScribeMessage ();
							m2.topic = group.getKey ();
							m2.type = ScribeMessage.UNSUBSCRIBE;
							m2.data = null;

							p2.data = m2;

							sendDirectly (p2, p2.dest);
							System.out.println (me + " unsubscribed from " + p2.dest);
						}
						
						System.out.println (me + " resubscribing to " + group.getKey() + " via " + e);
						if (!topics.containsKey(group.getKey())) {
							topics.put (group.getKey(), new ScribeTopicGroup (e, group.getKey ()));
						}
						else {
							topics.get (group.getKey ()).setParent (e);
						}

						ScribeMessage m = new ScribeMessage ();
						m.type = ScribeMessage.SUBSCRIBE;
						m.topic = group.getKey ();
						m.data = null;
						sendScribeMessage (m);
					}
				}
			}
		}
	}


	/**
	 * Sends this node's group for the topic, null if it has none, back to the requester through
	 * normal routing.
	 */
	protected void sendTreeResponse (NodeID topic, Endpoint dest) {
		System.out.println ("sending tree response to " + dest);
		Packet resp = new Packet ();
		resp.source = me;
		resp.dest = dest;
		resp.type = Packet.MESSAGE;
		
		ScribeTopicGroup g = topics.get (topic);
		resp.data = new TreeResponse (g);
		send (resp);
	}

	// Override me!
	protected void unsubscribed (Packet p) {}
	protected void subscribed (Packet p) {}

	protected void created (Packet p) {
		System.out.println (me + " created " + p.dest);
	}

	/**
	 * The CREATE is routed to the topic key, and the node that receives it in deliver becomes the
	 * root.
	 */
	public void create (NodeID topic) {
		ScribeMessage m = new ScribeMessage ();
		m.type = ScribeMessage.CREATE;
		m.topic = topic;
		m.data = null;
		sendScribeMessage (m);
	}

	public synchronized void subscribe (NodeID topic) {
		// The current next hop is stored as the parent so that later node updates can detect a
		// route change.
		Endpoint parent = route (topic);
		if (!topics.containsKey (topic)) {
			topics.put (topic, new ScribeTopicGroup (parent, topic));
		}
		else {
			topics.get (topic).setParent (parent);
		}

		System.out.println (me + " subscribing to " + topic + " via " + parent);

		ScribeMessage m = new ScribeMessage();
		m.type = ScribeMessage.SUBSCRIBE;
		m.topic = topic;
		m.data = null;
		sendScribeMessage (m);

		if (!subscriptions.contains(topic)) {
			subscriptions.add (topic);
		}
	}

	public void publish (NodeID topic, Message message) {
		ScribeMessage m = new ScribeMessage ();
		m.type = ScribeMessage.PUBLISH;
		m.topic = topic;
		m.data = message;
		sendScribeMessage (m);
	}

	public void publish (NodeID topic, Serializable content) {
		publish (topic, new ObjectMessage (content));
	}

	public void unsubscribe (NodeID topic) {
		ScribeMessage m = new ScribeMessage ();
		m.type = ScribeMessage.UNSUBSCRIBE;
		m.topic = topic;
		m.data = null;
		// Removed locally, then taken here as a parent takes it: a group left with no children is
		// pruned and the UNSUBSCRIBE goes to its recorded parent.
		subscriptions.remove (topic);
		Packet p = new Packet ();
		p.source = me;
		p.dest = new Endpoint (topic);
		p.type = Packet.MESSAGE;
		p.data = m;
		// If the group still has children, it stays, and this node keeps forwarding publications
		// without passing them to scribeEvent.
		deliver (p);
	}

	/**
	 * Addresses the packet to the topic key and routes it with send, so it reaches the node
	 * responsible for that key.
	 */
	protected void sendScribeMessage (ScribeMessage m) {
		Packet p = new Packet ();
		p.source = me;
		p.dest = new Endpoint (m.topic);
		p.type = Packet.MESSAGE;
		p.data = m;
		send (p);
	}

	// Override me!
	// Do not access ScribeNode methods from this function!
	// These will be executed by scribe's "deliver" function, which already owns the lock for this class.
	public void scribeEvent (ScribeMessage m) {}
}
