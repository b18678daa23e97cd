/*
 * An immutable latitude/longitude pair that is compared field by field and printed as "[lat,
 * lng]".
 */
package eu.syrelio.geo;

import java.io.Serializable;

public class LatLng implements Serializable
{
	private static final long serialVersionUID = -8558331381554262916L;

	public final double lat;
	public final double lng;

	public LatLng(double lat, double lng)
	{
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof LatLng)
		{
			LatLng latLngOther = (LatLng) other;

			// Uses primitive ==, so 0.0 equals -0.0 and a NaN coordinate never equals itself.
			return this.lat == latLngOther.lat && this.lng == latLngOther.lng;
		}
		else
		{
			return false;
		}
	}

	@Override
	public String toString()
	{
		return "[" + lat + ", " + lng + "]";
	}
}
