/*
 * A SplitStream node bound to the local host on port 9000 that publishes FEC packets to one topic.
 * The constructor also opens a LiveServerSocket on the endpoint's port. A later subscribe changes
 * the topic that sendFECPacket publishes to.
 */
package mediaServer;

import java.io.IOException;
import java.net.InetAddress;

import live.LiveEndpoint;
import live.LiveServerSocket;

import messages.FECMessage;

import pastry.Node;
import pastry.NodeID;

import splitstream.SplitStreamNode;

public class ServerNode extends SplitStreamNode
{
	private boolean			subscribed;
	private static int		defaultPort	= 9000;
	private NodeID			topic;

	public ServerNode(byte[] name, NodeID topic) throws IOException
	{
		super(new LiveEndpoint(InetAddress.getLocalHost(), defaultPort, Node.getNodeId(name)), 0);

		// Assigns the server field inherited from SplitStreamNode.
		server = new LiveServerSocket( ( (LiveEndpoint) me).port );

		subscribed = false;
		this.topic = topic;
	}

	@Override
	public void subscribe(NodeID topic)
	{
		super.subscribe(topic);
		
		this.topic = topic;		//change to topic centralized group
		
		subscribed = true;
	}

	public boolean isSubscribed()
	{
		return subscribed;
	}

	public void sendFECPacket(FECMessage fec)
	{
		// Uses whichever topic was set last, by the constructor or by subscribe.
		publish(topic, fec);
	}
}
