/*
 * Predicate over an airspace's name, class and bounds; test and the one-argument accept both
 * delegate to the four-argument accept.
 */
package eu.syrelio.airspace.openair;

import eu.syrelio.geo.Altitude;

import java.util.function.Predicate;
import java.util.regex.Pattern;

public interface AirspaceFilter extends Predicate<Airspace>
{
	/**
	 * Rejects the name "TMA AREA" in any case, and any name with SECTOR followed later by FIS,
	 * e.g. "Sector 2 FIS"; "FIS Sector" passes.
	 */
	AirspaceFilter EXCLUDE_TMA_AREA_AND_FIS_SECTORS = new AirspaceFilter()
	{
		private final Pattern fisSectorPattern = Pattern.compile("SECTOR.+FIS");

		@Override public boolean accept(String name, String clazz, Altitude low, Altitude high)
		{
			String upperCase = name.toUpperCase();
			return !upperCase.equals("TMA AREA") && !fisSectorPattern.matcher(upperCase).find();
		}
	};

	boolean accept(String name, String clazz, Altitude low, Altitude high);

	default boolean accept(Airspace airspace)
	{
		return accept(airspace.name, airspace.clazz, airspace.low, airspace.high);
	}

	@Override default boolean test(Airspace airspace)
	{
		return accept(airspace);
	}
}
