/*
 * Carries a piece of node state; type takes one of the constants below to tell which kind state
 * holds.
 */
package messages;

import java.io.Serializable;
import java.util.Date;

public class UpdateMessage extends Message {
	
	public static final int  ROUTING_TABLE_ROW = 1;
	public static final int  LEAF_SET = 2;
	public static final int  ROUTING_TABLE = 3;
	public static final int  NODE = 4;
	
	public int type;
	public Date timestamp;
	public Serializable state;
	public int row;
}
