/*
 * Reads IGC flight-log text line by line and keeps lines starting with B as track points in
 * strictly rising time order. HFDTE lines are stored as the date. main parses each argument file
 * and writes a KML document beside it. The document holds the raw track as an outline polygon and
 * ten levels of circles sampled along the track.
 */
package eu.syrelio.igc;

import com.google.common.base.Charsets;

import de.micromata.opengis.kml.v_2_2_0.AltitudeMode;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;
import de.micromata.opengis.kml.v_2_2_0.Placemark;

import eu.syrelio.kml.KMLUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Logger;

public class IGCParser
{
	public static IGCFile parse(BufferedReader reader) throws IOException
	{
		IGCFile igcFile = new IGCFile();

		parseInto(reader, igcFile);

		return igcFile;
	}

	/**
	 * Reads the file as ISO-8859-1. An I/O error is only logged, and the partly filled IGCFile is
	 * still returned.
	 */
	public static IGCFile parse(Path file)
	{
		IGCFile igcFile = new IGCFile();

		BufferedReader reader = null;

		try
		{
			reader = Files.newBufferedReader(file, Charsets.ISO_8859_1);

			parseInto(reader, igcFile);
		}
		catch (IOException e)
		{
			Logger.getGlobal().severe(e.getMessage());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					Logger.getGlobal().severe(e.getMessage());
				}
			}
		}

		Logger.getGlobal().fine(igcFile.toString());

		return igcFile;
	}

	private static void parseInto(BufferedReader reader, IGCFile igcFile) throws IOException
	{
		BRecord lastTrackpoint = null;
		BRecord firstBRecord = null;
		String line = null;

		while ((line = reader.readLine()) != null)
		{
			if (isBRecord(line))
			{
				BRecord bRecord = null;

				try
				{
					// A B line that the BRecord constructor rejects is reported and skipped, so
					// one bad line does not stop the parse.
					bRecord = new BRecord(line);
				}
				catch (Exception e)
				{
					System.err.println(e.getMessage());

					continue;
				}

				firstBRecord = setFirstBRecord(bRecord, firstBRecord);

				// A point is kept only if it is strictly later than the last kept one. Equal or
				// earlier times are dropped with a warning, so the track stays ordered by time.
				if (lastTrackpoint == null || lastTrackpoint.getTime() < bRecord.getTime())
				{
					igcFile.appendTrackPoint(bRecord);

					lastTrackpoint = bRecord;
				}
				else
				{
					System.err.println("Warning: duplicate trackpoint time " + lastTrackpoint.getTime());
				}
			}
			else if (isDateRecord(line))
			{
				igcFile.setDate(parseDate(line));
			}
		}
	}

	private static String parseDate(String line)
	{
		// TODO Get date
		return line;
	}

	private static boolean isDateRecord(String line)
	{
		// The prefix match ignores case, while isBRecord matches only an uppercase "B".
		String lineUpperCase = line.toUpperCase();

		return lineUpperCase.startsWith("HFDTE");
	}

	private static boolean isBRecord(String line)
	{
		return line.startsWith("B");
	}

	private static BRecord setFirstBRecord(BRecord bRecord, BRecord firstBRecord)
	{
		if (firstBRecord == null)
		{
			firstBRecord = bRecord;
		}

		return firstBRecord;
	}

	public static void main(String[] args) throws IOException
	{
		for (String arg: args)
		{
			IGCFile igcFile = parse(Paths.get(arg));

			List<BRecord> trackPoints = igcFile.getTrackPoints();

			// Needs at least one track point, because on an empty list get(0) throws
			// IndexOutOfBoundsException.
			BRecord firstTrackPoint = trackPoints.get(0);
			BRecord lastTrackPoint = trackPoints.get(trackPoints.size() - 1);
			long trackPointTimeSpan = lastTrackPoint.getTime() - firstTrackPoint.getTime();
			// 100 / 3.6 is 100 km/h in metres per second, about 27.78. That speed is scaled by the
			// time span between the first and last points.
			double maxCircleRadius = 100 / 3.6 * trackPointTimeSpan; /* TODO Calculate max speed instead 100km/h */

			Kml kml = KmlFactory.createKml();

			Folder kmlTracks = kml.createAndSetFolder().withName(arg);

			LinearRing originalTrackRing = new LinearRing();

			for (BRecord bRecord : trackPoints)
			{
				// KML coordinates take longitude first, then latitude.
				originalTrackRing.addToCoordinates(bRecord.getLatLon().lng, bRecord.getLatLon().lat);
			}

			Placemark originalTrack = kmlTracks.createAndAddPlacemark().withName("Original");

			originalTrack
				.createAndAddStyle()
				.createAndSetPolyStyle()
				.withFill(false);

			originalTrack
				.createAndSetPolygon()
				.withExtrude(true)
				.withAltitudeMode(AltitudeMode.CLAMP_TO_GROUND)
				.withOuterBoundaryIs(
					KmlFactory.createBoundary().withLinearRing(originalTrackRing)
				);

			Folder simplifiedTracks = kmlTracks.createAndAddFolder().withName("Simplified");

			for (int depth = 0; depth < 10; depth++)
			{
				Folder simplifiedTrack = simplifiedTracks.createAndAddFolder().withName(Integer.toString(depth));

				// Level depth holds 2^depth circles, from 1 up to 512.
				int num = 1 << depth;

				// Each circle covers 1/num of the maximum distance, so its radius is half of that
				// share.
				double circleRadius = maxCircleRadius / num / 2;

				for (int i = 0; i < num; i++)
				{
					// Picks the middle of the i-th of num equal slices using integer division.
					// Example with 101 points and num 2: i=0 gives 100*1/2/2=25, and i=1 gives
					// 100*3/2/2=75.
					int trackPointIndex = (trackPoints.size() - 1) * (2 * i + 1) / 2 / num;

					Placemark placemark = simplifiedTrack.createAndAddPlacemark();

					placemark
						.createAndAddStyle()
						.createAndSetPolyStyle()
						.withFill(false);

					placemark
						.createAndSetPolygon()
						.withExtrude(true)
						.withAltitudeMode(AltitudeMode.CLAMP_TO_GROUND)
						.withOuterBoundaryIs(
							KmlFactory.createBoundary().withLinearRing(KMLUtilities.drawCircle(trackPoints.get(trackPointIndex).getLatLon(), circleRadius))
						);
				}
			}

			// The output path is the input argument with ".kml" appended.
			KMLUtilities.marshal(kml, new File(arg + ".kml"));
		}
	}
}
