/*
 * Starts a media server's node, then a client node on port 9001 that bootstraps through port 9000
 * of the local host, and expects the client to report itself joined within 15 seconds.
 */
package live;

import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Random;

import mediaClient.ClientNode;
import mediaClient.SynchronizedBuffer;
import mediaServer.MediaServer;

import org.junit.Test;

import support.Await;

/** A client node joins a media server's node over loopback sockets. */
public class LiveJoinTest {

	@Test
	public void clientJoinsThroughTheServer() throws Exception {
		MediaServer server = new MediaServer("Muse Stream");
		server.createServerNode();
		byte[] name = new byte[320];
		new Random().nextBytes(name);
		ClientNode c = new ClientNode(9001, name, new SynchronizedBuffer(2), 0);
		new Thread(c).start();
		// The bootstrap endpoint pairs the server's address and port with the client's own node
		// id.
		c.bootStrap(new LiveEndpoint(InetAddress.getLocalHost(), 9000, c.getEndpoint().nodeId));
		assertTrue("client joined", Await.until(c::isJoined, 15000));
	}
}
