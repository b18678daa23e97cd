/*
 * Renders airspaces as KML polygons: each airspace becomes a placemark in a sub-folder of the main
 * folder named after it, with a ring holding the outline at one altitude. handle and addAirspace
 * both feed the static addAirspace, and get returns the document as built so far. With a precision
 * above zero each edge is filled with geodesic points about precision metres apart; the default of
 * zero keeps only the given points.
 */
package eu.syrelio.airspace.openair;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import de.micromata.opengis.kml.v_2_2_0.AltitudeMode;
import de.micromata.opengis.kml.v_2_2_0.Boundary;
import de.micromata.opengis.kml.v_2_2_0.Coordinate;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Style;

import eu.syrelio.airspace.check.Judge;
import eu.syrelio.geo.Altitude;
import eu.syrelio.geo.LatLng;

import java.util.List;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;

public class KMLAirspaceBuilder implements AirspaceProcessor<Kml>
{
	private final Geodesic earth;
	private final double precision;
	private final Kml kml;
	private final Folder mainFolder;

	public KMLAirspaceBuilder(String name)
	{
		this(name, AirspaceUtilities.EARTH);
	}

	public KMLAirspaceBuilder(String name, double precision)
	{
		this(name, AirspaceUtilities.EARTH, precision);
	}

	public KMLAirspaceBuilder(String name, Geodesic earth)
	{
		this(name, earth, 0.0d);
	}

	/**
	 * All constructors end here; the main folder is created once and receives every airspace.
	 */
	public KMLAirspaceBuilder(String name, Geodesic earth, double precision)
	{
		this.earth = earth;
		this.precision = precision;
		this.kml = KmlFactory.createKml();
		this.mainFolder = kml.createAndSetFolder().withName(name);
	}

	@Override public void handle(String name, String clazz, Altitude low, Altitude high, List<Object> shape)
	{
		// The outline list is passed on without copying.
		addAirspace(mainFolder, new Airspace(name, clazz, low, high, shape), earth, precision);
	}

	public void addAirspace(Airspace airspace)
	{
		addAirspace(mainFolder, airspace, earth, precision);
	}

	public static void addAirspace(Folder folder, Airspace airspace, Geodesic earth, double precision)
	{
		// The folder is created before the outline is checked, so an airspace rejected below can
		// leave an empty folder behind.
		Folder airspaceFolder = getOrCreateFolder(folder, airspace.name);
		// All ring points share one altitude: the lower bound when Judge.DEFAULT counts the
		// airspace as restricted, else the upper bound.
		Altitude altitude = Judge.DEFAULT.isRestricted(airspace) ? airspace.low : airspace.high;
		Boundary boundary = KmlFactory.createBoundary();
		LinearRing linearRing = boundary.createAndSetLinearRing();
		LatLng last = null;
		for (Object o : airspace.shape)
		{
			if (o instanceof LatLng)
			{
				LatLng point = (LatLng) o;
				if (precision > 0.0d && last != null)
				{
					GeodesicLine line = earth.InverseLine(last.lat, last.lng, point.lat, point.lng);
					double dst = line.Distance();
					// Starts one metre past the previous point, which is already in the ring; e.g.
					// a 250 m edge at precision 100 adds points at 1, 101 and 201 m, then the end
					// point itself.
					for (double i = 1.0d; i < dst; i += precision)
					{
						GeodesicData pos = line.Position(i);
						// KML takes longitude first; feet are converted to metres.
						linearRing.addToCoordinates(pos.lon2, pos.lat2, altitude.feet * 0.3048);
					}
				}
				linearRing.addToCoordinates(point.lng, point.lat, altitude.feet * 0.3048);
				last = point;
			}
			else
			{
				// An outline holding anything but LatLng is reported on stderr and gets no
				// placemark.
				System.err.println(airspace.name + " [" + airspace.clazz + "]");
				System.err.println("\tUnexpected object: " + o);
				return;
			}
		}
		Placemark p = airspaceFolder.createAndAddPlacemark().withName("[" + airspace.clazz + "] " + airspace.name + " (" + airspace.low + " - " + airspace.high + ")");
		Style style = p.createAndAddStyle();
		style.createAndSetPolyStyle().withFill(true).withColor(Judge.DEFAULT.isRestricted(airspace) ? "501400BE" : "50147800").withColor("50ff00ff");
		style.createAndSetLineStyle().withColor(Judge.DEFAULT.isRestricted(airspace) ? "FF1400BE" : "FF147800").withColor("ffff00ff").withWidth(1.0);
		// The ring becomes the polygon's outer boundary, drawn clamped to the ground with
		// tessellation.
		p.createAndSetPolygon().withAltitudeMode(AltitudeMode.CLAMP_TO_GROUND).withTessellate(true).withOuterBoundaryIs(boundary);
	}

	private static String toString(LatLng point)
	{
		return toString(point.lat) + " " + toString(point.lng);
	}

	/**
	 * Formats a value as three two-digit fields split by colons, taken from its rounded total
	 * seconds; e.g. 1.5 gives 5400 s and so 01:30:00.
	 */
	private static String toString(double degree)
	{
		int seconds = (int) Math.round(degree * Math.pow(60, 2));
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 3; i++)
		{
			if (i > 0)
			{
				sb.append(":");
			}
			sb.append(Strings.padStart(Integer.toString((seconds / (int) Math.pow(60, 2 - i)) % 60), 2, '0'));
		}
		return sb.toString();
	}

	/**
	 * Scans only the direct child folders for an exact, case-sensitive name match and returns the
	 * first; otherwise it appends a new folder.
	 */
	private static Folder getOrCreateFolder(Folder parent, String childName)
	{
		for (Feature feature : parent.getFeature())
		{
			if (feature instanceof Folder)
			{
				Folder child = (Folder) feature;
				if (child.getName().equals(childName))
				{
					return child;
				}
			}
		}
		return parent.createAndAddFolder().withName(childName);
	}

	@Override public Kml get()
	{
		return kml;
	}

	/**
	 * Parses each space-separated lon,lat,alt KML coordinate and prints it through toString as
	 * latitude then longitude.
	 */
	public static void main(String[] args)
	{
		for (String string : Splitter.on(" ").split("13.09611111111111,47.8,150 13.08138888888889,47.78055555555556,150 13.08888888888889,47.77666666666665,150 13.10416666666667,47.7811111111111,150 13.09611111111111,47.8,150"))
		{
			Coordinate coordinate = new Coordinate(string);
			System.out.println(toString(new LatLng(coordinate.getLatitude(), coordinate.getLongitude())));
		}
	}
}
