/*
 * Wraps any Serializable object as a Message so it can travel in a Packet.
 */
package messages;

import java.io.Serializable;

public class ObjectMessage extends Message
{
	public Serializable object;
	
	public ObjectMessage(Serializable o) {
		object = o;
	}
}
