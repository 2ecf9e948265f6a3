/*
 * Reply to a TreeRequest, carrying the responder's group or null when it holds none for the topic.
 */
package scribe;

import messages.Message;

public class TreeResponse extends Message {
	private static final long serialVersionUID = -6261542844304898707L;
	
	public ScribeTopicGroup group;
	
	public TreeResponse (ScribeTopicGroup group) {
		this.group = group;
	}
}
