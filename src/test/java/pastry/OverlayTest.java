/*
 * Runs Pastry nodes on simulator endpoints to check that joins finish, that a join waits for its
 * leaf set, and that a re-sent leaf set carries a later change. It also feeds raw TCP connections
 * into a CommThread to check that kill ends a blocked reader and that a packet holding a foreign
 * class ends the connection. configure resets Configuration once for all the tests. name()
 * supplies random 320-byte names for the nodes.
 */
package pastry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import live.LiveSocket;

import messages.ObjectMessage;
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

	/**
	 * The boot node's port paired with the joiner's own node id, the form bootStrap is given here.
	 */
	static SimulatorEndpoint through(Node boot, Node joiner) throws Exception {
		return new SimulatorEndpoint(((SimulatorEndpoint) boot.getEndpoint()).port, joiner.getEndpoint().nodeId);
	}

	@Test
	public void concurrentJoinsThroughOneNodeAllEnd() throws Exception {
		TestNode first = new TestNode(name());
		new Thread(first).start();
		final List<TestNode> nodes = new ArrayList<TestNode>();
		// The 29 joiners start their joins through the same node without waiting for each other,
		// and every one must be joined within 20 seconds.
		for (int i = 0; i < 29; i++) {
			TestNode t = new TestNode(name());
			nodes.add(t);
			new Thread(t).start();
			t.bootStrap(through(first, t));
		}
		assertTrue("all joined", Await.until(() -> nodes.stream().allMatch(Node::isJoined), 20000));
	}

	@Test
	public void joinIsNotDoneBeforeTheLeafSetArrives() throws Exception {
		final CountDownLatch tableConfirmed = new CountDownLatch(1);
		final AtomicBoolean tableFirst = new AtomicBoolean();
		final AtomicBoolean joinedWithoutLeafSet = new AtomicBoolean();
		final AtomicBoolean leafSetHeld = new AtomicBoolean();
		TestNode boot = new TestNode(name());
		TestNode joiner = new TestNode(name()) {
			@Override
			public void send(Packet p) {
				// the first leaf set is late: the routing table's type 7 comes before it
				if (p.type == Packet.UPDATE && ((UpdateMessage) p.data).type == UpdateMessage.LEAF_SET && leafSetHeld.compareAndSet(false, true)) {
					try {
						tableFirst.set(tableConfirmed.await(5, TimeUnit.SECONDS));
						joinedWithoutLeafSet.set(isJoined());
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				super.send(p);
			}

			@Override
			public void ackacknowledge(Packet p) {
				super.ackacknowledge(p);
				// Counts the latch down only after the normal handling has run.
				tableConfirmed.countDown();
			}
		};
		new Thread(boot).start();
		new Thread(joiner).start();
		joiner.bootStrap(through(boot, joiner));
		assertTrue("joined", Await.until(joiner::isJoined, 10000));
		assertTrue("routing table confirmed before the leaf set came", tableFirst.get());
		assertFalse("joined before the leaf set came", joinedWithoutLeafSet.get());
	}

	@Test
	public void leafSetResentAfterAChangeArrivesWithTheChange() throws Exception {
		// The node thread adds to this list while the test thread reads it, so a copy-on-write
		// list is used.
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
		// A has no other nodes yet, so the first leaf set B receives is empty.
		a.sendLeafSet(b.getEndpoint());
		assertTrue(Await.until(() -> received.size() == 1, 5000));
		// A fresh server port and a random id stand for a node that A learns about after its first
		// send.
		Endpoint added = new SimulatorEndpoint(SimulatorNetwork.registerServer(), Node.getNodeId(name()));
		a.getLeafSet().update(added, a.getEndpoint().nodeId);
		a.sendLeafSet(b.getEndpoint());
		// the leaf set that A re-sends on B's acknowledge may follow
		assertTrue(Await.until(() -> received.size() >= 2, 5000));
		assertEquals(0, received.get(0).getLeaves().length);
		assertTrue(Arrays.asList(received.get(1).getLeaves()).contains(added));
	}

	/** A connection's reading thread, and the peer's end of that connection. */
	static Socket connect(CommThread[] reader, Node node) throws Exception {
		// Port 0 lets the system choose a free port; the peer connects before accept, and the
		// listener closes on return while the accepted connection stays open.
		try (ServerSocket listener = new ServerSocket(0)) {
			Socket peer = new Socket("localhost", listener.getLocalPort());
			reader[0] = new CommThread(new LiveSocket(listener.accept()), node);
			reader[0].start();
			return peer;
		}
	}

	@Test
	public void killFromAnotherThreadEndsTheBlockedReader() throws Exception {
		CommThread[] reader = new CommThread[1];
		// No packet is sent, so the reader needs no node.
		Socket peer = connect(reader, null);
		// Sends only a serialization stream header, with no object, so the reader is left waiting
		// in a read.
		new ObjectOutputStream(peer.getOutputStream()).flush();
		reader[0].kill();
		reader[0].join(5000);
		assertFalse(reader[0].isAlive());
	}

	@Test
	public void aPacketCarryingAForeignClassIsNotTakenIn() throws Exception {
		final List<Packet> taken = new CopyOnWriteArrayList<Packet>();
		// Records every packet that reaches the node's send; the list must stay empty.
		TestNode node = new TestNode(name()) {
			@Override
			public void send(Packet p) {
				taken.add(p);
			}
		};
		CommThread[] reader = new CommThread[1];
		Socket peer = connect(reader, node);
		Packet p = new Packet();
		p.type = Packet.MESSAGE;
		// An AtomicInteger inside the message is the class the reader refuses.
		p.data = new ObjectMessage(new AtomicInteger(1));
		try {
			ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
			out.writeObject(p);
			out.flush();
		} catch (IOException e) {
			// refused at its class, the connection may close before all of it is written
		}
		reader[0].join(5000);
		assertFalse("the connection ends", reader[0].isAlive());
		assertTrue(taken.isEmpty());
	}
}
