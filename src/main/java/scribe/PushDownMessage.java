/*
 * Carries a full parent's current child list to a rejected subscriber, which then picks the
 * nearest child as its new parent.
 */
package scribe;

import java.util.List;

import messages.Message;

import pastry.Endpoint;

public class PushDownMessage extends Message {

	private static final long serialVersionUID = 5583264932059978551L;

	public List<Endpoint> children;

	public PushDownMessage (List<Endpoint> children) {
		this.children = children;
	}
}
