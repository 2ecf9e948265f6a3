package demo;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.event.AWTEventListener;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import pastry.Endpoint;

import scribe.ScribeNode;

/**
 * This class provides a primitive GUI for the Scribe tree.  Each node in Scribe constructs a list of its children in 
 * the Scribe tree.  Upon recieving a TreeRequest (a type of Scribe message), a node sends its children list back to
 * the source of the TreeRequest.  This viewer handles that TreeRespone, displaying it in a JTree for debugging and
 * testing.
 */
public class ScribeTreeViewer extends JFrame implements AWTEventListener {

	ScribeTreeModel model = new ScribeTreeModel();
	JTree tree = new JTree(model);
	
	public ScribeTreeViewer() {
		getContentPane().add(new JScrollPane(tree));
		this.setPreferredSize(new Dimension(300,450));
		pack();
	}
	
	/**
	 * Each response replaces the sender's recorded child list. The model never notifies its
	 * listeners, so a new JTree is built on every update and the frame laid out and painted again
	 * to show it. Nodes deliver on several threads, so the content is replaced on the event thread.
	 */
	public void eventDispatched(AWTEvent event) {
		if (event.getSource() instanceof ScribeNode) {
			if (event instanceof TreeUpdateEvent) {
				TreeUpdateEvent e = (TreeUpdateEvent)event;
				if (e.getID() == 1) {
					// An event with ID 1 comes from a node without a parent and becomes the
					// displayed root.
					model.addChildren(e.from, e.children);
					model.setRoot(e.from);
				} else {
					model.addChildren(e.from,e.children);
				}
				SwingUtilities.invokeLater(() -> {
					this.getContentPane().removeAll();
					tree = new JTree(model);
					getContentPane().add(new JScrollPane(tree));
					validate();
					repaint();
				});
			}
		}
	}
	
	private class ScribeTreeModel implements TreeModel {
				
		Hashtable<Endpoint,List<Endpoint>> map;
		Endpoint root;
		List<TreeModelListener> listeners;

		public ScribeTreeModel() {
			listeners = new LinkedList<TreeModelListener>();
			root = null;
			map = new Hashtable<Endpoint,List<Endpoint>>();
		}
		
		public void setRoot(Endpoint e) {
			root = e;
		}
		
		public void addChildren(Endpoint e,List<Endpoint> children) {
			// A later list for the same endpoint replaces the earlier one. Lookups depend on
			// Endpoint equality and hashing.
			map.put(e,children);
		}
		
		public void addTreeModelListener(TreeModelListener listener) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
		
		public Object getChild(Object parent, int index) {
			if (map.containsKey(parent)) {
				// The index must lie within the stored list, or the list's get throws.
				return map.get(parent).get(index);
			} else {
				return null;
			}			
		}
		
		public int getChildCount(Object parent) {
			if (map.containsKey(parent))
				return map.get(parent).size();
			else
				return 0;
		}
		
		public int getIndexOfChild(Object parent, Object child) {
			if (map.containsKey(parent))
				return map.get(parent).indexOf(child);
			else
				return -1;
		}
		
		public Object getRoot() {
			// This stays null until a response from the root arrives, and the tree shows nothing
			// until then.
			return root;
		}
		
		/**
		 * An endpoint with no recorded response counts as a leaf, even if it has children that
		 * have not yet been reported.
		 */
		public boolean isLeaf(Object node) {
			if (getChildCount(node) == 0)
				return true;
			else
				return false;
		}
		
		public void removeTreeModelListener(TreeModelListener listener) {
			if (listeners.contains(listener))
				listeners.remove(listener);
		}
		
		/**
		 * Edits made through the tree are ignored.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}
	}
	
	/**
	 * Contains the children list.  These are Endpoints of the children nodes of the node who sent the message.
	 */
	public static class TreeUpdateEvent extends AWTEvent {		
		public List<Endpoint> children;
		public Endpoint from;
		
		public TreeUpdateEvent(Object source, Endpoint from, List<Endpoint> children, int id) {
			super(source, id);
			this.children = children;
			this.from = from;
		}
	}
}
