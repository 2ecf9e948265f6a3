package support;

import java.util.Collection;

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
}
