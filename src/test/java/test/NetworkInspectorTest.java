/*
 * Drives the Network Inspector window through its own Swing components. Two nodes join, and the
 * second node's routing table and leaf set are inspected. A message goes out through the send
 * dialog and is then found in the first node's log. A logged packet is opened by double-click, and
 * the second node leaves. Each UI action runs through invokeAndWait, so it finishes before the
 * next check reads the models.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import messages.ObjectMessage;
import messages.Packet;

import org.junit.Test;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import simulator.SimulatorEndpoint;
import support.Await;

/** Job 4: the Network Inspector's buttons, pressed as a user would. */
public class NetworkInspectorTest {

	/**
	 * Depth-first walk of the component tree under c, adding each descendant of the given type to
	 * found in visiting order, so get(0) is the first one met.
	 */
	static <T> List<T> find(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				find((Container) child, type, found);
		}
		return found;
	}

	/**
	 * Returns the first visible frame whose title equals title, or null.
	 */
	static Frame frame(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && title.equals(f.getTitle()))
				return f;
		return null;
	}

	@Test
	public void joinSelectSendInspectAndLeave() throws Exception {
		NetworkInspector.main(new String[0]);
		NetworkInspector ni = (NetworkInspector) frame("Network Inspector");
		SwingUtilities.invokeAndWait(() -> ni.btnJoin.doClick());
		SwingUtilities.invokeAndWait(() -> {
			ni.txtBootstrap.setText("9000");
			// The first Join ran with the bootstrap field as the window starts it; this one
			// bootstraps from port 9000, which the first node must hold.
			ni.btnJoin.doClick();
		});
		final Node first = (Node) ni.lstmdlNodes.get(0), second = (Node) ni.lstmdlNodes.get(1);
		assertEquals(9000, ((SimulatorEndpoint) first.getEndpoint()).port);
		// Joining completes asynchronously, so isJoined is polled for up to ten seconds.
		assertTrue(Await.until(second::isJoined, 10000));

		SwingUtilities.invokeAndWait(() -> ni.lstNodes.setSelectedIndex(1));
		assertEquals(4, ni.tblmdlRoutes.getColumnCount());
		assertEquals(Configuration.getMaxDigits(), ni.tblmdlRoutes.getRowCount());
		assertTrue(ni.lstmdlLeaves.contains(first.getEndpoint()));
		int row = -1, col = -1;
		// Scans row by row and keeps the last non-null cell; the label check below expects that
		// entry to be the first node.
		for (int r = 0; r < ni.tblmdlRoutes.getRowCount(); r++)
			for (int c = 0; c < 4; c++)
				if (ni.tblmdlRoutes.getValueAt(r, c) != null) {
					row = r;
					col = c;
				}
		// Copied into finals because the lambda can capture only effectively final variables.
		final int cellRow = row, cellCol = col;
		SwingUtilities.invokeAndWait(() -> ni.tblRoutes.changeSelection(cellRow, cellCol, false, false));
		assertEquals(first.getEndpoint().toString(), ni.lblInfo.getText());
		// Fails with NumberFormatException unless the latency label parses as a double.
		Double.parseDouble(ni.lblLatency.getText());

		SwingUtilities.invokeAndWait(() -> ni.btnMessage.doClick());
		Frame dialog = null;
		// The send dialog is taken to be a visible frame with an empty title other than the
		// inspector itself.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f != ni && "".equals(f.getTitle()))
				dialog = f;
		assertNotNull(dialog);
		final List<JList> lists = find(dialog, JList.class, new ArrayList<JList>());
		final JButton send = find(dialog, JButton.class, new ArrayList<JButton>()).stream()
				.filter(b -> "Send".equals(b.getText())).findFirst().get();
		final JTextArea text = find(dialog, JTextArea.class, new ArrayList<JTextArea>()).get(0);
		SwingUtilities.invokeAndWait(() -> {
			lists.get(0).setSelectedIndex(1);
			lists.get(1).setSelectedIndex(0);
			text.setText("hello first");
			send.doClick();
		});
		final Endpoint to = first.getEndpoint();
		// Element 0 of the first node's log array must gain a packet carrying the sent text within
		// five seconds.
		assertTrue(Await.until(() -> Arrays.stream(ni.logs.get(to)[0].toArray()).anyMatch(
				p -> ((Packet) p).data instanceof ObjectMessage
						&& "hello first".equals(((ObjectMessage) ((Packet) p).data).object)), 5000));

		SwingUtilities.invokeAndWait(() -> ni.lstNodes.setSelectedIndex(0));
		final JList delivered = find(ni.pnlLogs, JList.class, new ArrayList<JList>()).stream()
				.filter(l -> l.getModel() == ni.logs.get(to)[0]).findFirst().get();
		SwingUtilities.invokeAndWait(() -> {
			delivered.setSelectedIndex(0);
			// A synthetic click event with click count 2 goes straight to the inspector's
			// listener, acting as a double-click on the selected entry.
			ni.mouseClicked(new MouseEvent(delivered, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		assertNotNull(frame("Packet Inspector"));

		SwingUtilities.invokeAndWait(() -> {
			ni.lstNodes.setSelectedIndex(1);
			ni.btnLeave.doClick();
		});
		// Leaving with the second node selected must remove just that node.
		assertEquals(1, ni.lstmdlNodes.size());
		assertFalse(ni.lstmdlNodes.contains(second));
	}
}
