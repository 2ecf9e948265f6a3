package pastry;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * This class represents a base 2^b number for routing in a PASTRY DHT.
 *
 *
 */
public class NodeID implements Comparable<NodeID>, Serializable {
	private static final long serialVersionUID = 371832423133805999L;

	protected BigInteger id;

	public NodeID(byte[] id) {
		// The copy means later writes to the caller's array do not change this id. Signum 1 reads
		// the bytes as non-negative.
		this.id = new BigInteger(1, id.clone());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NodeID) {
			NodeID otherId = (NodeID) o;
			return otherId.id.equals(this.id);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public int compareTo(NodeID o) {
		return id.compareTo(o.id);
	}

	/**
	 * Return the id which is closer to the current one. In case of a tie (the
	 * roles are symmetric) choose a by default.
	 *
	 * @param a
	 * @param b
	 * @return
	 */
	public NodeID closerTo(NodeID a, NodeID b) {
		/*
		 * In some cases a and b may be null, to accomodate for this conditions,
		 * treat a null a as great, returning b, and a null b as greater,
		 * returning a. If a and b are both null, return null.
		 */
		if (a == null) {
			if (b == null) {
				return null;
			} else {
				return b;
			}
		} else {
			if (b == null)
				return a;
		}

		int digit = Configuration.getMaxDigits();
		do {
			// Starting from the most significant digits, check if a b or the
			// current host match.
			int aDigit = a.getDigit(digit);
			int bDigit = b.getDigit(digit);
			int myDigit = this.getDigit(digit);
			if (aDigit == myDigit && bDigit != myDigit)
				return a;
			else if (bDigit == myDigit && aDigit != myDigit)
				return b;
			else if (aDigit != myDigit && bDigit != myDigit) {
				// In the case that neither digit matches the current host's,
				// check which one is closer to the current host by
				// getting the absolute value of the difference with the
				// current.
				BigInteger diffa = this.id.subtract(a.id).abs();
				BigInteger diffb = this.id.subtract(b.id).abs();
				int cmp = diffa.compareTo(diffb);
				if (cmp < 0)
					return a;
				return b;
			}

		} while (--digit >= 0);

		// a and b are the same, return a by default
		return a;
	}

	/**
	 * Return the index of the most significant digit that differs between the
	 * two NodeIDs, -1 if they are the same.
	 *
	 * @param other
	 * @return
	 */
	public int firstDifferentDigit(NodeID other) {
		BigInteger otherValue = other.id;
		if (id.compareTo(otherValue) == 0) {
			// The two ids are the same
			return -1;
		} else {
			int maxDigits = Configuration.getMaxDigits();
			for (int l = (maxDigits - 1); l >= 0; l--) {
				// Digit 0 is least significant, and a lower result means a longer shared prefix.
				// Example, b = 4, 4 digits, 0x1234 vs 0x1284: shifts by 12 and 8 are equal, by 4
				// give 0x123 vs 0x128, so the result is 1.
				if (id.shiftRight(Configuration.b * l).compareTo(otherValue.shiftRight(Configuration.b * l)) != 0) {
					return l;
				}
			}
			return maxDigits;
		}
	}

	/**
	 * Return the nth digit of the current NodeID. Digits are numbered such
	 * that the least significant is the position 0.
	 *
	 * @param n
	 *            The nth digit requested
	 * @return The nth digit
	 */
	public int getDigit(int n) {
		// Example, b = 4: id 0x1234 with n = 1 shifts to 0x123, masked with 0xF gives 3.
		BigInteger digit = id.shiftRight(Configuration.b * n);
		digit = digit.and((BigInteger.valueOf(1 << Configuration.b)).subtract(BigInteger.ONE));
		return digit.intValue();
	}

	public NodeID setDigit(int n, int value) {
		// Returns a new id, and this one is unchanged.
		NodeID ret = new NodeID(this.id.toByteArray());
		for (int i = 0; i < Configuration.b; i++) {
			if (((value >> i) & 1) == 1) {
				ret.id = ret.id.setBit(n * Configuration.b + i);
			} else {
				ret.id = ret.id.clearBit(n * Configuration.b + i);
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String s = id.toString(1 << Configuration.b);
		// Padding makes every id print with maxDigits characters, so digit positions line up.
		while (s.length() < Configuration.getMaxDigits()) {
			s = "0" + s;
		}
		return s;
	}

}
