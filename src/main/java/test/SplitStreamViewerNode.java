/*
 * Runs one live-network SplitStream node that shows each stripe tree in its own viewer window.
 * main joins through the host named in the first argument on port 9000. It creates 1 << b trees
 * for a fixed topic and ties one viewer to each tree id. It then publishes one TreeRequest per
 * tree and shows the windows. deliver turns each TreeResponse into a TreeUpdateEvent and passes it
 * only to the listeners registered for the responding group's topic.
 */
package test;

import demo.ScribeTreeViewer;

import java.awt.event.AWTEventListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import live.LatencyProximity;
import live.LiveEndpoint;
import live.LiveServerSocket;

import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;

import scribe.ScribeTopicGroup;
import scribe.TreeRequest;
import scribe.TreeResponse;

import splitstream.SplitStreamNode;

public class SplitStreamViewerNode extends SplitStreamNode {

	/**
	 * Maps a tree id to its listeners; being a Hashtable, it rejects null keys and values.
	 */
	private Map<NodeID, List<AWTEventListener>> listeners;
	
	public SplitStreamViewerNode(NodeID id, int port) throws IOException {
		super(new LiveEndpoint(InetAddress.getLocalHost(), port, id), 0);
		server = new LiveServerSocket(((LiveEndpoint)me).port);
		
		listeners = new Hashtable<NodeID, List<AWTEventListener>>();
	}
	
	@Override
	public void deliver(Packet p) {
		super.deliver(p);
		
		if (p.data instanceof TreeResponse) {
			System.out.println("received TreeResponse from "+ p.source);
			TreeResponse r = (TreeResponse)p.data;
			
			ScribeTopicGroup g = r.group;
			
			if (g != null) {
				List<Endpoint> children = g.getChildren();
				Endpoint parent = g.getParent();
				
				ScribeTreeViewer.TreeUpdateEvent e = new ScribeTreeViewer.TreeUpdateEvent(this, p.source, children,
						parent == null ? 1 : 0);
				
				// The list is looked up by the group's topic, so a response reaches only the
				// viewers registered for that tree id.
				for (AWTEventListener l : listeners.get(g.getTopic()))
					l.eventDispatched(e);
				
				System.out.println(parent);
				
				for (Endpoint c : children)
					System.out.println("\t"+ c);
			}
		}
	}
	
	/**
	 * The first listener for a topic creates its list; later ones are appended unless already
	 * present.
	 */
	public void addListener(AWTEventListener l, NodeID topic) {
		if (!listeners.containsKey(topic)) {
			List<AWTEventListener> list = new LinkedList<AWTEventListener>();
			list.add(l);
			listeners.put(topic, list);
		} else if (!listeners.get(topic).contains(l))
			listeners.get(topic).add(l);
	}
	
	public static void main(String[] args) throws IOException {
		Configuration.loadDefaults();
		Configuration.L = 8;
		Configuration.b = 2;
		Configuration.proximityMetric = new LatencyProximity();

		// With b = 2 this makes 4 viewers, one for each tree created below.
		ScribeTreeViewer[] viewers = new ScribeTreeViewer[1 << Configuration.b];
		
		for (int i=0; i<(1 << Configuration.b); i++)
			viewers[i] = new ScribeTreeViewer();
		
		byte[] name = new byte[320];
		new Random().nextBytes(name);
		
		SplitStreamViewerNode node = new SplitStreamViewerNode(Node.getNodeId(name), 10000);
		LiveEndpoint server = new LiveEndpoint(InetAddress.getByName(args[0]), 9000, node.getEndpoint().nodeId);
		
		new Thread(node).start();
		node.bootStrap(server);
		
		while (!node.isJoined())
			Thread.yield();
		
		System.out.println("joined");
		
		NodeID topic = Node.getNodeId("Muse Stream".getBytes());
		
		NodeID[] trees = node.createTrees(topic, 1 << Configuration.b);

		// i walks trees alongside viewers, so trees must hold at least as many ids as there are
		// viewers.
		int i = 0;
		for (ScribeTreeViewer v : viewers)  {
			node.addListener(v, trees[i]);
			i++;
		}
		
		System.out.println("subscribing to: ");
		for (NodeID id : trees)
			System.out.println("\t"+ id);

		try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
		
		for (NodeID tree : trees)
			node.publish(new TreeRequest(node.getEndpoint()));

		for (ScribeTreeViewer v : viewers)
			v.setVisible(true);
	}
}
