/*
 * Holds an arc as a centre, a radius, start and end values and a direction; it stores them and
 * computes nothing.
 */
package eu.syrelio.airspace.openair;

import eu.syrelio.geo.LatLng;

public class Arc
{
	public final LatLng center;
	public final double radius;
	public final double from;
	public final double to;
	public final int direction;

	public Arc(LatLng center, double radius, double from, double to, int direction)
	{
		this.center = center;
		this.radius = radius;
		this.from = from;
		this.to = to;
		this.direction = direction;
	}
}
