package simulator;

import java.io.IOException;

import live.LiveSocket;

/**
 * Connection to a simulated node: every node is a real server socket on a local port.
 */
public class SimulatorSocket extends LiveSocket {

    public SimulatorSocket(SimulatorEndpoint e) throws IOException {
	super(new java.net.Socket(e.address, e.port));
    }

}
