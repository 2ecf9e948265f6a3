/*
 * Builds a node whose endpoint takes a fresh port from SimulatorNetwork, then listens on that same
 * port.
 */
package simulator;

import java.io.IOException;

import pastry.Node;
import pastry.NodeID;

public class SimulatorNode extends Node {

    public SimulatorNode(NodeID id) throws IOException {
	super(new SimulatorEndpoint(SimulatorNetwork.registerServer(), id));
	server = new SimulatorServerSocket(((SimulatorEndpoint)me).port);
    }

}
