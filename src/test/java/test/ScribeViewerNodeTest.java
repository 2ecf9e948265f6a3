package test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.Test;

import demo.ScribeTreeViewer;
import mediaClient.SynchronizedBuffer;
import support.Await;
import support.MediaNet;

/** Job 8: the live Scribe viewer node shows the stream's tree. */
public class ScribeViewerNodeTest {

	/** The tree a viewer shows, once it has a root with children and is laid out. */
	static boolean showsTree(ScribeTreeViewer v, boolean withChildren) {
		// the viewer swaps its content on the node's thread
		Component[] content = v.getContentPane().getComponents();
		if (content.length == 0)
			return false;
		JScrollPane shown = (JScrollPane) content[0];
		TreeModel m = ((JTree) shown.getViewport().getView()).getModel();
		return m.getRoot() != null && (!withChildren || m.getChildCount(m.getRoot()) > 0)
				&& shown.getWidth() > 0;
	}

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
		assertTrue(Await.until(() -> showsTree(v, true), 10000));
	}
}
