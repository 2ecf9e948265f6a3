package pastry;

import java.io.IOException;

/**
 * This interface represents a ServerSocket encapsulation for communication
 * purposes.
 *
 *
 */
public interface ServerSocket {
	/**
	 * Node.run calls this in a loop and gives each returned socket to a new CommThread.
	 */
	public Socket accept() throws IOException;

	/**
	 * Stops listening; an accept that is blocked then throws.
	 */
	public void close() throws IOException;
}
