/*
 * Stand-in for the unavailable com.onionnetworks FEC library (served by no registry here):
 * written for this project from its callers, with only the members they use.
 */
package com.onionnetworks.fec;

import com.onionnetworks.util.Buffer;

/**
 * A systematic (k, n) erasure code over GF(2^8). Packet i < k is source packet i; packet k + r is
 * the sum of the source packets weighted by row r of a Cauchy matrix. Every k rows of the
 * resulting n x k matrix are independent, so any k distinct packets give the source back.
 */
public class FECCode {
	private static final int[] EXP = new int[512];
	private static final int[] LOG = new int[256];

	static {
		// powers of the generator 2 modulo the primitive polynomial x^8 + x^4 + x^3 + x^2 + 1
		int x = 1;
		for (int i = 0; i < 255; i++) {
			EXP[i] = x;
			LOG[x] = i;
			x <<= 1;
			if (x >= 256)
				x ^= 0x11d;
		}
		for (int i = 255; i < 512; i++)
			EXP[i] = EXP[i - 255];
	}

	private final int k;
	private final int n;

	FECCode(int k, int n) {
		if (k < 1 || n < k || n > 256)
			throw new IllegalArgumentException("need 1 <= k <= n <= 256");
		this.k = k;
		this.n = n;
	}

	private static int mul(int a, int b) {
		return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
	}

	private static int inv(int a) {
		return EXP[255 - LOG[a]];
	}

	/**
	 * Row index of the n x k generator matrix: a unit row for a source packet, else Cauchy row
	 * 1 / (x_r + y_j) with x_r = k + r and y_j = j, all distinct.
	 */
	private int[] row(int index) {
		if (index < 0 || index >= n)
			throw new IllegalArgumentException("packet index " + index + " outside 0 to " + (n - 1));
		int[] row = new int[k];
		for (int j = 0; j < k; j++)
			row[j] = index < k ? (index == j ? 1 : 0) : inv(index ^ j);
		return row;
	}

	/**
	 * Fills repair[i] with encoded packet number index[i] of the k source packets.
	 */
	public void encode(Buffer[] src, Buffer[] repair, int[] index) {
		byte[][] in = copies(src);
		for (int i = 0; i < repair.length; i++)
			combine(row(index[i]), in, repair[i]);
	}

	private byte[][] copies(Buffer[] pkts) {
		byte[][] in = new byte[k][];
		for (int j = 0; j < k; j++)
			in[j] = pkts[j].getBytes();
		return in;
	}

	/**
	 * Writes into out the sum over j of coefficient[j] times packet j.
	 */
	private void combine(int[] coefficient, byte[][] in, Buffer out) {
		for (int p = 0; p < out.len; p++) {
			int sum = 0;
			for (int j = 0; j < k; j++)
				sum ^= mul(coefficient[j], in[j][p] & 0xff);
			out.b[out.off + p] = (byte) sum;
		}
	}

	/**
	 * Takes k packets with distinct indexes and rewrites them in place so that pkts[i] holds
	 * source packet i.
	 */
	public void decode(Buffer[] pkts, int[] index) {
		// Gauss-Jordan inversion of the k rows that the packets were encoded with
		int[][] a = new int[k][];
		int[][] r = new int[k][k];
		for (int i = 0; i < k; i++) {
			a[i] = row(index[i]);
			r[i][i] = 1;
		}
		for (int c = 0; c < k; c++) {
			int pivot = c;
			while (pivot < k && a[pivot][c] == 0)
				pivot++;
			if (pivot == k)
				throw new IllegalArgumentException("packet indexes are not distinct");
			int[] t = a[c]; a[c] = a[pivot]; a[pivot] = t;
			t = r[c]; r[c] = r[pivot]; r[pivot] = t;
			int f = inv(a[c][c]);
			for (int j = 0; j < k; j++) {
				a[c][j] = mul(a[c][j], f);
				r[c][j] = mul(r[c][j], f);
			}
			for (int i = 0; i < k; i++) {
				int g = a[i][c];
				if (i == c || g == 0)
					continue;
				for (int j = 0; j < k; j++) {
					a[i][j] ^= mul(g, a[c][j]);
					r[i][j] ^= mul(g, r[c][j]);
				}
			}
		}
		// source i = sum over j of r[i][j] * packet j; all inputs are read before any is written
		byte[][] in = copies(pkts);
		for (int i = 0; i < k; i++)
			combine(r[i], in, pkts[i]);
	}
}
