package demo;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import messages.ObjectMessage;
import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.Node;
import pastry.NodeID;

import scribe.ScribeMessage;
import scribe.ScribeNode;
import scribe.ScribeTopicGroup;
import scribe.TreeRequest;
import scribe.TreeResponse;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNetwork;
import simulator.SimulatorProximity;
import simulator.SimulatorServerSocket;

/**
 * 
 * This class provides a simple demonstration of Scribe.  It constructs a number of Scribe nodes,
 * each running in its own thread, and joins them to a network.  The nodes can then all be
 * subscribed to a topic.
 * 
 * An Integer is sent to the topic.  When a node receives an Integer no greater than 100 whose value
 * modulo 10 equals the node's rank, it publishes an Integer with a value one greater than itself.
 */
@SuppressWarnings("unchecked")
public class ScribeProgressDemo extends JFrame implements ActionListener, AWTEventListener {
	

	/**
	 * Ranks run from 0 to nodecount - 1, but p % 10 is only ever 0 to 9 for the positive values
	 * sent here. So only the nodes ranked 0 to 9 ever republish.
	 */
	public static final int nodecount = 40;
	/**
	 * Set once in main and passed in as the frame's topic. The Display Tree button looks groups up
	 * by this field, not by the topic field.
	 */
	public static NodeID demoTopic;
	JList lstNodes;
	DefaultListModel lstmdlNodes;
	List<ScribeDemoNode> nodes;
	JButton btnSubscribe, btnPublish, btnTree, btnDisplay;
	NodeID topic;
	
	public ScribeProgressDemo(List<ScribeDemoNode> nodes, NodeID topic) {
		super("Scribe Demo");
		this.nodes = nodes;
		Container content = getContentPane();
		content.setLayout(new BorderLayout());
		
		lstmdlNodes = new DefaultListModel();
		lstNodes = new JList(lstmdlNodes);
		lstNodes.setCellRenderer(new ScribeCellRenderer());
		
		for (ScribeDemoNode n : nodes) {
			n.addListener(this);
			lstmdlNodes.addElement(n);
		}
		
		content.add(new JScrollPane(lstNodes),BorderLayout.CENTER);
		JPanel pnlButtons = new JPanel(new FlowLayout());
		btnSubscribe = new JButton("Subscribe");
		btnSubscribe.addActionListener(this);
		pnlButtons.add(btnSubscribe);
		btnPublish = new JButton("Publish");
		btnPublish.addActionListener(this);
		pnlButtons.add(btnPublish);
		btnTree = new JButton("Discover Tree");
		btnTree.addActionListener(this);
		pnlButtons.add(btnTree);
		btnDisplay = new JButton("Display Tree");
		btnDisplay.addActionListener(this);
		pnlButtons.add(btnDisplay);
		content.add(pnlButtons,BorderLayout.SOUTH);
		this.topic = topic;
		this.setPreferredSize(new Dimension(600,400));		
		pack();
	}
		
