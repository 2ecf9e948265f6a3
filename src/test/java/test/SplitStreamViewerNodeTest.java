/*
 * Sets up the same server and single client and launches SplitStreamViewerNode. It then expects
 * exactly four visible ScribeTreeViewer frames.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import demo.ScribeTreeViewer;
import mediaClient.SynchronizedBuffer;
import support.Await;
import support.MediaNet;
import support.Trees;

/** Job 9: the live SplitStream viewer node shows each of the 4 stripe trees. */
public class SplitStreamViewerNodeTest {

	@Test
	public void viewersShowTheStripeTrees() throws Exception {
		MediaNet.server();
		MediaNet.client(9001, new SynchronizedBuffer(2), 0);
		SplitStreamViewerNode.main(new String[] { "localhost" });
		final List<ScribeTreeViewer> viewers = new ArrayList<ScribeTreeViewer>();
		for (Frame f : Frame.getFrames())
			if (f instanceof ScribeTreeViewer && f.isVisible())
				viewers.add((ScribeTreeViewer) f);
		assertEquals(4, viewers.size());
		// Each viewer must show a laid-out rooted tree within ten seconds. Children are demanded
		// of only one viewer, checked once after that wait.
		assertTrue(Await.until(() -> viewers.stream().allMatch(v -> Trees.shown(v, false)), 10000));
		assertTrue(viewers.stream().anyMatch(v -> Trees.shown(v, true)));
	}
}
