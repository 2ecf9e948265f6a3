package pastry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Socket that represents a communication with an Endpoint.
 *
 *
 */
public interface Socket {

	/**
	 * The streams of one connection with an Endpoint; close ends that connection.
	 */
	public InputStream getInputStream() throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public void close() throws IOException;

	public boolean isConnected();
}
