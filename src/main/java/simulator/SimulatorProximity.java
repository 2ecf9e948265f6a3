/*
 * Measures distance to a simulated endpoint as the random latency registered for its port; other
 * endpoint types and unregistered ports give null.
 */
package simulator;

import pastry.Endpoint;
import pastry.Proximity;

public class SimulatorProximity implements Proximity {

    @Override
    public Double getDistanceTo(Endpoint e) {
        if (e instanceof SimulatorEndpoint) {
            SimulatorEndpoint l = (SimulatorEndpoint)e;
            return SimulatorNetwork.getLatency(l.port);
        }
        return null;
    }

}
