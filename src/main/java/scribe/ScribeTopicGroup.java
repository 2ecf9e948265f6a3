/*
 * Holds one node's view of a topic tree: the parent it subscribes through, null at the root, and
 * its children, kept without duplicates. Iterating the group walks the children, which is how
 * publications fan out.
 */
package scribe;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pastry.Endpoint;
import pastry.NodeID;

public class ScribeTopicGroup implements Iterable<Endpoint>, Serializable {
	private static final long serialVersionUID = -1636415411890107569L;

	private Endpoint parent;
	private List<Endpoint> children;
	private NodeID topic;

	public ScribeTopicGroup (Endpoint parent, NodeID topic) {
		this.parent = parent;
		this.children = new LinkedList <Endpoint> ();
		this.topic = topic;
	}

	public NodeID getTopic () {
		return topic;
	}

	public void addChild (Endpoint child) {
		if (!children.contains(child)) {
			children.add (child);
		}
	}

	/**
	 * Returns true when the list is empty afterwards; removing an absent child changes nothing.
	 */
	public boolean removeChild (Endpoint child) {
		children.remove (child);
		return children.isEmpty();
	}

	public boolean hasChildren () {
		return !children.isEmpty();
	}

	/**
	 * Returns the live list, so changes made through it alter this group.
	 */
	public List<Endpoint> getChildren () {
		return children;
	}

	public int size () {
		return children.size();
	}

	public Endpoint getParent () {
		return parent;
	}

	public void setParent (Endpoint e) {
		parent = e;
	}

	@Override
	public Iterator<Endpoint> iterator () {
		return children.iterator();
	}
}
