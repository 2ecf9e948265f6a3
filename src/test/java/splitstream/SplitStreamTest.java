package splitstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import messages.ObjectMessage;

import org.junit.Test;

import pastry.Configuration;
import pastry.Node;
import pastry.NodeID;
import simulator.SimulatorEndpoint;
import simulator.SimulatorProximity;
import support.Await;
import support.Trees;
import test.SplitStreamTestNode;

/** Job 3: SplitStreamTestNode's run, with each join finished before the next one starts. */
public class SplitStreamTest {

	@Test
	public void everySubscriberGetsEveryItemOnce() throws Exception {
		Configuration.loadDefaults();
		Configuration.b = 3;
		Configuration.L = 4;
		Configuration.proximityMetric = new SimulatorProximity();
		NodeID topic = Node.getNodeId("splitstream".getBytes());
		final List<SplitStreamTestNode> nodes = new ArrayList<SplitStreamTestNode>();
		SplitStreamTestNode first = null;
		for (int i = 0; i < 30; i++) {
			byte[] name = new byte[320];
			new Random().nextBytes(name);
			SplitStreamTestNode t = new SplitStreamTestNode(name);
			nodes.add(t);
			new Thread(t).start();
			if (first != null) {
				t.bootStrap(new SimulatorEndpoint(((SimulatorEndpoint) first.getEndpoint()).port, t.getEndpoint().nodeId));
				assertTrue("joined", Await.until(t::isJoined, 10000));
			} else
				first = t;
		}

		final NodeID[] trees = first.createTrees(topic, 1 << Configuration.b);
		assertEquals(8, trees.length);
		int top = Configuration.getMaxDigits() - 1;
		for (int i = 0; i < trees.length; i++) {
			assertEquals(i, trees[i].getDigit(top));
			assertEquals(topic.setDigit(top, 0), trees[i].setDigit(top, 0));
		}
		for (SplitStreamTestNode t : nodes)
			t.subscribe(trees);
		// every node but a tree's root hangs under some node of that tree
		assertTrue("trees built", Await.until(() -> Arrays.stream(trees).allMatch(
				tree -> nodes.stream().filter(n -> !Trees.hasParent(nodes, tree, n)).count() <= 1), 20000));

		LinkedList<ObjectMessage> messages = new LinkedList<ObjectMessage>();
		for (int k = 1; k <= 8; k++)
			messages.add(new ObjectMessage(Integer.valueOf(k)));
		first.publish(messages);
		final List<Integer> all = Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8);
		Await.until(() -> nodes.stream().allMatch(n -> n.items.size() >= 8), 10000);
		Thread.sleep(500);
		for (SplitStreamTestNode t : nodes)
			assertEquals(t.toString(), all, new ArrayList<Integer>(t.items));
	}
}
