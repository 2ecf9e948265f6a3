package support;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Random;

import live.LiveEndpoint;
import mediaClient.ClientNode;
import mediaClient.MediaClient;
import mediaClient.SynchronizedBuffer;
import mediaServer.MediaServer;
import pastry.Configuration;
import pastry.Node;

/** A MediaServer on port 9000 of this machine, and clients joined as MediaClient joins them. */
public class MediaNet {

	public static MediaServer server() {
		MediaServer server = new MediaServer("Muse Stream");
		server.createServerNode();
		new MediaClient("localhost", 9000, "Muse Stream");
		return server;
	}

	/** A client node joined through the server and subscribed to the stripe trees. */
	public static ClientNode client(int port, SynchronizedBuffer buffer, double dropProb) throws Exception {
		byte[] name = new byte[320];
		new Random().nextBytes(name);
		ClientNode c = new ClientNode(port, name, buffer, dropProb);
		new Thread(c).start();
		c.bootStrap(new LiveEndpoint(InetAddress.getByName("localhost"), 9000, c.getEndpoint().nodeId));
		assertTrue(Await.until(c::isJoined, 15000));
		c.subscribe(c.createTrees(Node.getNodeId("Muse Stream".getBytes()), 1 << Configuration.b));
		return c;
	}
}
