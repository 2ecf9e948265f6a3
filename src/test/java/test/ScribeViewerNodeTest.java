/*
 * Starts a media server and joins one client on port 9001. Then it launches ScribeViewerNode
 * against localhost and picks its ScribeTreeViewer from the open frames.
 */
package test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;

import org.junit.Test;

import demo.ScribeTreeViewer;
import mediaClient.SynchronizedBuffer;
import support.Await;
import support.MediaNet;
import support.Trees;

/** Job 8: the live Scribe viewer node shows the stream's tree. */
public class ScribeViewerNodeTest {

	@Test
	public void viewerShowsTheStreamTree() throws Exception {
		MediaNet.server();
		MediaNet.client(9001, new SynchronizedBuffer(2), 0);
		ScribeViewerNode.main(new String[] { "localhost" });
		ScribeTreeViewer viewer = null;
		for (Frame f : Frame.getFrames())
			if (f instanceof ScribeTreeViewer)
				viewer = (ScribeTreeViewer) f;
		assertNotNull(viewer);
		final ScribeTreeViewer v = viewer;
		// The viewer fills in its tree asynchronously, so this polls up to ten seconds for a root
		// with children.
		assertTrue(Await.until(() -> Trees.shown(v, true), 10000));
	}
}
