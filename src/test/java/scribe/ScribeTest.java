/*
 * Builds 30 simulated Scribe nodes once, each joining through the one before it. It then checks
 * that a publish reaches every subscriber exactly once and that unsubscribing prunes the tree,
 * including after a pushdown. Each node's scribeEvent counts the hi there! messages in got. All
 * tests share the 30 nodes, so each test uses its own topic.
 */
package scribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import messages.ObjectMessage;

import org.junit.BeforeClass;
import org.junit.Test;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;
import simulator.SimulatorEndpoint;
import simulator.SimulatorProximity;
import support.Await;
import support.Trees;
import test.ScribeTestNode;

/** Job 2 without its window, and job 10: nodes joined one after another as ScribeTestNode.main joins them. */
public class ScribeTest {
	static List<ScribeTestNode> nodes = new ArrayList<ScribeTestNode>();
	/**
	 * A concurrent map, since the node threads increment the counters while the test reads them.
	 */
	static Map<ScribeTestNode, AtomicInteger> got = new ConcurrentHashMap<ScribeTestNode, AtomicInteger>();

	@BeforeClass
	public static void join() throws Exception {
		Configuration.loadDefaults();
		Configuration.b = 3;
		Configuration.proximityMetric = new SimulatorProximity();
		ScribeTestNode prev = null;
		for (int i = 0; i < 30; i++) {
			byte[] name = new byte[320];
			new Random().nextBytes(name);
			final AtomicInteger count = new AtomicInteger();
			ScribeTestNode t = new ScribeTestNode(Node.getNodeId(name)) {
				@Override
				public void scribeEvent(ScribeMessage m) {
					super.scribeEvent(m);
					if ("hi there!".equals(((ObjectMessage) m.data).object))
						count.incrementAndGet();
				}
			};
			got.put(t, count);
			nodes.add(t);
			new Thread(t).start();
			if (prev != null) {
				// A node bootstraps only once its predecessor has joined, so each join goes
				// through a node that is already in the overlay.
				assertTrue(Await.until(prev::isJoined, 10000));
				t.bootStrap(new SimulatorEndpoint(((SimulatorEndpoint) prev.getEndpoint()).port, t.getEndpoint().nodeId));
			}
			prev = t;
		}
		assertTrue(Await.until(() -> nodes.stream().allMatch(Node::isJoined), 10000));
	}

	@Test
	public void everySubscriberGetsThePublishOnce() throws Exception {
		final NodeID topic = Node.getNodeId("testgroup".getBytes());
		nodes.get(nodes.size() - 1).create(topic);
		Thread.sleep(500);
		for (ScribeTestNode n : nodes)
			n.subscribe(topic);
		// The tree is built when exactly one node, the root, has no parent.
		assertTrue("tree built", Await.until(
				() -> nodes.stream().filter(n -> !Trees.hasParent(nodes, topic, n)).count() == 1, 10000));
		nodes.get(new Random().nextInt(nodes.size())).publish(topic, "hi there!");
		assertTrue(Await.until(() -> got.values().stream().allMatch(c -> c.get() >= 1), 10000));
		// After every count reaches one, the pause lets any duplicate arrive before each count is
		// checked to be exactly 1.
		Thread.sleep(300);
		for (AtomicInteger c : got.values())
			assertEquals(1, c.get());
	}

	@Test
	public void unsubscribeOfALeafPrunesItsParent() throws Exception {
		NodeID key = null;
		ScribeTestNode leaf = null;
		ScribeNode parent = null;
		// a subscriber whose first hop is not the root, so that the hop becomes a plain forwarder;
		// where the root alone has a key's first digit every node reaches it in one hop: next key
		for (int k = 0; leaf == null && k < 10; k++) {
			// Tries the keys pruned0 to pruned9 until one gives a suitable pair.
			key = Node.getNodeId(("pruned" + k).getBytes());
			for (ScribeTestNode n : nodes) {
				Endpoint hop = n.route(key);
				for (ScribeTestNode m : nodes)
					if (hop != null && m.getEndpoint().equals(hop) && m.route(key) != null) {
						leaf = n;
						parent = m;
					}
			}
		}
		assertNotNull("a node two hops from the root", leaf);
		final NodeID topic = key;
		leaf.subscribe(topic);
		final ScribeNode p = parent;
		final Endpoint child = leaf.getEndpoint();
		// Waits until the parent lists the leaf as a child of the topic before unsubscribing.
		assertTrue(Await.until(() -> p.getTopics().containsKey(topic)
				&& p.getTopics().get(topic).getChildren().contains(child), 5000));
		leaf.unsubscribe(topic);
		assertTrue("parent pruned", Await.until(() -> !p.getTopics().containsKey(topic), 5000));
		assertTrue("pruned up to the root",
				Await.until(() -> nodes.stream().noneMatch(n -> Trees.hasParent(nodes, topic, n)), 5000));
	}

	@Test
	public void unsubscribeAfterAPushdownLeavesTheChildThatTookIt() throws Exception {
		// a ring of three whose first node takes one child, and the topic is its id
		List<ScribeTestNode> ring = new ArrayList<ScribeTestNode>();
		for (int i = 0; i < 3; i++) {
			byte[] name = new byte[320];
			new Random().nextBytes(name);
			ScribeTestNode t = new ScribeTestNode(name);
			ring.add(t);
			new Thread(t).start();
			if (i > 0) {
				// Each node joins through the first node and must be joined before the next one
				// starts.
				t.bootStrap(new SimulatorEndpoint(((SimulatorEndpoint) ring.get(0).getEndpoint()).port, t.getEndpoint().nodeId));
				assertTrue(Await.until(t::isJoined, 10000));
			}
		}
		ScribeTestNode root = ring.get(0), first = ring.get(1), pushed = ring.get(2);
		// With room for one child at the root, the second subscriber must be pushed down to the
		// first.
		root.maxChildren = 1;
		// The topic is the root's own id, so the root is the node the topic routes to.
		final NodeID topic = root.getEndpoint().nodeId;
		root.create(topic);
		first.subscribe(topic);
		assertTrue(Await.until(() -> Trees.hasParent(ring, topic, first), 5000));
		pushed.subscribe(topic);
		final List<Endpoint> children = first.getTopics().get(topic).getChildren();
		assertTrue("pushed down to the first", Await.until(() -> children.contains(pushed.getEndpoint()), 5000));
		// The pushed subscriber now names the first subscriber as its parent.
		assertEquals(first.getEndpoint(), pushed.getTopics().get(topic).getParent());
		pushed.unsubscribe(topic);
		assertTrue("left its parent", Await.until(() -> !children.contains(pushed.getEndpoint()), 5000));
	}
}
