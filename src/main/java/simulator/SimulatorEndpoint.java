/*
 * Endpoint of a simulated node that can also send packets to it. sendPacket opens a
 * SimulatorSocket and an object stream on first use, or again when the old socket is gone or no
 * longer connected, and writes each Packet as a serialized object on that one stream. The socket
 * and stream are transient, so a deserialized copy starts without them and reconnects on its first
 * send.
 */
package simulator;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import messages.Packet;

import pastry.Endpoint;
import pastry.NodeID;

public class SimulatorEndpoint extends Endpoint {

    private static final long serialVersionUID = -5890771050810289761L;

    public InetAddress address;

    public int port;

    protected transient SimulatorSocket s;

    protected transient ObjectOutputStream ostream;

    /**
     * Synchronized so that concurrent callers neither open two sockets nor interleave objects on
     * the shared stream.
     */
    @Override
    public synchronized  void sendPacket(Packet p) throws IOException {

        if (s == null || !s.isConnected()) {
            s = new SimulatorSocket(this);
            ostream = new ObjectOutputStream(s.getOutputStream());
            System.out.println("new socket to " + port);
        }
        ostream.writeObject(p);
        // Forget what was written, so a later packet sends objects as they are now.
        ostream.reset();
    }

    public SimulatorEndpoint(int port, NodeID id)
            throws UnknownHostException {
        super(id);
        this.address = InetAddress.getLocalHost();
        this.port = port;
    }

    @Override
    public String toString() {
        return nodeId.toString() + " (" + address.toString() + ":" + port + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SimulatorEndpoint) {
            SimulatorEndpoint b = (SimulatorEndpoint) o;
            if (nodeId.equals(b.nodeId) && address.equals(b.address)
                    && port == b.port)
                return true;
        }
        return false;
    }

}
