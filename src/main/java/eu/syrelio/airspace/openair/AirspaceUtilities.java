/*
 * Geodesy helpers for airspace outlines, which must hold only LatLng points: a smallest enclosing
 * circle, a planar path in a gnomonic projection about a chosen centre, point-in-outline tests
 * against that path, and a distance on a sphere. createGnomonicPath and contains must be given the
 * same centre, because both project into the plane around it.
 */
package eu.syrelio.airspace.openair;

import com.dreizak.miniball.highdim.Miniball;
import com.dreizak.miniball.model.ArrayPointSet;

import eu.syrelio.geo.LatLng;
import eu.syrelio.geo.SphericalUtil;

import java.awt.Shape;
import java.awt.geom.Path2D;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.Gnomonic;
import net.sf.geographiclib.GnomonicData;

public class AirspaceUtilities
{
	/**
	 * Sphere of radius 6371 km with zero flattening.
	 */
	public static final Geodesic FAI_SPHERE = new Geodesic(6371000.0d, 0.0d);

	public static final Geodesic EARTH = Geodesic.WGS84;

	private static final Gnomonic GNOMONIC = new Gnomonic(EARTH);

	private static final double WGS84_b = 6356752.314245179;

	/**
	 * Distance helper built on the WGS84 semi-minor axis, the smallest radius of that ellipsoid.
	 */
	private static final SphericalUtil MINIMUM_SPHERE = new SphericalUtil(WGS84_b);

	/**
	 * Create smallest circumcircle subtending the airspace.
	 */
	public static Circle createCircumcircle(Iterable<Object> shape)
	{
		// The first pass only counts points, to size the point set, and rejects any non-LatLng
		// entry before any work; the shape is iterated three times.
		int count = 0;
		for (Object o : shape)
		{
			if (o instanceof LatLng)
			{
				count++;
			}
			else
			{
				throw new UnsupportedOperationException("Unexpected object: " + o + " (" + o.getClass() + ")");
			}
		}
		final ArrayPointSet points = new ArrayPointSet(2, count);
		count = 0;
		LatLng start = null;
		for (Object o : shape)
		{
			if (o instanceof LatLng)
			{
				LatLng point = (LatLng) o;

				// The first point serves as the projection centre, so it sits at the origin and
				// every other point is projected about it.
				if (count == 0)
				{
					start = point;
					points.set(0, 0, 0.0d);
					points.set(0, 1, 0.0d);
				}
				else
				{
					GnomonicData data = GNOMONIC.Forward(start.lat, start.lng, point.lat, point.lng);
					points.set(count, 0, data.x);
					points.set(count, 1, data.y);
				}
				count++;
			}
			else
			{
				throw new UnsupportedOperationException("Unexpected object: " + o);
			}
		}
		Miniball mb = new Miniball(points);
		GnomonicData data = GNOMONIC.Reverse(start.lat, start.lng, mb.center()[0], mb.center()[1]);
		LatLng center = new LatLng(data.lat, data.lon);
		// The enclosing circle is found in the plane, where distances are not ground metres, so
		// the radius is recomputed as the largest geodesic distance in metres from the
		// back-projected centre to any point.
		double radius = 0.0d;
		for (Object o : shape)
		{
			LatLng point = (LatLng) o;
			GeodesicData inverse = EARTH.Inverse(center.lat, center.lng, point.lat, point.lng);
			radius = Math.max(radius, inverse.s12);
		}
		return new Circle(center, radius);
	}

	public static Circle createCircumcircle(Airspace airspace)
	{
		return createCircumcircle(airspace.shape);
	}

	public static Path2D.Double createGnomonicPath(LatLng centre, Airspace airspace)
	{
		Path2D.Double path = new Path2D.Double();
		boolean first = true;
		for (Object o : airspace.shape)
		{
			if (o instanceof LatLng)
			{
				LatLng point = (LatLng) o;
				GnomonicData data = GNOMONIC.Forward(centre.lat, centre.lng, point.lat, point.lng);
				if (first)
				{
					path.moveTo(data.x, data.y);
					first = false;
				}
				else
				{
					path.lineTo(data.x, data.y);
				}
			}
			else
			{
				throw new UnsupportedOperationException("Unexpected object: " + o);
			}
		}
		// Closing the path joins the last point back to the first, so the outline need not repeat
		// its first point.
		path.closePath();
		return path;
	}

	public static double getMinimumDistanceBetween(LatLng a, LatLng b)
	{
		return MINIMUM_SPHERE.computeDistanceBetween(a, b);
	}

	/**
	 * The point is projected about centre, so the Shape must come from createGnomonicPath with
	 * that same centre.
	 */
	public static boolean contains(LatLng centre, Shape airspace, LatLng other)
	{
		GnomonicData data = GNOMONIC.Forward(centre.lat, centre.lng, other.lat, other.lng);
		return airspace.contains(data.x, data.y);
	}
}
