/*
 * Drives the Scribe demo through its buttons on the nodes its main joins, then tests one demo
 * node's progress counter and the tree viewer on their own. The first test finds the demo and
 * viewer among the open frames after main returns, clicks each button on the event thread, and
 * checks the nodes' state and the captured console. The other tests build a lone node with node(),
 * which resets Configuration before constructing it.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import messages.ObjectMessage;

import org.junit.Test;

import demo.ScribeProgressDemo.ScribeDemoNode;
import pastry.Configuration;
import scribe.ScribeMessage;
import simulator.SimulatorProximity;
import support.Await;
import support.Trees;

/** Job 5: the Scribe demo's buttons on the nodes its main joins. */
public class ScribeProgressDemoTest {

	@Test
	public void subscribePublishDiscoverAndDisplay() throws Exception {
		// The frames are looked up afterwards through Frame.getFrames, so the test relies on main
		// having opened a ScribeProgressDemo and a ScribeTreeViewer in this JVM.
		ScribeProgressDemo.main(new String[0]);
		ScribeProgressDemo demo = null;
		ScribeTreeViewer viewer = null;
		for (Frame f : Frame.getFrames()) {
			if (f instanceof ScribeProgressDemo)
				demo = (ScribeProgressDemo) f;
			if (f instanceof ScribeTreeViewer)
				viewer = (ScribeTreeViewer) f;
		}
		final ScribeProgressDemo d = demo;
		assertEquals(ScribeProgressDemo.nodecount, d.nodes.size());

		// invokeAndWait returns only after the click's handler has run, so the subscription flags
		// can be checked straight away.
		SwingUtilities.invokeAndWait(() -> d.btnSubscribe.doClick());
		assertTrue(d.nodes.stream().allMatch(ScribeDemoNode::isSubscribed));
		// Leaves a second between subscribing and publishing so the subscriptions can spread
		// through the overlay.
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> d.btnPublish.doClick());
		// Every node must reach a progress of 101, and the chain gets up to 60 seconds to do so.
		assertTrue("the chain reached every node", Await.until(
				() -> d.nodes.stream().allMatch(n -> n.getProgress() == 101), 60000));

		final ScribeTreeViewer v = viewer;
		SwingUtilities.invokeAndWait(() -> d.btnTree.doClick());
		assertTrue("the viewer shows the tree", Await.until(() -> Trees.shown(v, true), 10000));

		// System.out is swapped for a buffer so the display's output can be searched; the finally
		// block restores it even if the click throws.
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setOut(new PrintStream(console, true));
		try {
			SwingUtilities.invokeAndWait(() -> d.btnDisplay.doClick());
		} finally {
			System.setOut(out);
		}
		for (ScribeDemoNode n : d.nodes)
			assertTrue(console.toString().contains(n + "(+)"));
		assertTrue(console.toString().contains("\t"));
	}

	/**
	 * Reloads the defaults before setting b = 2, L = 4 and simulator proximity, so settings left
	 * by other tests do not reach the node.
	 */
	static ScribeDemoNode node() throws Exception {
		Configuration.loadDefaults();
		Configuration.b = 2;
		Configuration.L = 4;
		Configuration.proximityMetric = new SimulatorProximity();
		byte[] name = new byte[320];
		new Random().nextBytes(name);
		// rank 39 never republishes
		return new ScribeDemoNode(name, 39);
	}

	static ScribeMessage value(int v) {
		ScribeMessage m = new ScribeMessage();
		m.data = new ObjectMessage(v);
		return m;
	}

	@Test
	public void progressStopsAtAGap() throws Exception {
		// Value 3 arrives before 2, so progress stays at 1; once 2 arrives, the held 3 counts too
		// and progress jumps to 3.
		ScribeDemoNode n = node();
		n.scribeEvent(value(1));
		n.scribeEvent(value(3));
		assertEquals(1, n.getProgress());
		n.scribeEvent(value(2));
		assertEquals(3, n.getProgress());
	}

	@Test
	public void treeViewerReplacesItsTreeOnTheEventThread() throws Exception {
		ScribeDemoNode n = node();
		ScribeTreeViewer v = new ScribeTreeViewer();
		// The listener records whether the viewer added its new component on the event dispatch
		// thread.
		final AtomicBoolean added = new AtomicBoolean(), onEventThread = new AtomicBoolean();
		v.getContentPane().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				onEventThread.set(SwingUtilities.isEventDispatchThread());
				added.set(true);
			}
		});
		// eventDispatched is called from the test thread, so the check on onEventThread shows that
		// the viewer moves the change onto the event thread itself.
		v.eventDispatched(new ScribeTreeViewer.TreeUpdateEvent(n, n.getEndpoint(), Collections.emptyList(), 1));
		assertTrue(Await.until(added::get, 5000));
		assertTrue(onEventThread.get());
	}
}
