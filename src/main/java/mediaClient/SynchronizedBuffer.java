package mediaClient;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import messages.FECMessage;

/**
 * Buffer that is shared between threads
 * Must be thread-safe on the manipulation of objects.
 */

public class SynchronizedBuffer {
	/**
	 * Sorted by file index so getNext always takes the lowest indexes first.
	 */
	private TreeMap<Integer, LinkedList<FECMessage>> buffer;
	private int k; // number of packets kept per file
	private Integer lastFileIndex = null; // last file getNext handed out or threw away
	/**
	 * Counts every file that has reached k packets, including files already taken by getNext.
	 */
	private int bufferSize = 0;
	
	public SynchronizedBuffer(int k){
		this.k = k;
		buffer = new TreeMap<Integer,LinkedList<FECMessage>>();
	}
	
	/**
	 * Add object to buffer under its file index.
	 * Packets beyond the first k for a file are dropped, and so are packets of
	 * files up to the last one getNext has handed out or thrown away.
	 */
	public synchronized void addObject(FECMessage packet){
		Integer fileIndex = packet.getFileIndex();
		if( lastFileIndex != null && fileIndex <= lastFileIndex ) return;

		LinkedList<FECMessage> list = buffer.get(fileIndex);
		if( list == null ){
			list = new LinkedList<FECMessage>();
			buffer.put(fileIndex, list);
		}
		
		if( list.size() < k ){
			list.add(packet);
			// Counted once, when the kth packet arrives; later packets for the file fail the size
			// check above.
			if( list.size() == k ) bufferSize++;
		}
	}
	
	public synchronized int bufferSize(){
		return bufferSize;
	}
	
	/**
	 * Removes and returns the groups of k packets with increasing keys from
	 * the start of the buffer. An incomplete first group is thrown out;
	 * reading stops at the next incomplete group.
	 */
	public synchronized LinkedList<LinkedList<FECMessage>> getNext(){
		LinkedList<LinkedList<FECMessage>> retVal = new LinkedList<LinkedList<FECMessage>>();

		boolean stopReading = false;
		int count = 0;
		
		while( !stopReading ){
			boolean keyExists = false;
			Integer key = null;
			try {
				// firstKey throws on an empty map, which ends the read.
				key = buffer.firstKey();
				keyExists = true;
			} catch( NoSuchElementException nsee ){
				stopReading = true;
			}

			if( keyExists ){
				LinkedList<FECMessage> packets = buffer.get(key);
				
				if( packets != null ){
					// An incomplete group after complete ones is kept, so later packets can still
					// fill it.
					if( packets.size() < k && count != 0 ){
						System.out.println("Skipped a packet");
						stopReading = true;
					}
					else if( packets.size() < k && count == 0){
						// throw out garbage
						buffer.remove(key);
						lastFileIndex = key;
					}
					else {
						retVal.add(buffer.remove(key));
						lastFileIndex = key;
					}
				}
				else {
					if( count != 0 )
						stopReading = true;
					else {
						buffer.remove(key);
					}
					System.err.println("???");
					stopReading = true;
				}
			}
			// count marks the position, so only the very first key may be discarded as incomplete.
			count++;
		}

		return retVal;
	}
}
