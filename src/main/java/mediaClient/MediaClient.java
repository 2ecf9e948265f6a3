package mediaClient;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Random;

import javax.swing.JFrame;

import live.LatencyProximity;
import live.LiveEndpoint;

import pastry.Configuration;
import pastry.Node;
import pastry.NodeID;

/**
 * Client to run to reproduce the media stream.
 * 
 * NOTE: This version starts as an anonymous receiver that subscribes to
 *       each of the stripes and reads a file stream from there. 
 */
public class MediaClient {
	private String serverHostName;
	private int serverPort;
	private String topicString;
	private NodeID topic; // topic id for the media that is being received

	private LinkedList<ClientNode> clients; // list of all pastry clients running on the host
	
	private int bitCode = 8; // bits per symbol
	private int defaultK = 2; // packets needed to recover a file
	private int defaultN = 4; // total encoded packets per file
	private int packetSize = 512; // bytes
	

	public MediaClient(String serverHostName, int serverPort, String topic){
		Configuration.loadDefaults();
		// These overlay settings are global and must be in place before any node is created.
		Configuration.b = 2;
		Configuration.L = 8;
		Configuration.proximityMetric = new LatencyProximity();
		
		this.serverHostName = serverHostName;
		this.serverPort = serverPort;
		this.topicString = topic;
		this.topic = Node.getNodeId(topic.getBytes());
		clients = new LinkedList<ClientNode>();
	}

	/**
	 * Creates the clients with specified buffersize and threshold and plays
	 * the reconstructed files in a player window for each client.
	 */
	public void createClientNodes(int startingPort, int numOfClients, int bufferSize, int bufferThreshold, double dropProb){

		for(int i = 0; i < numOfClients; i++){
			// generate client node
			byte[] name = new byte[40*8];
			new Random(System.currentTimeMillis()).nextBytes(name);

			// create synchronized buffer for each client
			SynchronizedBuffer buffer = new SynchronizedBuffer(defaultK);

			try {
				ClientNode c = new ClientNode(startingPort+i, name, buffer, dropProb);
				clients.add(c);
				// The node runs in its own thread before it bootstraps through the server
				// endpoint.
				new Thread(c).start();

				LiveEndpoint serverEnd = new LiveEndpoint(InetAddress.getByName(serverHostName),serverPort,c.getEndpoint().nodeId);
				c.bootStrap(serverEnd);

				// Trees and subscriptions need a joined node, so this spins until the join
				// completes.
				while(!c.isJoined()){
					Thread.yield();
				}

				// create tree list
				NodeID trees[] = c.createTrees(topic, 1 << Configuration.b);

				// subscribe to all trees
				c.subscribe(trees);
				
			} 
			catch (IOException ioe) {
				// A client whose node cannot be made or joined gets no window and no decoder.
				ioe.printStackTrace();
				continue;
			}

			// create stream for outputting files
			PipedOutputStream po = null;
			BufferedMediaStream pi = null;
			try {
				po = new PipedOutputStream();
				// The decoder writes into po and the player reads pi, whose bufferFilled() stops
				// decoding once threshold bytes are held.
				pi = new BufferedMediaStream(new PipedInputStream(po), bufferSize, bufferThreshold);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// create window
			PlayerWindow win = new PlayerWindow(serverHostName, topicString);
			win.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			win.setVisible(true);
			win.setStream(pi);
			win.play();

			// create file fec 
			FECDecoder fec = new FECDecoder(defaultK, defaultN, bitCode, packetSize, buffer, po, win);
			// Started after play(), so the playback thread is already waiting on pi.
			fec.start();
		}
		
	}

	public LinkedList<ClientNode> getNodes() {
		return clients;
	}

	public static void main(String[] args){
		if(args.length < 1){
			System.err.println("usage: MediaClient server_address [drop_probability]");
			System.exit(-1);
		}

		double dropProb = 0.0;
		if(args.length >= 2)
			dropProb = Double.parseDouble(args[1]);
		

		MediaClient client = new MediaClient(args[0], 9000, "Muse Stream");
		// A 500*1024 = 512000 byte stream buffer with a 350000 byte threshold; clients take ports
		// from 9001 while the server uses 9000.
		client.createClientNodes(9001, 1, 500*1024, 350000, dropProb);
	}
}
