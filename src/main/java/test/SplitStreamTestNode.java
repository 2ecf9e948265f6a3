/*
 * Tests SplitStream delivery in the simulator: thirty nodes join, all subscribe to a set of stripe
 * trees, eight numbered messages are published, and each node's received numbers are checked
 * against 1 to 8. deliver records the integer carried by any ScribeMessage whose data is an
 * ObjectMessage. main joins the nodes one at a time through the first one and lets the first
 * create the trees. It waits two seconds after subscribing and again after publishing before
 * checking. Misses are reported per node on standard error.
 */
package test;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Random;

import messages.ObjectMessage;
import messages.Packet;

import pastry.Configuration;
import pastry.Node;
import pastry.NodeID;

import scribe.ScribeMessage;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNetwork;
import simulator.SimulatorProximity;
import simulator.SimulatorServerSocket;

import splitstream.SplitStreamNode;

public class SplitStreamTestNode extends SplitStreamNode {
	
	/**
	 * Received numbers, put back in ascending order after every add so the final check can walk
	 * them from the front.
	 */
	public LinkedList<Integer> items;
	
	public SplitStreamTestNode(byte[] name) throws IOException {
		super(new SimulatorEndpoint(SimulatorNetwork.registerServer(), Node.getNodeId(name)), 0);
		server = new SimulatorServerSocket(((SimulatorEndpoint)me).port);
		
		items = new LinkedList<Integer>();
	}
	
	@Override
	public synchronized void deliver(Packet p) {
		// Synchronized like the base deliver, since several connections deliver at once and items
		// is not thread-safe.
		super.deliver(p);
		
		if (p.data instanceof ScribeMessage) {
			ScribeMessage m = (ScribeMessage)p.data;
			
			if (m.data instanceof ObjectMessage) {
				ObjectMessage o = (ObjectMessage)m.data;
				// A payload that is not an Integer throws ClassCastException here.
				items.add((Integer)o.object);
				
				Collections.sort(items);
			}
		}
	}
	
	public static void main(String[] args) throws IOException {
		Configuration.loadDefaults();
		Configuration.b = 3;
		Configuration.L = 4;
		Configuration.proximityMetric = new SimulatorProximity();
		
		NodeID topic = Node.getNodeId("splitstream".getBytes());
		
		LinkedList<SplitStreamTestNode> nodes = new LinkedList<SplitStreamTestNode>();
		SplitStreamTestNode first = null;
		
		int n = 30;
		
		for (int i=0; i<n; i++) {
			byte[] name = new byte[320];
			new Random().nextBytes(name);
			
			SplitStreamTestNode t = new SplitStreamTestNode(name);
			nodes.add(t);
			
			new Thread(t).start();

			// The first node bootstraps through nobody and becomes the contact for all later
			// nodes; each newcomer must report joined before the next is created.
			if (first != null) {
				while (!first.isJoined())
					Thread.yield();
			
				SimulatorEndpoint e = new SimulatorEndpoint(
						((SimulatorEndpoint)first.getEndpoint()).port, t.getEndpoint().nodeId);
				
				t.bootStrap(e);
				while (!t.isJoined())
					Thread.yield();
			} else
				first = t;
		}

		// With b = 3 this asks for 1 << 3 = 8 trees; their ids are read back from the first node
		// and passed to every subscribe.
		first.createTrees(topic, 1 << Configuration.b);
		NodeID[] trees = first.getTrees();
		
		for (SplitStreamTestNode t : nodes) {
			t.subscribe(trees);
		}
		
		try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
		
		LinkedList<ObjectMessage> messages = new LinkedList<ObjectMessage>();
		messages.add(new ObjectMessage(1));
		messages.add(new ObjectMessage(2));
		messages.add(new ObjectMessage(3));
		messages.add(new ObjectMessage(4));
		messages.add(new ObjectMessage(5));
		messages.add(new ObjectMessage(6));
		messages.add(new ObjectMessage(7));
		messages.add(new ObjectMessage(8));

		first.publish(messages);
		
		try { Thread.sleep(2000); } catch (InterruptedException e) {e.printStackTrace();}
		
		for (SplitStreamTestNode t : nodes) {
			// A missed value is not consumed, so later values can still match. A duplicate breaks
			// the order: [1,1,2] matches 1, then reports 2 through 8 as missed. The node's lock
			// keeps a late deliver from changing items during the check.
			synchronized (t) {
				// Example: items [1, 3] prints received 1, then missed 2 because 3 is not 2, then
				// received 3, then missed 4 through 8.
				for (int k=1; k<=8; k++) {
					// an empty list means every remaining item was missed
					if (t.items.peek() == null || t.items.peek() != k)
						System.err.println("!!! "+ t.me +" missed "+ k);
					else {
						System.err.println(t.me +" received "+ k);
						t.items.removeFirst();
					}
				}
			}
		}
	}
}
