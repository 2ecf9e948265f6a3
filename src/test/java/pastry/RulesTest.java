/*
 * Checks NodeID digit arithmetic, LeafSet bounds and merging, RoutingTable replacement by
 * proximity, JoinProtocol's state order and Node.route's choice of next hop. All use 16-bit ids
 * and a leaf set of four. configure sets these once. The routing tests install a proximity metric
 * that reads the distance map, so each endpoint's distance is set by hand before it is added.
 */
package pastry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import protocol.JoinProtocol;
import simulator.SimulatorNode;

/** The rules the overlay rests on, with 16-bit ids of four hex digits. */
public class RulesTest {
	static Map<Endpoint, Double> distance = new HashMap<Endpoint, Double>();

	@BeforeClass
	public static void configure() {
		Configuration.loadDefaults();
		Configuration.bits = 16;
		Configuration.L = 4;
	}

	static NodeID id(int v) {
		// Big-endian: id(0x1234) is the two bytes 0x12, 0x34.
		return new NodeID(new byte[] { (byte) (v >> 8), (byte) v });
	}

	static Endpoint ep(int v) {
		return new Endpoint(id(v));
	}

	@Test
	public void nodeIdDigits() {
		NodeID x = id(0x1234);
		// Digits count from the right: digit 0 of 0x1234 is 4 and digit 3 is 1.
		assertEquals(3, x.getDigit(1));
		assertEquals(1, x.getDigit(3));
		// setDigit returns a new id; the next assertion shows x is unchanged.
		assertEquals(id(0x12f4), x.setDigit(1, 0xf));
		assertEquals(id(0x1234), x);
		// The result is the highest index where the ids differ: 0x1234 and 0x1284 differ at digit
		// 1, and equal ids give -1.
		assertEquals(1, x.firstDifferentDigit(id(0x1284)));
		assertEquals(0, x.firstDifferentDigit(id(0x1235)));
		assertEquals(-1, x.firstDifferentDigit(id(0x1234)));
		// a longer shared prefix wins over a smaller difference
		assertEquals(id(0x1230), x.closerTo(id(0x1229), id(0x1230)));
		// 0x12f0 shares three digits with 0x12ff, and 0x1234 shares only two.
		assertEquals(id(0x12f0), id(0x12ff).closerTo(id(0x1234), id(0x12f0)));
		// ids that differ only in the last digit
		assertEquals(id(0x1231), id(0x1230).closerTo(id(0x1239), id(0x1231)));
		// A null candidate loses to any id.
		assertEquals(id(0x1231), id(0x1230).closerTo(null, id(0x1231)));
	}

	@Test
	public void leafSetBoundsMergeRangeAndNearest() {
		NodeID me = id(0x8000);
		LeafSet s = new LeafSet();
		for (int v : new int[] { 0x8100, 0x8300, 0x8200, 0x7000, 0x7f00, 0x7e00 })
			s.update(ep(v), me);
		// each half keeps the L/2 nearest
		assertArrayEquals(new Endpoint[] { ep(0x7e00), ep(0x7f00), ep(0x8100), ep(0x8200) }, s.getLeaves());
		// The range runs from the smallest leaf to the largest, 0x7e00 to 0x8200, so 0x81ff is
		// inside and 0x8201 is outside.
		assertTrue(s.isInRange(id(0x7e00)));
		assertTrue(s.isInRange(id(0x81ff)));
		assertFalse(s.isInRange(id(0x8201)));
		// The node's own id is not a leaf, so 0x80f0 goes to 0x8100, 0x10 away.
		assertEquals(ep(0x8100), s.findNearestLeaf(id(0x80f0)));
		assertEquals(ep(0x7f00), s.findNearestLeaf(id(0x7f10)));

		LeafSet other = new LeafSet();
		other.update(ep(0x8000), id(0x8050));
		other.update(ep(0x8080), id(0x8050));
		// 0x8000 is this node's own id and is not taken; 0x8080 is nearer above than 0x8200, which
		// drops out.
		s.merge(other, me);
		assertArrayEquals(new Endpoint[] { ep(0x7e00), ep(0x7f00), ep(0x8080), ep(0x8100) }, s.getLeaves());
		assertNull(new LeafSet().findNearestLeaf(me));
	}

