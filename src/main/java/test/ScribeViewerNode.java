/*
 * Runs one live-network Scribe node that draws a group's multicast tree in a window. main listens
 * locally on port 10000 and joins through the host named in the first argument on port 9000. It
 * then subscribes to a fixed topic and publishes a TreeRequest to it. Each TreeResponse that comes
 * back becomes a TreeUpdateEvent passed to every registered listener, here the tree viewer, and
 * the responder's parent and children are printed.
 */
package test;

import demo.ScribeTreeViewer;

import java.awt.event.AWTEventListener;
import java.io.IOException;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;

import live.LatencyProximity;
import live.LiveEndpoint;
import live.LiveServerSocket;

import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;

import scribe.ScribeNode;
import scribe.ScribeTopicGroup;
import scribe.TreeRequest;
import scribe.TreeResponse;

public class ScribeViewerNode extends ScribeNode {

	private List<AWTEventListener> listeners;
	
	public ScribeViewerNode(NodeID id, int port) throws IOException {
		super(new LiveEndpoint(InetAddress.getLocalHost(), port, id), 0);
		server = new LiveServerSocket(((LiveEndpoint)me).port);
		
		listeners = new LinkedList<AWTEventListener>();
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
				
				// The last argument is 1 when the reported group has no parent, else 0.
				ScribeTreeViewer.TreeUpdateEvent e = new ScribeTreeViewer.TreeUpdateEvent(this, p.source, children,
						parent == null ? 1 : 0);
				
				for (AWTEventListener l : listeners)
					l.eventDispatched(e);
				
				System.out.println(parent);
				
				for (Endpoint c : children)
					System.out.println("\t"+ c);
			}
		}
	}
	
	/**
	 * Adding a listener that is already present does nothing, so each event reaches a listener
	 * once.
	 */
	public void addListener(AWTEventListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}
	
	public static void main(String[] args) throws IOException {
		Configuration.loadDefaults();
		Configuration.L = 8;
		Configuration.b = 2;
		Configuration.proximityMetric = new LatencyProximity();

		ScribeTreeViewer viewer = new ScribeTreeViewer();
		
		byte[] name = new byte[320];
		new Random().nextBytes(name);
		
		ScribeViewerNode node = new ScribeViewerNode(Node.getNodeId(name), 10000);
		// The first argument must be given, or main throws ArrayIndexOutOfBoundsException here.
		LiveEndpoint server = new LiveEndpoint(InetAddress.getByName(args[0]), 9000, node.getEndpoint().nodeId);
		
		new Thread(node).start();
		node.bootStrap(server);
		
		// Registered before the TreeRequest goes out, so responses to it can reach the viewer.
		node.addListener(viewer);
		
		while (!node.isJoined())
			Thread.yield();
		
		System.out.println("joined");
		
		NodeID topic = Node.getNodeId("Muse Stream".getBytes());

		node.subscribe(topic);
		
		try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
		
		node.publish(topic, new TreeRequest(node.getEndpoint()));
		
		viewer.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		viewer.setVisible(true);
	}
}
