/*
 * Computes the great-circle distance between two lat/lng points given in degrees, on a sphere
 * whose radius is fixed at construction.
 */
package eu.syrelio.geo;

public class SphericalUtil
{
	private final double radius;

	public SphericalUtil(double radius)
	{
		this.radius = radius;
	}

	/**
	 * @return the great-circle distance in metres (haversine formula)
	 */
	public double computeDistanceBetween(LatLng from, LatLng to)
	{
		double lat1 = Math.toRadians(from.lat);
		double lat2 = Math.toRadians(to.lat);
		double sinHalfLat = Math.sin((lat2 - lat1) / 2);
		double sinHalfLng = Math.sin(Math.toRadians(to.lng - from.lng) / 2);
		double h = sinHalfLat * sinHalfLat + Math.cos(lat1) * Math.cos(lat2) * sinHalfLng * sinHalfLng;

		// The result is in the radius's units; clamping sqrt(h) to 1 stops rounding error from
		// making asin return NaN.
		return 2 * radius * Math.asin(Math.min(1.0, Math.sqrt(h)));
	}
}
