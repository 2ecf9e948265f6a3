/*
 * Joins two simulated nodes with the default configuration and simulator proximity, then routes a
 * message from the second to the first's id. The first node's deliver keeps each MESSAGE packet,
 * so the test can wait for the message to arrive. Both leaf sets must come to hold the other node.
 */
package pastry;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.ObjectMessage;
import messages.Packet;

import org.junit.Test;

import simulator.SimulatorEndpoint;
import simulator.SimulatorProximity;
import support.Await;
import test.TestNode;

/** Job 1: two simulated nodes join as TestNode.main joins them. */
public class SimulatedJoinTest {

	@Test
	public void twoNodesJoinAndRouteToEachOther() throws Exception {
		Configuration.loadDefaults();
		Configuration.proximityMetric = new SimulatorProximity();
		final List<Packet> delivered = new CopyOnWriteArrayList<Packet>();
		Random r = new Random();
		byte[] name = new byte[480];
		r.nextBytes(name);
		TestNode first = new TestNode(name) {
			@Override
			public void deliver(Packet p) {
				super.deliver(p);
				if (p.type == Packet.MESSAGE)
					delivered.add(p);
			}
		};
		new Thread(first).start();
		r.nextBytes(name);
		TestNode second = new TestNode(name);
		// The second node bootstraps through the first node's port with its own id, and its thread
		// is started after that.
		second.bootStrap(new SimulatorEndpoint(((SimulatorEndpoint) first.me).port, second.me.nodeId));
		new Thread(second).start();

		assertTrue("second node joined", Await.until(second::isJoined, 10000));
		assertTrue(first.isJoined());
		// The first node's leaf set can be updated after the second reports joined, so it is
		// awaited, while the second's is checked at once.
		assertTrue(Await.until(() -> Arrays.asList(first.getLeafSet().getLeaves()).contains(second.me), 5000));
		assertTrue(Arrays.asList(second.getLeafSet().getLeaves()).contains(first.me));

		Packet p = new Packet();
		p.type = Packet.MESSAGE;
		p.source = second.me;
		// The destination is given only as a node id, so the message is routed to the node whose
		// id matches.
		p.dest = new Endpoint(first.me.nodeId);
		p.data = new ObjectMessage("hello");
		second.send(p);
		assertTrue("delivered at the first node", Await.until(() -> delivered.size() == 1, 5000));
		first.printInfo();
	}
}
