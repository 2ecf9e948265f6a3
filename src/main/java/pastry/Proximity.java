package pastry;

/**
 * This interface represents the distance function from and endpoint. The
 * implementation of this interface depends on the specific implementation of
 * Endpoint used.
 *
 *
 */
public interface Proximity {
	/**
	 * Node and RoutingTable treat a null distance as farther than any number.
	 */
	public Double getDistanceTo(Endpoint e);
}
