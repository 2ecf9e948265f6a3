package pastry;

import java.io.Serializable;
import java.util.Date;

/**
 * This class represents a routing table from a Pastry node. A routing table
 * consists of L rows and 2^b elements per column. Element i,j corresponds to a
 * key i from 0 to 2^b - 1, j from 0 to L with the property that all nodes i, j
 * match on the first j digits and node i,j has its j+1 digit to be i. If no
 * such node exists, leave j,i empty. The nodes could have many possible j+1
 * digits.
 *
 *
 */
public class RoutingTable implements Serializable {
	protected NodeID id;
	protected TableRow table[];
	protected Date lastMod;

	public RoutingTable(NodeID id) {
		// Initialize routing table with the given id.
		this.id = id;
		// Set dimensions of table.
		int rows = (int) Math.ceil(Math.log(Math.pow(2, Configuration.bits)) / Math.log(Math.pow(2, Configuration.b)));
		int cols = (int) Math.pow(2, Configuration.b);
		table = new TableRow[rows];
		for (int i = 0; i < rows; i++) {
			table[i] = new TableRow(cols);
		}
		lastMod = new Date();
	}

	public Date getLastModification() {
		return lastMod;
	}

	/**
	 * Find the next node using the routing table, returns null if no possible
	 * next node was found. (Different from itself of course.)
	 *
	 * @param to
	 *            NodeID we want to route to
	 * @return The next hop, null if there is no applicable one.
	 */
	public Endpoint findNextHop(NodeID to) {
		Endpoint next = null;
		// Get the first different digit between to and this.
		int l = id.firstDifferentDigit(to);
		if (l < Configuration.getMaxDigits()) {
			// Row l holds nodes that share all digits above l with this id. The entry at to's
			// digit l also matches to at digit l.
			next = table[l].getElement(to.getDigit(l));
		}
		return next;
	}

	public TableRow getRow(int n) {
		return table[n];
	}

	public TableRow[] getAllRows() {
		return table;
	}

	public void updateRow(int n, TableRow newRow) {
		if (n < 0 || n >= table.length || newRow == null)
			return;
		// The column of this node's own digit cannot hold a node for row n. An entry there is
		// instead filed through update if it shares a longer prefix with this id.
		int myDigit = id.getDigit(n);

		TableRow row = table[n];
		for (int i = 0; i < newRow.getLength(); i++) {
			Endpoint e = newRow.getElement(i);

			if (i == myDigit) {
				if (e != null) {
					int match = id.firstDifferentDigit(e.nodeId);
					if (match < n)
						update(e);

				}
			} else {
				assert (!id.equals(e.nodeId));

				Endpoint current = row.getElement(i);
				Double d1 = Configuration.proximityMetric.getDistanceTo(current);
				Double d2 = Configuration.proximityMetric.getDistanceTo(e);

				// The current entry is replaced only when it has no distance or the new one is
				// strictly nearer. On a tie the current one is kept.
				if (d1 == null || (d2 != null && d2 < d1)) {
					row.setElement(i, e);
					lastMod = new Date();
				}
			}
		}
	}

	/**
	 * Updates this RoutingTable with a new Endpoint if its digit is not assign
	 * to any other Node with a lower distance metric.
	 *
	 * @param e
	 *            The new Endpoint
	 */
	public void update(Endpoint e) {
		assert (!id.equals(e.nodeId));
		// If the endpoint is this node, do nothing.
		if (id.equals(e.nodeId))
			return;

		// Get the first different digit
		int l = id.firstDifferentDigit(e.nodeId);
		if (l < Configuration.getMaxDigits()) {
			// Get the current element associated with this routing table row
			Endpoint current = table[l].getElement(e.nodeId.getDigit(l));
			// Calculate the distance to this current element and to the new
			// received endpoint
			Double d1 = Configuration.proximityMetric.getDistanceTo(current);
			Double d2 = Configuration.proximityMetric.getDistanceTo(e);
			// Null is considered bigger than any natural number by fiat
			if (d1 == null || (d2 != null && d2 < d1)) {
				table[l].setElement(e.nodeId.getDigit(l), e);
				lastMod = new Date();
			}
		}
	}

	public void removeElement(Endpoint e) {
		int l = id.firstDifferentDigit(e.nodeId);
		if (l >= 0 && l < Configuration.getMaxDigits()) {
			table[l].removeElement(e.nodeId.getDigit(l));
			lastMod = new Date();
		}
	}

	public class TableRow implements Serializable {
		protected Endpoint[] elements;

		public TableRow(int cols) {
			elements = new Endpoint[cols];
		}

		public Endpoint getElement(int n) {
			return elements[n];
		}

		public void setElement(int n, Endpoint e) {
			if (n >= 0 && n < elements.length) {
				elements[n] = e;
			}
		}

		/**
		 * Finds in this table row the element that is the closest to the given
		 * NodeID. In the case that a tie occurs, one element will be chosen
		 * arbitrary by the closerTo method of this id.
		 *
		 * @param id
		 *            The given NodeID
		 * @return The closest element.
		 */
		public Endpoint findNearestMatch(NodeID id) {
			Endpoint closest = null;
			NodeID closestId = null;
			for (int i = 0; i < elements.length; i++) {
				// closestId starts null and closerTo returns its non-null argument, so the first
				// non-null element is always taken.
				if (elements[i] != null && id.closerTo(elements[i].nodeId, closestId) == elements[i].nodeId) {
					closest = elements[i];
					closestId = closest.nodeId;
				}
			}
			return closest;
		}

		/**
		 * This is the backing array, so writes to it change the row.
		 */
		public Endpoint[] getElements() {
			return elements;
		}

		public int getLength() {
			return elements.length;
		}

		public void removeElement(int index) {
			elements[index] = null;
		}
	}
}
