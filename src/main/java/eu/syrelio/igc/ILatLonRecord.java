/*
 * A contract for records that expose their position as a LatLng pair.
 */
package eu.syrelio.igc;

import eu.syrelio.geo.LatLng;

public interface ILatLonRecord
{
	LatLng getLatLon();
}
