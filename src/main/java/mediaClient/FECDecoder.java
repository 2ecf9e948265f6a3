package mediaClient;

import com.onionnetworks.fec.DefaultFECCodeFactory;
import com.onionnetworks.fec.FECCode;
import com.onionnetworks.util.Buffer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;

import messages.FECMessage;

/**
 * Decodes a file comming from the buffer and writes it to the passed in
 * output stream.
 */
public class FECDecoder extends Thread {
	private int defaultK; // number of packets needed to recover data
	private int defaultN; // total number of encoded packets per file
	private int packetSize; // size in bytes of the packet
	private SynchronizedBuffer buffer; // buffer  to read from
	/**
	 * Counted in complete files, as reported by SynchronizedBuffer.bufferSize().
	 */
	private int startingBuffer = 100; // number of files to have before starting FEC decoding
	private OutputStream out; // output stream to write files to
	private PlayerWindow win; // media player associated with this stuff
	private FECCode fecCode;
	private boolean bufferFilled = false;
	private boolean killThread = false;
	private int count = 0;
	
	public FECDecoder (int k, int n, int bitCode, int packetSize, SynchronizedBuffer buffer, OutputStream out, PlayerWindow win){
		this.defaultK = k; 
		this.defaultN = n;
		this.packetSize = packetSize; 
		this.buffer = buffer;
		this.out = out; 
		this.win = win; 
		fecCode = DefaultFECCodeFactory.getDefault(bitCode).createFECCode(k,n);
		System.out.println("FECDecoder started");
	}

	public void run(){
		while( !killThread ){
			// Decoding waits until more than startingBuffer complete files are queued; once
			// bufferFilled is set this branch is never taken again.
			if( buffer.bufferSize() > startingBuffer && !bufferFilled ){
				bufferFilled = true;
				System.out.println("Buffer filled");
				if(win != null) win.setStatus("Streaming ...");
			}
			else if( !bufferFilled ){
				// Shown as a share of the start-up target, e.g. 50 of 100 files gives 50%;
				// continue polls again without decoding.
				if( win != null) win.setStatus("Buffering " + (100*buffer.bufferSize()/startingBuffer) + "%");
				continue;
			}
			if( win != null ) win.setStatus("Buffering " + buffer.bufferSize());
			// More is pulled from the buffer only while the player's stream holds less than its
			// threshold; with no window nothing is decoded.
			if( (win != null) && !win.bufferFilled() ) decodeAndSend(buffer.getNext());
		}
	}

	/**
	 * Performs a F.E.C. decoding on the next set of files and sends them to the output stream.
	 */
	private void decodeAndSend(LinkedList<LinkedList<FECMessage>> packetList){
		for(LinkedList<FECMessage> packets : packetList ) {
			Buffer[] receiverBuffer = new Buffer[defaultK];
			int[] receiverIndex = new int[defaultK];
			byte[] received = new byte[defaultK*packetSize];

			int pos = 0;
			boolean valid = true;
			for(FECMessage packet : packets){
				byte[] data = packet.getData();
				int index = packet.getFecIndex();
				// A group is rejected whole on a surplus packet, a missing or short payload, an
				// index outside 0 to n-1, or a repeated index, since decode needs k distinct
				// indexes.
				if( pos >= defaultK || data == null || data.length < packetSize
						|| index < 0 || index >= defaultN || isDuplicateIndex(receiverIndex, pos, index) ){
					valid = false;
					break;
				}
				System.arraycopy(data, 0, received, pos*packetSize, packetSize);
				receiverIndex[pos] = index;
				pos++;
			}
			// Groups with fewer than k usable packets cannot be recovered and are skipped without
			// output.
			if( !valid || pos != defaultK ){
				continue;
			}

			for(int i = 0; i < defaultK; i++){
				// All k buffers are slices of one array, so decode restores the data in place and
				// received then holds k*packetSize bytes, e.g. 2*512 = 1024.
				receiverBuffer[i] = new Buffer(received, i*packetSize, packetSize);
			}

			fecCode.decode(receiverBuffer, receiverIndex);

			try {
				out.write(received);	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isDuplicateIndex(int[] indexes, int count, int index){
		for(int i = 0; i < count; i++){
			if( indexes[i] == index ) return true;
		}
		return false;
	}

	/**
	 * Kills the thread during next iteration.
	 */
	public void killThread(){
		killThread = true;
	}
}
