/*
 * Arc given by its centre and its two end points plus an integer direction; toString lists the
 * four fields through Guava's MoreObjects helper.
 */
package eu.syrelio.airspace.openair;

import com.google.common.base.MoreObjects;

import eu.syrelio.geo.LatLng;

public class ArcBetween
{
	public final LatLng center;
	public final LatLng from;
	public final LatLng to;
	public final int direction;

	public ArcBetween(LatLng center, LatLng from, LatLng to, int direction)
	{
		this.center = center;
		this.from = from;
		this.to = to;
		this.direction = direction;
	}

	@Override public String toString()
	{
		return MoreObjects.toStringHelper(this)
				.add("center", center)
				.add("from", from)
				.add("to", to)
				.add("direction", direction)
				.toString();
	}
}
