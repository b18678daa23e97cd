/*
 * Circle as a centre point and a radius; createCircumcircle gives the radius in metres.
 */
package eu.syrelio.airspace.openair;

import eu.syrelio.geo.LatLng;

public class Circle
{
	public final LatLng center;
	public final double radius;

	public Circle(LatLng center, double radius)
	{
		this.center = center;
		this.radius = radius;
	}

	@Override public String toString()
	{
		return center + " (" + radius + ")";
	}
}
