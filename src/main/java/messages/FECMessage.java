/*
 * A serializable unit holding one encoded packet: its block number in the file, its stripe number
 * within the block, and its bytes, which are stored as given.
 */
package messages;

import java.io.Serializable;
import java.util.Arrays;

public class FECMessage extends Message implements Serializable {
	
	private Integer fileIndex;
	private Integer fecIndex;
	private byte[] data;
	
	public FECMessage(int fileIndex, int fecIndex, byte[] data)
	{
		this.fileIndex = fileIndex;
		this.fecIndex = fecIndex;
		this.data = data;
	}

	public int getFileIndex()
	{
		return this.fileIndex;
	}

	public int getFecIndex()
	{
		return this.fecIndex;
	}

	public byte[] getData()
	{
		return this.data;
	}
	
	/**
	 * Prints every data byte, so a 512-byte packet yields a long string.
	 */
	public String toString() {
		return new StringBuilder()
		.append("{fileIndex: ").append(fileIndex).append(", ")
		.append("fecIndex: ").append(fecIndex).append(", ")
		.append("data: ").append(Arrays.toString(getData())).append("}")
		.toString();
	}
}
