/*
 * Runs a Scribe multicast test in the in-process simulator. Thirty nodes join one at a time, send
 * each other direct messages, then form a group that receives one published message. main starts
 * each node on its own low-priority thread and bootstraps it through the node created just before,
 * once that node reports joined. After the all-pairs send, the last node creates the topic, every
 * node subscribes, and one random node publishes a string. The overridden callbacks only print
 * what arrives, so the run is checked by reading the console.
 */
package test;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Random;

import messages.ObjectMessage;
import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;

import scribe.ScribeMessage;
import scribe.ScribeNode;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNetwork;
import simulator.SimulatorProximity;
import simulator.SimulatorServerSocket;

public class ScribeTestNode extends ScribeNode {
	public ScribeTestNode(byte[] id) throws IOException {
		this(Node.getNodeId(id));
	}
	
	/**
	 * Registers a new simulated server and uses its port for this node's endpoint, then opens the
	 * socket on that same port; the socket is made after super because it reads me.
	 */
	public ScribeTestNode(NodeID id) throws IOException {
		super(new SimulatorEndpoint(SimulatorNetwork.registerServer(), id), 0);
		server = new SimulatorServerSocket(((SimulatorEndpoint)me).port);
	}

	public static void main(String[] args) throws IOException {
		ScribeTestNode prev = null;
		ScribeTestNode t = null;
		
		LinkedList<ScribeTestNode> nodes = new LinkedList<ScribeTestNode>(); 
		
		Configuration.loadDefaults();
		Configuration.b = 3;
		Configuration.proximityMetric = new SimulatorProximity();
		
		NetworkInspector ni = new NetworkInspector();
		
		int n = 30;
		
		for (int i=0; i<n; i++) {
			byte[] name = new byte[320];
			new Random().nextBytes(name);
			
			t = new ScribeTestNode(Node.getNodeId(name));
			nodes.add(t);
			
			Thread thread = new Thread(t);
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();

			if (prev != null) {
				// The contact endpoint pairs the previous node's port with the new node's id.
				SimulatorEndpoint e = new SimulatorEndpoint(
						((SimulatorEndpoint)prev.getEndpoint()).port, t.getEndpoint().nodeId);
				
				while (!prev.isJoined())
					Thread.yield();
				
				t.bootStrap(e);
			}

			prev = t;
			
			try { Thread.sleep(100); } catch (InterruptedException e) {e.printStackTrace();}
			
			ni.addNode(t);
		}

		for (ScribeNode k : nodes) {
			System.out.println("Created ["+ k.getEndpoint().nodeId +"]");
		}

		while (!prev.isJoined())
			Thread.yield();
		
		// Every node sends to every node, itself included, so 30 nodes give 900 packets; each
		// destination carries only a node id.
		for (ScribeNode i : nodes) {
			for (ScribeNode j : nodes) {
				Packet p = new Packet();
				
				p.source = i.getEndpoint();
				p.dest = new Endpoint(j.getEndpoint().nodeId);
				p.type = Packet.MESSAGE;
				p.data = new ObjectMessage(p.dest);
				
				i.send(p);
			}
		}
		
		NodeID topic = Node.getNodeId("testgroup".getBytes());

		System.out.println(t.getEndpoint() + " creating ["+ topic +"]");
		t.create(topic);

		try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
		
		for (int i=0; i<n; i++) {
			System.out.println(nodes.get(i) + " subscribing...");
			System.out.flush();
			nodes.get(i).subscribe(topic);
		}
		
		int j = new Random().nextInt(nodes.size());
		nodes.get(j).publish(topic, "hi there!");
	}
	
	@Override
	public void deliver(Packet p) {
		super.deliver(p);
	}
	
	@Override
	public void scribeEvent(ScribeMessage m) {
		super.scribeEvent(m);
		
		// Assumes the published payload is an ObjectMessage; any other type throws
		// ClassCastException here.
		System.out.println(me +": "+ ((ObjectMessage)m.data).object);
	}
	
	@Override
	protected void joined() {
		super.joined();
		System.out.println(me +" joined successfully!");
	}

	@Override
	protected void created(Packet p) {
		ScribeMessage m = (ScribeMessage)p.data;
		System.out.println(me +" created ["+ m.topic +"]");
	}
	
	@Override
	protected void subscribed(Packet p) {
		ScribeMessage m = (ScribeMessage)p.data;
		System.out.println(p.source +" subscribed to ["+ m.topic +"]");
	}
}
