/*
 * Reads a file in blocks of defaultK*packetSize bytes (2*512 = 1024), FEC-encodes each block into
 * defaultN packets of packetSize bytes, queues them as FECMessages, then publishes them in order
 * through a ServerNode on the topic's ID. The constructor fixes the overlay settings and the FEC
 * code. createServerNode must succeed before encodeFile, because sending goes through its node.
 * main follows that order and waits for Enter before sending.
 */
package mediaServer;

import com.onionnetworks.fec.DefaultFECCodeFactory;
import com.onionnetworks.fec.FECCode;
import com.onionnetworks.util.Buffer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import live.LatencyProximity;

import messages.FECMessage;

import pastry.Configuration;
import pastry.Node;
import pastry.NodeID;

public class MediaServer
{
	private NodeID		topic;
	private ServerNode	server;
	private int			bitCode		= 8;
	/**
	 * Each block of K source packets becomes N encoded packets; with a k-of-n code like this, any
	 * 2 of the 4 are enough to rebuild a block.
	 */
	private int			defaultK	= 2;
	private int			defaultN	= 4;
	private int			packetSize	= 512;
	
	private FECCode		fecCode;
	
	private LinkedList<FECMessage> 	encodedBuffer;
	
	public MediaServer(String topic)
	{
	    // loadDefaults resets every setting, including proximityMetric to null, so the overrides
	    // below must come after it.
	    Configuration.loadDefaults();
        Configuration.b = 2;
        // LeafSets built after this keep at most L/2 = 2 entries on each side.
        Configuration.L = 4;
        Configuration.proximityMetric = new LatencyProximity();
	    
		this.topic = Node.getNodeId( topic.getBytes() );
		
		// One code object serves every block of the file.
		fecCode = DefaultFECCodeFactory.getDefault(bitCode).createFECCode(defaultK, defaultN);
		encodedBuffer = new LinkedList<FECMessage>();
	}
	
	public void createServerNode()
	{
		// 320 random bytes, seeded from the clock, form the node's name, from which its node ID is
		// derived.
		byte[] name = new byte[320];
		
		Random prng = new Random(System.currentTimeMillis());
		
		prng.nextBytes(name);
		
		try {
			server = new ServerNode(name, topic);
			
			new Thread(server).start();		

			// With b = 2, 1 << b asks for 4 trees.
			server.createTrees( topic, 1 << Configuration.b );
				
		} catch (IOException ioe) {
			// On failure server stays null, which main checks before going on.
			ioe.printStackTrace();
		}
	}

	public ServerNode getNode()
	{
		return server;
	}
	
	public void encodeFile(String filename)
	{
		Random prng = new Random();
		
		InputStream istream = null;
		try {
			istream = new FileInputStream(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		if ( istream != null ) {
			// The buffer is reused for every block; i counts blocks from 0 and becomes each
			// packet's fileIndex.
			byte[] source = new byte[defaultK*packetSize];
			try {
				int k, i=0;
				while ( (k=istream.read(source)) >= 0 ) {
					
					// zero-pad the remainder of a short read
					if ( k < defaultK*packetSize )
						Arrays.fill(source, k, defaultK*packetSize, (byte) 0);
					
					fecEncode( i, source);
					i++;
					// Prints i*1024, counting a short final block as a full one.
					System.out.println(i * source.length);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try { istream.close(); } catch (IOException e) { e.printStackTrace(); }
			
			// Sending starts only after the whole file is encoded, so a 3000-byte file sits in
			// memory as 3 blocks, or 12 messages.
			this.sendEncodedBuffer();
			
		}
	}
	
	private void fecEncode(int fileIndex, byte[] packetData)
	{
		Buffer[] source = new Buffer[defaultK];
		for( int i=0; i<source.length; i++) {
			// Source packet i is the 512-byte slice at offset i*512 of the block.
			source[i] = new Buffer( packetData, i*packetSize, packetSize);
		}
		
		byte[] encTmp = new byte[defaultN*packetSize];
		Buffer[] encoded = new Buffer[defaultN];
		for( int i=0; i<encoded.length; i++) {
			encoded[i] = new Buffer( encTmp, i*packetSize, packetSize);
		}

		// Listing indexes 0..N-1 requests all four encoded packets; index i becomes that packet's
		// fecIndex.
		int[] stripeOrder = new int[defaultN];
		for( int i=0; i<stripeOrder.length; i++) {
			stripeOrder[i] = i;
		}
		
		fecCode.encode( source, encoded, stripeOrder );
		
		for (int i=0; i<encoded.length; i++) {
			//stripeOrder[i] is the number of this fecPacket.  Store it so we can de-stripe later
			encodedBuffer.add( new FECMessage(fileIndex, stripeOrder[i], encoded[i].getBytes()) );
		}

		//encoded now contains 4 packets of data ready for streaming
	}
	
	private void sendEncodedBuffer()
	{
		FECMessage packet = null;
		
		System.out.println("Server sending " + encodedBuffer.size() + " packets");
		
		// Pops from the head, so packets go out in creation order: block 0 packets 0 to 3, then
		// block 1, and so on, emptying the buffer.
		while( encodedBuffer.size() > 0 ) {
			packet = encodedBuffer.pop();
			server.sendFECPacket( packet );
		}

		System.out.println("Server Finished sending file");
	}
	
	public static void main(String[] args)
	{
		if ( args.length < 1 ) {
			System.err.println("usage: MediaServer filename");
			System.exit(-1);
		}
		
		MediaServer server = new MediaServer( "Muse Stream" );
        
		server.createServerNode();
		// without its node, e.g. with port 9000 in use, there is nothing to send through
		if ( server.getNode() == null )
			System.exit(-1);
		
		// wait for user to press enter
		try { System.in.read(); } catch (IOException e) { e.printStackTrace(); }

		server.encodeFile( args[0] );
		
	}
}
