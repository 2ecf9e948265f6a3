/*
 * Scribe payload carried inside a Packet: type holds one of the five constants below, topic names
 * the tree, and data carries an optional inner message.
 */
package scribe;

import messages.Message;

import pastry.NodeID;

public class ScribeMessage extends Message {

	private static final long serialVersionUID = 5952020932508334748L;

	public static final int SUBSCRIBE = 1;
	public static final int UNSUBSCRIBE = 2;
	public static final int PUBLISH = 3;
	public static final int CREATE = 4;
	public static final int PUSHDOWN = 5;

	public int type;
	public NodeID topic;
	public Message data;
}
