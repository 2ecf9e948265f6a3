/*
 * Tracks a joining node through a small state machine: setState(START) clears both received flags
 * and moves straight on to WAIT_UPDATE, which registers the leaf-set and routing-table events as
 * awaited. Each update call consumes one awaited event and records it. Once both tables have
 * arrived in WAIT_UPDATE, the state becomes SEND_UPDATE and awaits SENT_UPDATE, whose arrival
 * makes it READY.
 */
package protocol;

import java.util.LinkedList;
import java.util.List;

import pastry.Node;

public class JoinProtocol {
	public enum Event {
		RECEIVE_LEAFSET,
		RECEIVE_ROUTINGTABLE,
		SENT_UPDATE;
	};

	public enum State {
		START,
		WAIT_UPDATE,
		SEND_UPDATE,
		READY;
	};

	protected Node node;
	protected List<Event> waitingFor = new LinkedList<Event> ();
	protected State state = null;

	private boolean gotLeafSet;
	private boolean gotRoutingTable;

	public JoinProtocol (Node node) {
		this.node = node;
	}

	public boolean isWaitingFor (Event e) {
		return waitingFor.contains (e);
	}

	public void waitFor (Event e) {
		waitingFor.add (e);
	}

	protected void acquiredEvent (Event e) {
		waitingFor.remove (e);
	}

	public void update (Event e) {
		assert (isWaitingFor (e));
		acquiredEvent (e);
		if (e == Event.RECEIVE_LEAFSET)
			gotLeafSet = true;
		else if (e == Event.RECEIVE_ROUTINGTABLE)
			gotRoutingTable = true;
		else if (e == Event.SENT_UPDATE) {
			setState (State.READY);
		}

		// This is checked after every event, so the leaf set and the routing table may arrive in
		// either order.
		if (state == State.WAIT_UPDATE) {
			if (gotLeafSet && gotRoutingTable) {
				setState (State.SEND_UPDATE);
			}
		}
	}

	public State getState () {
		return state;
	}

	public void setState (State s) {
		this.state = s;
		if (s == State.START) {
			gotLeafSet = false;
			gotRoutingTable = false;
			setState (State.WAIT_UPDATE);
		}
		else if (s == State.WAIT_UPDATE) {
			waitFor (Event.RECEIVE_LEAFSET);
			waitFor (Event.RECEIVE_ROUTINGTABLE);	
		}
		else if (s == State.SEND_UPDATE) {
			waitFor (Event.SENT_UPDATE);
		}
	}
}
