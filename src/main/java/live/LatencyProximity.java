package live;

import java.io.IOException;

import pastry.Endpoint;
import pastry.Proximity;

/**
 * Distance to a live endpoint: 0 if it is reachable within three seconds, otherwise the maximum.
 * 
 * @see simulator.SimulatorProximity
 *
 */
public class LatencyProximity implements Proximity {
	
	/**
	 * A call can block for up to three seconds. An I/O failure counts as unreachable, and an
	 * endpoint that is not a LiveEndpoint gets null.
	 */
	public Double getDistanceTo(Endpoint e) {
		if (e instanceof LiveEndpoint) {
			LiveEndpoint f = (LiveEndpoint)e;
			try {
				if (f.address.isReachable(3000)) {
					return 0D;
				} else {
					return Double.MAX_VALUE;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				return Double.MAX_VALUE;
			}
		}
		return null;
	}
}
