/*
 * Stand-in for the unavailable com.onionnetworks FEC library (served by no registry here):
 * written for this project from its callers, with only the members they use.
 */
package com.onionnetworks.util;

/**
 * A slice of a byte array; writes through the slice change the array.
 */
public class Buffer {
	public final byte[] b;
	public final int off;
	public final int len;

	public Buffer(byte[] b, int off, int len) {
		this.b = b;
		this.off = off;
		this.len = len;
	}

	/**
	 * Returns a copy of the slice.
	 */
	public byte[] getBytes() {
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		return copy;
	}
}
