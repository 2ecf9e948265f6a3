/*
 * Asks a tree member to answer with its topic group; source is the endpoint that receives the
 * TreeResponse.
 */
package scribe;

import messages.Message;

import pastry.Endpoint;

public class TreeRequest extends Message {

	private static final long serialVersionUID = -6328374567925412378L;

	public Endpoint source;

	public TreeRequest (Endpoint source) {
		this.source = source;
	}
}
