/*
 * Stand-in for the unavailable com.onionnetworks FEC library (served by no registry here):
 * written for this project from its callers, with only the members they use.
 */
package com.onionnetworks.fec;

/**
 * Makes erasure codes over GF(2^8), the only symbol size this stand-in offers.
 */
public class DefaultFECCodeFactory {

	public static DefaultFECCodeFactory getDefault(int bits) {
		if (bits != 8)
			throw new IllegalArgumentException("only 8-bit symbols are supported");
		return new DefaultFECCodeFactory();
	}

	public FECCode createFECCode(int k, int n) {
		return new FECCode(k, n);
	}
}
