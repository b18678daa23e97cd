/*
 * Parses one fix line with a regular expression into seconds of day, a signed lat/lng and one
 * altitude, and rejects any line that does not match in full.
 */
package eu.syrelio.igc;

import eu.syrelio.geo.LatLng;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One IGC B record (a fix): BHHMMSSDDMMmmmNDDDMMmmmEVPPPPPGGGGG
 */
public class BRecord implements Timestamped, ILatLonRecord
{
	private static final Pattern B_RECORD_PATTERN = Pattern.compile(
			"B(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{5})([NS])(\\d{3})(\\d{5})([EW])[AV](-\\d{4}|\\d{5})(-\\d{4}|\\d{5}).*");

	private final long time;
	private final LatLng latLon;
	private final int altitude;

	public BRecord(String line)
	{
		Matcher matcher = B_RECORD_PATTERN.matcher(line);

		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Invalid B record: " + line);
		}

		// Example: a time field of 103015 gives 10*3600 + 30*60 + 15 = 37815.
		time = Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60 + Integer.parseInt(matcher.group(3));

		// Minutes carry three implied decimals, so dividing by 60000 turns them into degrees:
		// 12345 means 12.345 minutes, which adds 0.20575 degrees.
		double lat = Integer.parseInt(matcher.group(4)) + Integer.parseInt(matcher.group(5)) / 60000.0;
		double lng = Integer.parseInt(matcher.group(7)) + Integer.parseInt(matcher.group(8)) / 60000.0;

		latLon = new LatLng(matcher.group(6).equals("S") ? -lat : lat, matcher.group(9).equals("W") ? -lng : lng);
		// Group 11 is the second altitude field; the first (group 10) is matched but not kept, and
		// a leading minus parses as a negative value.
		altitude = Integer.parseInt(matcher.group(11));
	}

	/**
	 * @return seconds since midnight
	 */
	@Override
	public long getTime()
	{
		return time;
	}

	@Override
	public LatLng getLatLon()
	{
		return latLon;
	}

	/**
	 * @return GNSS altitude in metres
	 */
	public int getAltitude()
	{
		return altitude;
	}
}