	public void eventDispatched(AWTEvent event) {
		if (event.getSource() instanceof ScribeDemoNode)
			lstNodes.repaint();
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == btnSubscribe) {
			// The topic is created on the first node before any node subscribes. The sleep runs on
			// the event thread, so the window does not repaint for those two seconds.
			nodes.get(0).create(topic);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			for (ScribeDemoNode n : nodes) {
				n.subscribe(topic);
			}
			lstNodes.repaint();
		} else if (e.getSource() == btnPublish) {
			// Publishing 1 starts a chain. The node of rank 1 publishes 2, the node of rank 2
			// publishes 3, and so on. Rank 0 publishes 101 on receiving 100, which ends it.
			nodes.get(0).publish(topic, 1);
		} else if (e.getSource() == btnTree) {
			// Tree responses come back to the first node's deliver. They reach the viewer because
			// main registers it as a listener on every node.
			nodes.get(0).publish(topic, new TreeRequest(nodes.get(0).getEndpoint()));
		} else if (e.getSource() == btnDisplay) {
			for (ScribeDemoNode n : nodes) {
				System.out.println(n + "("+(n.subscribed ? "+" : "-")+")");
				ScribeTopicGroup g = n.getTopics().get(demoTopic);
				if (g != null) {
					List<Endpoint> children = g.getChildren();
					for (Endpoint child : children) {
						System.out.println("\t" + child);
					}
				}
			}
		}
	}
	
	/**
	 * This class extends our basic ScribeNode by adding status variables, and taking some
	 * action when messages are received. 
	 */
	public static class ScribeDemoNode extends ScribeNode {
		
		protected boolean subscribed;
		protected int progress;
		int rank;
		protected NodeID topic;
		protected LinkedList<Integer> queue;
		protected List<AWTEventListener> listeners;
		
		public ScribeDemoNode(byte[] name, int rank) throws IOException {
			// The endpoint takes the port that SimulatorNetwork.registerServer hands out, and the
			// server socket then listens on that same port.
			super(new SimulatorEndpoint(SimulatorNetwork.registerServer(), Node.getNodeId(name)), 0);
			this.server = new SimulatorServerSocket(((SimulatorEndpoint)me).port);
			this.progress = 0;
			this.subscribed = false;
			this.queue = new LinkedList<Integer>();
			this.rank = rank;
			this.listeners = new LinkedList<AWTEventListener>();
		}
		
		public void addListener(AWTEventListener listener) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
		
		public void subscribe(NodeID topic) {
			 super.subscribe(topic);
			 this.topic = topic;
			 subscribed = true;
		}
		
		public boolean isSubscribed() { return subscribed; }
		
		public int getProgress() {
			return progress;
		}		
		
		
		public void scribeEvent(ScribeMessage m) {
			if (m.data instanceof TreeRequest) {
				//ignore
			} else {
				ObjectMessage o = (ObjectMessage)m.data;
				Integer p = (Integer)o.object;
				queue.add(p);
				Collections.sort(queue);
				// Progress is the highest value received without a gap. For example, receiving 1
				// then 3 leaves 3 queued and progress at 1. When 2 arrives, both drain and progress
				// becomes 3.
				while (!queue.isEmpty() && queue.peek() <= progress+1) {
					progress = queue.peek();
					queue.remove();
				}
				try {
					// Each delivery holds this node's handling thread for 100 ms before
					// republishing, so each step of the chain takes at least that long.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Capping p at 100 makes 101 the last value published. The bar's maximum is 100,
				// so the final progress of 101 shows as full.
				if (p % 10 == rank && p <= 100)
					publish(topic, p+1);
				// The source is this node, which the frame's eventDispatched checks before
				// repainting. The viewer ignores these events because they are not
				// TreeUpdateEvents.
				for (AWTEventListener listener : listeners)
					listener.eventDispatched(new ActionEvent(this,0,"update"));
			}
		}
		
		public void deliver(Packet p) {
			super.deliver(p);
			if (p.data instanceof TreeResponse) {
				System.out.println("received TreeResponse");
				TreeResponse r = (TreeResponse)p.data;
				List<Endpoint> children = r.group.getChildren();
				Endpoint parent = r.group.getParent();
				// an id of 1 marks the sender as the root of the tree
				ScribeTreeViewer.TreeUpdateEvent e = new ScribeTreeViewer.TreeUpdateEvent(this,p.source,children,parent == null ? 1 : 0);
				for (AWTEventListener listener : listeners) {
					listener.eventDispatched(e);
				}
			}
		}
		
	}
	
	/**
	 * Responsible for displaying ScribeNodes in a JList so that we can get some status updates about
	 * each node's progress
	 */
	private class ScribeCellRenderer extends JPanel implements ListCellRenderer {

		JLabel id;
		JProgressBar progress;
		
		public ScribeCellRenderer() {
			id = new JLabel("");
			// This is horizontal with a range of 0 to 100. Values above 100 display as a full bar.
			progress = new JProgressBar(0,0,100);
			this.add(id);
			this.add(progress);			
		}
		
		/**
		 * One renderer instance draws every cell, so every label, value and colour is set again on
		 * each call.
		 */
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			if (value instanceof ScribeNode) {
				ScribeDemoNode n = (ScribeDemoNode)value;
				id.setText(n.toString());
				progress.setValue(n.getProgress());
				this.setOpaque(true);
				if (n.isSubscribed()) {
					progress.setEnabled(true);
					// Subscribed nodes are drawn in selection colours whatever their actual
					// selection state.
					this.setBackground(list.getSelectionBackground());
					this.setForeground(list.getSelectionForeground());
				} else {
					progress.setEnabled(false);
					this.setBackground(list.getBackground());
					this.setForeground(list.getForeground());
				}
				return this;
			} else {
				return new JLabel("error");
			}
		}
	}
	
	/**
	 * Driver for demo.  Joins nodecount nodes to a network, starting a Thread for each node as it
	 * is created.  Also creates a new ScribeTreeViewer so that it can eventually display the Scribe tree.
	 * 
	 * @param arg Unused.
	 * @throws IOException
	 */
	public static void main(String[] arg) throws IOException {
		Configuration.loadDefaults();
		Configuration.b = 2;
		Configuration.L = 4;
		Configuration.proximityMetric = new SimulatorProximity();
		demoTopic = Node.getNodeId("demotopic".getBytes());
		LinkedList<ScribeDemoNode> nodes = new LinkedList<ScribeDemoNode>();
		ScribeNode first = null;
		ScribeTreeViewer viewer = new ScribeTreeViewer();
		// Nodes join one at a time, and each waits until joined before the next is made. Every
		// node after the first bootstraps through the first node's port.
		for (int i=0; i<nodecount; i++) {
			// Each node gets a fresh random 320-byte name.
			byte[] name = new byte[40*8];
			new Random().nextBytes(name);
			ScribeDemoNode n = new ScribeDemoNode(name, i);
			nodes.add(n);
			new Thread(n).start();
			if (first == null) {
				first = n;
			} else {
				Endpoint e = new SimulatorEndpoint(((SimulatorEndpoint)first.getEndpoint()).port, n.getEndpoint().nodeId);
				n.bootStrap(e);
			}			
			while (!n.isJoined()) { Thread.yield(); }
			// The viewer is added only after the node has joined.
			n.addListener(viewer);
		}		
		ScribeProgressDemo d = new ScribeProgressDemo(nodes, demoTopic);		
		d.setDefaultCloseOperation(EXIT_ON_CLOSE);
		d.setVisible(true);
		viewer.setVisible(true);
	}
}
