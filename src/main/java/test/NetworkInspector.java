/*
 * Swing window for watching simulated Pastry nodes: a node list, the selected node's routing table
 * and leaf set, and per-node logs of delivered, sent and forwarded packets. Join creates a
 * ScribeTestNode with a random name, registers it through addNode, bootstraps it from the port
 * typed in the text field and runs it on its own thread. The window listens to every added node;
 * those callbacks arrive on node threads and push packets into the log models on the Swing event
 * thread, and deliver checks each delivery with verify. Double-clicking a logged packet opens a
 * reflective tree view of it.
 */
package test;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import messages.ObjectMessage;
import messages.Packet;

import pastry.Configuration;
import pastry.Endpoint;
import pastry.LeafSet;
import pastry.Node;
import pastry.NodeID;
import pastry.PastryEventListener;
import pastry.RoutingTable;

import simulator.SimulatorEndpoint;
import simulator.SimulatorNetwork;
import simulator.SimulatorProximity;

public class NetworkInspector extends JFrame implements ActionListener,
        ListSelectionListener, PastryEventListener, MouseListener {

    // the join bar
    JTextField txtBootstrap;

    JButton btnJoin;

    JButton btnLeave;

    JButton btnMessage;

    // the Node list
    JList lstNodes;

    // the RoutingTable
    JTable tblRoutes;

    // the Leaf list
    JList lstLeafs;

    // latency label
    JLabel lblLatency;

    // general info about endpoints
    JLabel lblInfo;

    // the log panels
    JPanel pnlLogs;

    JPanel pnlDeliveredLogs;

    JPanel pnlSentLogs;

    JPanel pnlForwardedLogs;

    // maps endpoint to its log models (delivered, sent, forwarded)

    Map<Endpoint, DefaultListModel[]> logs;

    /**
     * Nodes registered through addNode; Leave stops a node but keeps it here. addNode and verify
     * both lock on this list, and verify scans it to judge each delivery.
     */
    List<Node> nodes = new LinkedList<Node>();

    // // models //

    // nodes
    DefaultListModel lstmdlNodes;

    // leaves
    DefaultListModel lstmdlLeaves;

    // routes
    DefaultTableModel tblmdlRoutes;

    /**
     * Lays out row 0 with the bootstrap field, the button panel and the info label, and row 1 with
     * a split pane holding the node list and logs on the left and the routing table and leaves on
     * the right; the window is shown before the constructor returns.
     */
    public NetworkInspector() {
        super("Network Inspector");
        Font font = new Font("Monospaced", Font.PLAIN, 12);

        // the join bar
        Container content = getContentPane();
        content.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridwidth = 1;
        c.gridheight = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(2, 2, 2, 2);

        c.gridy = 0;
        c.gridx = 0;
        c.weighty = 0;
        // Of the row 0 components, only the text field grows horizontally.
        c.weightx = .3;
        txtBootstrap = new JTextField();
        txtBootstrap.setFont(font);
        content.add(txtBootstrap, c);

        c.gridx = 1;
        c.weightx = 0;
        btnJoin = new JButton("Join");
        // All three buttons report to actionPerformed, which tells them apart by event source.
        btnJoin.addActionListener(this);
        btnLeave = new JButton("Leave");
        btnLeave.addActionListener(this);
        btnMessage = new JButton("Send Message");
        btnMessage.addActionListener(this);
        JPanel p = new JPanel();
        p.add(btnJoin);
        p.add(btnLeave);
        p.add(btnMessage);
        content.add(p, c);

        c.gridx = 2;
        c.weightx = 0;
        lblInfo = new JLabel("info");
        content.add(lblInfo, c);

        JPanel left = new JPanel(new BorderLayout());
        JPanel right = new JPanel(new BorderLayout());

        // left

        JPanel top1 = new JPanel(new BorderLayout());
        JPanel bottom1 = new JPanel(new BorderLayout());

        // Single selection: valueChanged shows the routing table, leaves and logs of the one
        // selected node.
        lstmdlNodes = new DefaultListModel();
        lstNodes = new JList(lstmdlNodes);
        lstNodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstNodes.addListSelectionListener(this);
        lstNodes.setFont(font);

        top1.add(new JScrollPane(lstNodes), BorderLayout.CENTER);

        // Each card in pnlLogs holds one node's three logs and is named by that node's endpoint
        // string, so valueChanged can switch to it by the same name.
        logs = new Hashtable<Endpoint, DefaultListModel[]>();
        pnlLogs = new JPanel(new CardLayout());

        bottom1.add(pnlLogs, BorderLayout.CENTER);

        JSplitPane splitter3 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top1,
                bottom1);
        splitter3.setResizeWeight(0.5);
        left.add(splitter3, BorderLayout.CENTER);

        // right
        JPanel top2 = new JPanel(new BorderLayout());
        JPanel bottom2 = new JPanel(new BorderLayout());

        tblmdlRoutes = new DefaultTableModel();
        tblRoutes = new JTable(tblmdlRoutes);
        tblRoutes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblRoutes.getSelectionModel().addListSelectionListener(this);
        // Column selection is heard as well: moving to another cell in the same row changes only
        // the column selection, which the row listener would not report.
        tblRoutes.getColumnModel().getSelectionModel().addListSelectionListener(this);
        // Cell selection only. The selection listener reads both the row and the column of the
        // clicked cell, and hears a change of either.
        tblRoutes.setRowSelectionAllowed(false);
        tblRoutes.setFont(font);

        top2.add(new JScrollPane(tblRoutes), BorderLayout.CENTER);

        lstmdlLeaves = new DefaultListModel();
        // Placeholder entries, replaced by the real leaf set once a node is selected.
        lstmdlLeaves.addElement("leaf1");
        lstmdlLeaves.addElement("leaf2");

        lstLeafs = new JList(lstmdlLeaves);
        lstLeafs.setFont(font);

        bottom2.add(new JScrollPane(lstLeafs), BorderLayout.CENTER);
        lblLatency = new JLabel("latency: ");

        bottom2.add(lblLatency, BorderLayout.SOUTH);

        JSplitPane splitter2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top2,
                bottom2);
        splitter2.setResizeWeight(0.7);

        right.add(splitter2, BorderLayout.CENTER);

        // Row 1 spans all three columns and, as the only part with nonzero weighty, takes all
        // extra height.
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 3;
        c.gridheight = 1;
        c.weightx = 1;
        c.weighty = 1;

        JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left,
                right);
        splitter.setResizeWeight(0.5);

        content.add(splitter, c);

        setPreferredSize(new Dimension(800, 600));
        pack();
        setVisible(true);
    }

    /**
     * The frame is built before the static configuration is set; nodes are only created later
     * through Join, which reads b = 2 and the simulator latencies as proximity metric.
     */
    public static void main(String[] args) throws UnknownHostException,
            IOException {
        new NetworkInspector();

        // Configure the Pastry implementation.
        Configuration.loadDefaults();
        Configuration.b = 2;
        Configuration.proximityMetric = new SimulatorProximity();

    }

    /**
     * Stops every current node and clears its logs, log cards and list entry, then registers each
     * new node through addNode, so the list afterwards shows only newnodes.
     */
    public void setNodes(List<? extends Node> newnodes) {
        for (Node i : nodes) {
            i.stop();
        }
        nodes.clear();
        logs.clear();

        pnlLogs.removeAll();
        lstmdlNodes.clear();
        for (Node i : newnodes)
            addNode(i);
    }

    /**
     * Creates the node's three log lists, held in the logs array as 0 delivered, 1 sent, 2
     * forwarded, and a card named by its endpoint string. The event listener is registered last,
     * after the log models are in place, so the node's first events find their entry.
     */
    protected void addNode(Node t) {
        synchronized (nodes) {
            nodes.add(t);

            // detailed logs
            DefaultListModel mDelivered = new DefaultListModel();
            JList lDelivered = new JList(mDelivered);
            lDelivered.setFont(new Font("Monospaced", Font.PLAIN, 12));
            // Every log list shares the frame's mouse listener, so a double-click on any of them
            // opens a PacketInspector.
            lDelivered.addMouseListener(this);

            DefaultListModel mSent = new DefaultListModel();
            JList lSent = new JList(mSent);
            lSent.setFont(new Font("Monospaced", Font.PLAIN, 12));
            lSent.addMouseListener(this);

            DefaultListModel mForwarded = new DefaultListModel();
            JList lForwarded = new JList(mForwarded);
            lForwarded.setFont(new Font("Monospaced", Font.PLAIN, 12));
            lForwarded.addMouseListener(this);

            logs.put(t.getEndpoint(), new DefaultListModel[] { mDelivered,
                    mSent, mForwarded });

            JPanel allLogs = new JPanel();
            allLogs.setLayout(new GridLayout(3, 1));
            allLogs.add(new JScrollPane(lDelivered));
            allLogs.add(new JScrollPane(lSent));
            allLogs.add(new JScrollPane(lForwarded));
            pnlLogs.add(allLogs, t.getEndpoint().toString());

            // The Node object itself is the list element; the Leave, selection and message
            // handlers cast it back to Node.
            lstmdlNodes.addElement(t);
            t.addEventListener(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnJoin) {
            SimulatorEndpoint bootstrap = null;
            // A random 320-byte name gives the new node its id; the node is added to the window
            // before bootstrapping, so its first traffic is already logged.
            byte[] name = new byte[320];

            new Random().nextBytes(name);

            Node t = null;
            try {
                t = new ScribeTestNode(name);
            } catch (UnknownHostException e2) {
                e2.printStackTrace();
                return;
            } catch (IOException e2) {
                e2.printStackTrace();
                return;
            }
            this.addNode(t);

            // Text that is not a number leaves bootstrap null and the exception is ignored;
            // otherwise the bootstrap endpoint names the typed port on the local host, carrying
            // the new node's own id.
            try {
                int port = Integer.parseInt(txtBootstrap.getText());
                bootstrap = new SimulatorEndpoint(port, Node.getNodeId(name));
            } catch (NumberFormatException e1) {
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }

            // The node is bootstrapped before its thread is started.
            t.bootStrap(bootstrap);
            new Thread(t).start();

        } else if (e.getSource() == btnLeave) {
            // Leave stops the selected node and removes it from the visible list; its logs and its
            // entry in nodes remain.
            Node t = (Node) lstNodes.getSelectedValue();
            if (t != null) {
                t.stop();
                lstmdlNodes.removeElement(t);
            }
        } else if (e.getSource() == btnMessage) {
            // The dialog builds its lists over this window's node model, so they show the same
            // nodes.
            new MessageDialog(this).setVisible(true);
        }

    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() == lstNodes) {
            if (lstNodes.getSelectedIndex() >= 0) {
                Node t = (Node) lstNodes.getSelectedValue();

                lstmdlLeaves.clear();
                LeafSet leaves = t.getLeafSet();
                for (Endpoint p : leaves.getLeaves())
                    lstmdlLeaves.addElement(p);

                // The table has one row per digit position and one column per digit value; with b
                // = 2 that is 4 columns, headed 0 to 3.
                int base = (int) Math.pow(2, Configuration.b);
                int max = Configuration.getMaxDigits();
                Endpoint[][] data = new Endpoint[max][base];
                String[] columns = new String[base];

                RoutingTable.TableRow[] rows = t.getRoutingTable().getAllRows();
                for (int i = 0; i < rows.length; i++) {
                    Endpoint[] entries = rows[i].getElements();
                    for (int j = 0; j < entries.length; j++) {

                        if (entries[j] != null) {
                            // Routing row i goes to table row max - i - 1, so the table lists rows
                            // in reverse: with 8 digits, routing row 0 becomes table row 7 at the
                            // bottom.
                            data[max - i - 1][j] = entries[j];
                        } else {
                            data[max - i - 1][j] = null;
                        }
                    }
                }

                // Column headers are digit values in hex, so digit value 10 shows as a.
                for (int i = 0; i < columns.length; i++)
                    columns[i] = Integer.toHexString(i);

                tblmdlRoutes.setDataVector(data, columns);

                // Switches to the log card that addNode named with this node's endpoint string.
                CardLayout c = (CardLayout) pnlLogs.getLayout();
                c.show(pnlLogs, t.getEndpoint().toString());

            }
        } else if (e.getSource() == tblRoutes.getSelectionModel()
                || e.getSource() == tblRoutes.getColumnModel().getSelectionModel()) {
            // Either selection model may fire; the cell is read only when both a row and a column
            // are selected.
            int row = tblRoutes.getSelectedRow();
            int col = tblRoutes.getSelectedColumn();
            if (row >= 0 && col >= 0) {
                // The cell holds an Endpoint from the routing table, or null for an empty slot,
                // which clears both labels; the latency shown is the value SimulatorNetwork
                // registered for the endpoint's port.
                Endpoint node = (Endpoint) tblmdlRoutes.getValueAt(row, col);
                if (node != null) {
                    lblInfo.setText(node.toString());
                    lblLatency.setText(String
                            .valueOf(SimulatorNetwork
                                    .getLatency(((SimulatorEndpoint) node).port)));
                } else {
                    lblInfo.setText("");
                    lblLatency.setText("");
                }
            }
        }

    }

    /**
     * returns true, if the deliver from pastry is the "best" possible
     * 
     * @param dest
     *            destination of the packet
     * @param deliveredTo
     *            endpoint to which the packet got delivered
     * @return true, if delivered the best possible endpoint, o.w. false
     */
    protected boolean verify(Endpoint dest, Endpoint deliveredTo) {
        int minDigits = dest.nodeId.firstDifferentDigit(deliveredTo.nodeId);

        // Holding the nodes lock keeps addNode from changing the list during the scan.
        synchronized (nodes) {
            for (Node n : nodes) {
                // Only joined nodes are compared with deliveredTo.
                if (n.isJoined()) {
                    int matchingDigits = dest.nodeId.firstDifferentDigit(n
                            .getEndpoint().nodeId);
                    // Delivery counts as suboptimal when a joined node whose first differing digit
                    // comes no later than deliveredTo's is still closer to dest by closerTo. Nodes
                    // that match dest on fewer leading digits are not compared.
                    if (matchingDigits <= minDigits
                            && dest.nodeId.closerTo(n.getEndpoint().nodeId,
                                    deliveredTo.nodeId) != deliveredTo.nodeId) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void deliver(Endpoint me, Packet p) {
        // verify
        if (!verify(p.dest, me) && p.type != Packet.JOIN) {

            // verify runs for every packet, but JOIN packets never report a suboptimal delivery.
            System.err.println("Suboptimal delivery!");
        }
        // graphics
        DefaultListModel[] l = logs.get(me);
        // Endpoints not added through addNode have no entry, and their events are dropped. Nodes
        // call this on their own threads, so the log model is changed on the event thread.
        if (l != null)
            SwingUtilities.invokeLater(() -> l[0].addElement(p));
    }

    @Override
    public void forward(Endpoint me, Packet p) {
        // Forwarded packets go to log index 2, on the event thread, and only for endpoints added
        // through addNode.
        DefaultListModel[] l = logs.get(me);
        if (l != null)
            SwingUtilities.invokeLater(() -> l[2].addElement(p));
    }

    /**
     * Join, route and update events are not shown in the window.
     */
    @Override
    public void join(Endpoint me, Packet p) {

    }

    @Override
    public void route(Endpoint me, NodeID to) {

    }

    @Override
    public void send(Endpoint me, Packet p) {
        // Sent packets go to log index 1.
        DefaultListModel[] l = logs.get(me);
        if (l != null)
            SwingUtilities.invokeLater(() -> l[1].addElement(p));
    }

    @Override
    public void update(Endpoint me, Packet p) {

    }

    /**
     * Lets the user pick a sender and a receiver from two lists over the inspector's node model,
     * so both lists change with it, and send the typed text as a message.
     */
    private class MessageDialog extends JFrame implements ActionListener {
        JList lstFrom;

        JList lstTo;

        JTextArea txtMessage;

        JButton btnSend;

        public MessageDialog(NetworkInspector parent) {
            Container p = getContentPane();

            p.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridy = 0;
            c.gridx = 0;
            // Both lists span two grid rows; the text area and the Send button stack in the third
            // column.
            c.gridheight = 2;
            c.weightx = .2;
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;

            lstFrom = new JList(parent.lstmdlNodes);
            lstFrom.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            p.add(new JScrollPane(lstFrom), c);
            c.gridx += 1;

            lstTo = new JList(parent.lstmdlNodes);
            lstTo.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            p.add(new JScrollPane(lstTo), c);
            c.gridx += 1;

            c.gridheight = 1;
            txtMessage = new JTextArea();
            txtMessage.setColumns(20);
            p.add(new JScrollPane(txtMessage), c);
            c.gridy += 1;

            c.weighty = 0;

            btnSend = new JButton("Send");
            btnSend.addActionListener(this);

            p.add(btnSend, c);

            setPreferredSize(new Dimension(600, 300));
            pack();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == btnSend) {
                Node from = (Node) lstFrom.getSelectedValue();
                Node to = (Node) lstTo.getSelectedValue();
                // Nothing is sent unless both a sender and a receiver are selected; the same node
                // may be picked for both.
                if (from != null && to != null) {
                    Packet p = new Packet();

                    p.type = Packet.MESSAGE;
                    p.source = from.getEndpoint();
                    // A fresh Endpoint holding only the receiver's id is the destination, so the
                    // packet carries no address or port of the receiver.
                    p.dest = new Endpoint(to.getEndpoint().nodeId);
                    p.data = new ObjectMessage(txtMessage.getText());
                    from.send(p);
                }
            }
        }

    }

    /**
     * Shows a Packet as a tree in which each node is a public field and its value, read by
     * reflection.
     */
    private class PacketInspector extends JFrame {

        JTree tree;

        TreeModel model;

        TreeNode root;

        public PacketInspector(Packet p) {
            super("Packet Inspector");

            root = new ReflectionTreeNode(null, p);
            model = new DefaultTreeModel(root);
            tree = new JTree(model);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(new JScrollPane(tree));
            setPreferredSize(new Dimension(400, 300));
            pack();
        }

        private class ReflectionTreeNode implements TreeNode {

            Object o;

            Object[] children;

            Field[] fields;

            Field f;

            /**
             * Reads every public field of o, inherited and static ones included, once at
             * construction; a field that cannot be read leaves its child value null. A null object
             * gets no fields and no children.
             */
            public ReflectionTreeNode(Field f, Object o) {
                this.o = o;
                this.f = f;
                if (o != null) {
                    fields = o.getClass().getFields();
                    children = new Object[fields.length];
                    for (int j = 0; j < fields.length; j++) {
                        try {
                            children[j] = fields[j].get(o);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    children = new Object[0];
                    fields = new Field[0];
                }
            }

            /**
             * Enumerates the raw field values in the same order as getChildAt's indices.
             */
            public Enumeration children() {
                return new ObjectEnumeration(children);
            }

            @Override
            public boolean getAllowsChildren() {
                return true;
            }

            /**
             * A child node is built anew on each call, so deeper levels are read only when the
             * tree asks for them; an Integer, whose public static fields are again read as
             * Integers, can be expanded without end.
             */
            public TreeNode getChildAt(int childIndex) {
                return new ReflectionTreeNode(fields[childIndex],
                        children[childIndex]);
            }

            public int getChildCount() {
                return children.length;
            }

            public int getIndex(TreeNode node) {
                return 0;
            }

            public TreeNode getParent() {
                return null;
            }

            /**
             * A leaf when the object was null or has no public fields.
             */
            public boolean isLeaf() {
                if (children.length == 0)
                    return true;
                return false;
            }

            @Override
            public String toString() {
                // The root has no field and shows its class; other nodes show the field's
                // declaration followed by the value's toString.
                return (f == null ? o.getClass().toString() : f.toString())
                        + " = " + ((o != null) ? o.toString() : "null");
            }

            /**
             * Walks the array front to back; calling nextElement past the end throws
             * ArrayIndexOutOfBoundsException.
             */
            public class ObjectEnumeration implements Enumeration<Object> {
                Object[] elements;

                int i;

                public ObjectEnumeration(Object[] elements) {
                    this.elements = elements;
                    i = 0;
                }

                @Override
                public boolean hasMoreElements() {
                    if (i < elements.length)
                        return true;
                    return false;
                }

                @Override
                public Object nextElement() {
                    return elements[i++];
                }
            }
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // A double-click opens an inspector for the selected entry, which must be a Packet; with
        // none selected it does nothing.
        if (e.getClickCount() > 1) {
            // Only the log lists carry this listener, so the source is a JList whose entries were
            // added by deliver, send or forward.
            JList log = (JList) e.getSource();

            Packet p = (Packet) log.getSelectedValue();
            if (p == null)
                return;
            // Each double-click opens a separate inspector window.
            PacketInspector i = new PacketInspector(p);
            i.setVisible(true);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    @Override
    public void mousePressed(MouseEvent e) {

    }

    @Override
    public void mouseReleased(MouseEvent e) {

    }

}
