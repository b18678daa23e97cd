/*
 * Collects parsed fixes in the order they are appended, together with a flight date string used
 * for display.
 */
package eu.syrelio.igc;

import java.util.ArrayList;
import java.util.List;

public class IGCFile
{
	private final List<BRecord> trackPoints = new ArrayList<>();

	private String date;

	public void appendTrackPoint(BRecord bRecord)
	{
		trackPoints.add(bRecord);
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public List<BRecord> getTrackPoints()
	{
		return trackPoints;
	}

	@Override
	public String toString()
	{
		// Prints "null" for the date if setDate was never called.
		return date + " (" + trackPoints.size() + " track points)";
	}
}
