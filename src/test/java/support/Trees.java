package support;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import demo.ScribeTreeViewer;

import pastry.Node;
import pastry.NodeID;
import scribe.ScribeNode;
import scribe.ScribeTopicGroup;

/** Scribe tree membership as the nodes record it. */
public class Trees {
	/** True when some node lists n among its children in the topic's tree. */
	public static boolean hasParent(Collection<? extends ScribeNode> nodes, NodeID topic, Node n) {
		for (ScribeNode m : nodes) {
			ScribeTopicGroup g = m.getTopics().get(topic);
			if (g != null && g.getChildren().contains(n.getEndpoint()))
				return true;
		}
		return false;
	}

	/** True once a viewer shows a laid-out tree with a root, and children where asked. */
	public static boolean shown(ScribeTreeViewer v, boolean withChildren) {
		// the viewer swaps its content on the event thread
		Component[] content = v.getContentPane().getComponents();
		if (content.length == 0)
			return false;
		JScrollPane shown = (JScrollPane) content[0];
		TreeModel m = ((JTree) shown.getViewport().getView()).getModel();
		return m.getRoot() != null && (!withChildren || m.getChildCount(m.getRoot()) > 0)
				&& shown.getWidth() > 0;
	}
}
