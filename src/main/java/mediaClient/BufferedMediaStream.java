package mediaClient;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Adds a new method to BufferedInputStream to determine if buffer is filled.
 */
public class BufferedMediaStream extends BufferedInputStream {
	private int threshold;

	public BufferedMediaStream( InputStream in, int size, int threshold ){
		super(in, size);
		this.threshold = threshold;
	}

	/**
	 * Returns true if a given buffer is filled. Returns false otherwise.
	 */
	public boolean bufferFilled(){
		// count is the inherited end of valid data in the buffer, read or unread; reaching
		// threshold exactly already counts as filled.
		return count >= threshold;
	}
}
