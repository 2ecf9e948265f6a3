package simulator;

import java.util.HashMap;

/**
 * A Class that take the role of the network in the simulator.
 * 
 * It manages the available ServerSockets and the latency information of
 * each simulated node.
 * 
 * 
 */
public class SimulatorNetwork {

    /**
     * Ports are handed out upward from 9000 and are never reused, even after unregisterServer.
     */
    private static Integer freePort = 9000;

    private static HashMap<Integer, Double> latency = new HashMap<Integer, Double>();

    /**
     * registers a server and returns the next free port
     */
    public static int registerServer() {
        int port;
        // lock on a fixed object, freePort is reassigned inside the block
        synchronized (SimulatorNetwork.class) {
            port = freePort;
            freePort++;
        }

        synchronized (latency) {
            // Each server gets a random latency in [0, 1), fixed until it is unregistered.
            latency.put(port, Math.random());
        }
        return port;
    }

    /**
     * unregisters a server
     */
    public static void unregisterServer(Integer port) {
        synchronized (latency) {
            latency.remove(port);
        }
    }

    /**
     * get the latency of a server
     */
    public static Double getLatency(Integer port) {
        // Null for a port that was never registered or has been unregistered.
        Double l = null;
        synchronized (latency) {
            l = latency.get(port);
        }
        return l;
    }
}
