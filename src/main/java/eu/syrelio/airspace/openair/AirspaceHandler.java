/*
 * Callback that receives the fields of one airspace per call.
 */
package eu.syrelio.airspace.openair;

import eu.syrelio.geo.Altitude;

import java.util.List;

public interface AirspaceHandler
{
	void handle(String name, String clazz, Altitude low, Altitude high, List<Object> shape);
}
