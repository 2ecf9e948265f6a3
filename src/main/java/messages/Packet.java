/*
 * Serializable envelope passed between nodes, holding source and destination endpoints, a type
 * code from the constants below and a Message payload.
 */
package messages;

import java.io.Serializable;

import pastry.Endpoint;

public class Packet implements Serializable {
	public static final int JOIN		= 0x00000001;
	public static final int LEAVE		= 0x00000002;

	public static final int UPDATE		= 0x00000003;
	
	public static final int MESSAGE		= 0x00000004;
	
	public static final int REJECT 		= 0x00000005;
	public static final int ACK			= 0x00000006;
	public static final int ACKACK		= 0x00000007;
	
	public Endpoint dest;
	public Endpoint source;
	public int type;
	public Message data;

	/**
	 * Shows only the endpoints, not the type or payload.
	 */
	public String toString() {
		return source + " -> " + dest;
	}
}
