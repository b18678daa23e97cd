/*
 * Checks great-circle distance on a sphere of 6371 km. One degree along a meridian is R·π/180 ≈
 * 111195 m, and one degree of longitude at 60°N follows the spherical law of cosines.
 */
package eu.syrelio.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class SphericalUtilTest
{
	@Test
	public void computesGreatCircleDistance()
	{
		SphericalUtil sphere = new SphericalUtil(6371000.0);

		assertEquals(6371000.0 * Math.PI / 180, sphere.computeDistanceBetween(new LatLng(47.0, 13.0), new LatLng(48.0, 13.0)), 1e-6);
		double lat = Math.toRadians(60);
		assertEquals(6371000.0 * Math.acos(Math.sin(lat) * Math.sin(lat) + Math.cos(lat) * Math.cos(lat) * Math.cos(Math.toRadians(1))),
				sphere.computeDistanceBetween(new LatLng(60.0, 10.0), new LatLng(60.0, 11.0)), 1e-3);
	}
}
