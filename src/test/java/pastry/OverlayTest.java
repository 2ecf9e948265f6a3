package pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.Packet;
import messages.UpdateMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNetwork;
import simulator.SimulatorProximity;
import support.Await;
import test.TestNode;

/** Joins that must end, and state that must arrive as it is now. */
public class OverlayTest {
	static Random random = new Random();

	@BeforeClass
	public static void configure() {
		Configuration.loadDefaults();
		Configuration.b = 3;
		Configuration.L = 4;
		Configuration.proximityMetric = new SimulatorProximity();
	}

	static byte[] name() {
		byte[] name = new byte[320];
		random.nextBytes(name);
		return name;
	}

	static SimulatorEndpoint through(Node boot, Node joiner) throws Exception {
		return new SimulatorEndpoint(((SimulatorEndpoint) boot.getEndpoint()).port, joiner.getEndpoint().nodeId);
	}

	@Test
	public void concurrentJoinsThroughOneNodeAllEnd() throws Exception {
		TestNode first = new TestNode(name());
		new Thread(first).start();
		final List<TestNode> nodes = new ArrayList<TestNode>();
		for (int i = 0; i < 29; i++) {
			TestNode t = new TestNode(name());
			nodes.add(t);
			new Thread(t).start();
			t.bootStrap(through(first, t));
		}
		assertTrue("all joined", Await.until(() -> nodes.stream().allMatch(Node::isJoined), 20000));
	}

	@Test
	public void leafSetResentAfterAChangeArrivesWithTheChange() throws Exception {
		final List<LeafSet> received = new CopyOnWriteArrayList<LeafSet>();
		TestNode a = new TestNode(name());
		TestNode b = new TestNode(name()) {
			@Override
			protected void update(Packet packet) {
				UpdateMessage m = (UpdateMessage) packet.data;
				if (m.type == UpdateMessage.LEAF_SET)
					received.add((LeafSet) m.state);
				super.update(packet);
			}
		};
		new Thread(a).start();
		new Thread(b).start();
		a.sendLeafSet(b.getEndpoint());
		assertTrue(Await.until(() -> received.size() == 1, 5000));
		Endpoint added = new SimulatorEndpoint(SimulatorNetwork.registerServer(), Node.getNodeId(name()));
		a.getLeafSet().update(added, a.getEndpoint().nodeId);
		a.sendLeafSet(b.getEndpoint());
		// the leaf set that A re-sends on B's acknowledge may follow
		assertTrue(Await.until(() -> received.size() >= 2, 5000));
		assertEquals(0, received.get(0).getLeaves().length);
		assertTrue(Arrays.asList(received.get(1).getLeaves()).contains(added));
	}
}
