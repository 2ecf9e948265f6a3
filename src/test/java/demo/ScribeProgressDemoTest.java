package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

import demo.ScribeProgressDemo.ScribeDemoNode;
import support.Await;
import support.Trees;

/** Job 5: the Scribe demo's buttons on the nodes its main joins. */
public class ScribeProgressDemoTest {

	@Test
	public void subscribePublishDiscoverAndDisplay() throws Exception {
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

		SwingUtilities.invokeAndWait(() -> d.btnSubscribe.doClick());
		assertTrue(d.nodes.stream().allMatch(ScribeDemoNode::isSubscribed));
		Thread.sleep(1000);
		SwingUtilities.invokeAndWait(() -> d.btnPublish.doClick());
		assertTrue("the chain reached every node", Await.until(
				() -> d.nodes.stream().allMatch(n -> n.getProgress() == 102), 60000));

		final ScribeTreeViewer v = viewer;
		SwingUtilities.invokeAndWait(() -> d.btnTree.doClick());
		assertTrue("the viewer shows the tree", Await.until(() -> Trees.shown(v, true), 10000));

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
}
