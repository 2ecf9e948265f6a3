/*
 * Starts two plain Pastry nodes in the simulator, the second bootstrapping through the first, and
 * logs every packet each node receives. Each node is named by 480 random bytes and given a second
 * to settle before the next is made. printInfo draws the routing table as a grid of digits.
 */
package test;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.RoutingTable;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNode;
import simulator.SimulatorProximity;

public class TestNode extends SimulatorNode {
	
	public TestNode(byte[] name) throws UnknownHostException, IOException {
		super(Node.getNodeId(name));
	}
	
	public static void main(String args[]) throws IOException {
		Configuration.loadDefaults();
		
		Configuration.proximityMetric = new SimulatorProximity();
		
		int nodes = 2;
		
		Random r = new Random();
		
		SimulatorEndpoint prev = null;
		
		List<TestNode> nodeList = new LinkedList<TestNode>();

		for (int i = 0; i < nodes; i++) {
			byte[] name = new byte[480];
			r.nextBytes(name);
			
			TestNode t = new TestNode(name);
			System.out.println("Created ["+ t.me.nodeId +"]");
			
			nodeList.add(t);

			// bootStrap is called before the node's thread is started; the contact endpoint pairs
			// the previous node's port with the new node's id.
			if (prev != null) {
				SimulatorEndpoint e = new SimulatorEndpoint(prev.port, t.me.nodeId);
				t.bootStrap(e);
			}
			
			new Thread(t).start();
			
			try { Thread.sleep(1000); } catch (InterruptedException e) {e.printStackTrace();}
			
			prev = (SimulatorEndpoint) t.me;
		}
		
		System.out.println("done.");
	}
	
	public void printInfo() {
		System.out.println("*** "+ me.nodeId +" ***");
		RoutingTable.TableRow[] rows = routingTable.getAllRows();
		
		for (int i=0; i<rows.length; i++) {
			Endpoint[] leaves = rows[i].getElements();
			
			for (int j=0; j<leaves.length; j++) {
				// In row i, column j, \_/ marks this node's own digit, _ an empty slot, and
				// anything else prints the entry's digit i in hex, so digit 10 prints a.
				if (me.nodeId.getDigit(i) == j)
					System.out.print("\\_/");
				else if (leaves[j] == null)
					System.out.print(" _ ");
				else
					System.out.print(" "+ String.format("%1$x", leaves[j].nodeId.getDigit(i)) +" ");
			}
			
			System.out.println();
		}
	}
	
	@Override
	public void deliver(Packet p) {
		super.deliver(p);
		
		// A null payload prints "null" instead of calling getClass on it.
		String name = (p.data == null) ? "null" : p.data.getClass().getCanonicalName();
		System.out.println( me.nodeId +" received: "+ p.type +" - "+  name
								+" from "+ p.source.nodeId);
	}
}