	@Test
	public void routingTableKeepsNearerEntriesAndRemoves() {
		Configuration.proximityMetric = e -> distance.get(e);
		RoutingTable t = new RoutingTable(id(0x1234));
		// Each of the three first differs from 0x1234 at digit 3, where its digit is 5, so all
		// compete for row 3, column 5; the nearest (3.0) stays whatever the order of arrival.
		Endpoint far = ep(0x5000), near = ep(0x5fff), farther = ep(0x5555);
		distance.put(far, 5.0);
		distance.put(near, 3.0);
		distance.put(farther, 4.0);
		t.update(far);
		t.update(near);
		t.update(farther);
		assertSame(near, t.getRow(3).getElement(5));
		assertSame(near, t.findNextHop(id(0x5abc)));
		// Row 3 has no entry for digit 6, so there is no next hop.
		assertNull(t.findNextHop(id(0x6abc)));

		// 0x1239 differs from 0x1234 only in digit 0, so it fills row 0, column 9.
		Endpoint last = ep(0x1239);
		distance.put(last, 1.0);
		t.update(last);
		assertSame(last, t.getRow(0).getElement(9));
		t.removeElement(last);
		assertNull(t.getRow(0).getElement(9));
		t.removeElement(near);
		// Removing near empties the slot; far, which near replaced, does not come back.
		assertNull(t.findNextHop(id(0x5abc)));
	}

	@Test
	public void joinProtocolWaitsForBothInEitherOrder() {
		for (JoinProtocol.Event firstEvent : new JoinProtocol.Event[] { JoinProtocol.Event.RECEIVE_LEAFSET,
				JoinProtocol.Event.RECEIVE_ROUTINGTABLE }) {
			// The protocol's states are stepped by hand, so no node is passed.
			JoinProtocol j = new JoinProtocol(null);
			j.setState(JoinProtocol.State.START);
			assertEquals(JoinProtocol.State.WAIT_UPDATE, j.getState());
			j.update(firstEvent);
			assertEquals(JoinProtocol.State.WAIT_UPDATE, j.getState());
			j.update(firstEvent == JoinProtocol.Event.RECEIVE_LEAFSET ? JoinProtocol.Event.RECEIVE_ROUTINGTABLE
					: JoinProtocol.Event.RECEIVE_LEAFSET);
			assertEquals(JoinProtocol.State.SEND_UPDATE, j.getState());
			assertTrue(j.isWaitingFor(JoinProtocol.Event.SENT_UPDATE));
			j.update(JoinProtocol.Event.SENT_UPDATE);
			assertEquals(JoinProtocol.State.READY, j.getState());
		}
	}

	@Test
	public void routeKeepsAKeyOnlyAtTheClosestNode() throws Exception {
		Configuration.proximityMetric = e -> distance.get(e);
		Node n = new SimulatorNode(id(0x8000));
		for (int v : new int[] { 0x7e00, 0x7f00, 0x8100, 0x8200 })
			n.leafSet.update(ep(v), n.me.nodeId);
		Endpoint other = ep(0x3abc);
		distance.put(other, 1.0);
		n.routingTable.update(other);
		// A key equal to the node's own id stays here.
		assertNull(n.route(id(0x8000)));
		// a leaf takes the key only if it shares a prefix with it at least as long as this node does
		assertNull(n.route(id(0x8010)));
		assertNull(n.route(id(0x80f0)));
		// 0x8180 shares 81 with 0x8100, one digit more than the node shares with it.
		assertEquals(ep(0x8100), n.route(id(0x8180)));
		assertEquals(ep(0x7f00), n.route(id(0x7f01)));
		// outside the leaf set: the routing table entry with the key's digit
		assertSame(other, n.route(id(0x3000)));
		// no entry for the digit: the known node nearer to the key
		assertEquals(ep(0x8200), n.route(id(0x9000)));
		// Below the node, the nearer known node is the lowest leaf, 0x7e00.
		assertEquals(ep(0x7e00), n.route(id(0x6000)));
	}
}
