/*
 * Checks OpenAir parsing. main writes a KML next to the input and leaves out the class E airspace.
 * createAirspaces returns all four airspaces with typed altitudes in feet. parseCommands handles
 * centre-and-arc shapes and rejects unknown units.
 */
package eu.syrelio.airspace.openair;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.syrelio.geo.Altitude;
import eu.syrelio.geo.LatLng;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class OpenAirParserTest
{
	/**
	 * Box from 47:45 to 47:51 N and 012:56 to 013:04 E, reused as the shape of every test
	 * airspace.
	 */
	private static final String SQUARE = "DP 47:45:00 N 012:56:00 E\nDP 47:45:00 N 013:04:00 E\nDP 47:51:00 N 013:04:00 E\nDP 47:51:00 N 012:56:00 E\n";

	@Test
	public void convertsFilteredAirspacesToKml(@TempDir Path dir) throws IOException
	{
		Path openAir = dir.resolve("test.txt");
		Files.writeString(openAir, "* test airspaces\n"
				+ "AC CTR\nAN CTR LOWS\nAL GND\nAH 4500ft MSL\n" + SQUARE
				+ "AC D\nAN TMA LOWS 1\nAL 1000 m\nAH FL 125\n" + SQUARE
				+ "AC R\nAN LP MATZ GLANEGG\nAL SFC\nAH 2000ft AGL\n" + SQUARE
				+ "AC E\nAN OTHER\nAL FL95\nAH UNL\n" + SQUARE);

		OpenAirParser.main(new String[] { openAir.toString() });

		String kml = Files.readString(dir.resolve("test.txt.kml"));
		// Captions read [class] name (low - high), with feet turned into metres, e.g. 4500 ft
		// gives 1.372m.
		assertTrue(kml.contains("[CTR] CTR LOWS (GND - 1.372m MSL)"));
		assertTrue(kml.contains("[D] TMA LOWS 1 (1.000m MSL - FL 125)"));
		assertTrue(kml.contains("[R] LP MATZ GLANEGG (GND - 610m AGL)"));
		assertFalse(kml.contains("OTHER"));

		Map<String, Airspace> airspaces = OpenAirParser.createAirspaces(openAir, null).stream()
				.collect(Collectors.toMap(airspace -> airspace.name, airspace -> airspace));
		assertEquals(4, airspaces.size());
		Airspace ctr = airspaces.get("CTR LOWS");
		// The four DP points come back in decimal degrees, with the first repeated at the end to
		// close the ring.
		assertEquals(List.of(new LatLng(47.75, 56.0 / 60 + 12), new LatLng(47.75, 13 + 4.0 / 60),
				new LatLng(47.85, 13 + 4.0 / 60), new LatLng(47.85, 56.0 / 60 + 12), new LatLng(47.75, 56.0 / 60 + 12)), ctr.shape);
		assertAltitude(0, Altitude.Type.AGL, ctr.low);
		assertAltitude(4500, Altitude.Type.MSL, ctr.high);
		// 1000 m becomes 1000 / 0.3048 ≈ 3280.84 ft. SFC maps to 0 ft AGL like GND, and UNL maps
		// to 66000 ft as FL.
		assertAltitude(1000 / 0.3048, Altitude.Type.MSL, airspaces.get("TMA LOWS 1").low);
		assertAltitude(12500, Altitude.Type.FL, airspaces.get("TMA LOWS 1").high);
		assertAltitude(0, Altitude.Type.AGL, airspaces.get("LP MATZ GLANEGG").low);
		assertAltitude(2000, Altitude.Type.AGL, airspaces.get("LP MATZ GLANEGG").high);
		assertAltitude(9500, Altitude.Type.FL, airspaces.get("OTHER").low);
		assertAltitude(66000, Altitude.Type.FL, airspaces.get("OTHER").high);

		// A bare number is read as feet MSL. V X= sets the centre, and the first DA value is a
		// radius in nautical miles: 1.5 × 1852 = 2778 m.
		Airspace plain = OpenAirParser.parseCommands(List.of("AC D", "AN PLAIN", "AL 3000", "AH FL125",
				"V X=47:48:00 N 013:00:00 E", "DA 1.5, 0, 90"), null, AirspaceCollector.create()).iterator().next();
		assertAltitude(3000, Altitude.Type.MSL, plain.low);
		assertEquals(1.5 * 1852, ((Arc) plain.shape.get(0)).radius, 1e-6);

		// The unknown unit XY throws IllegalArgumentException; the callback receiving parsed
		// airspaces is empty here.
		assertThrows(IllegalArgumentException.class, () -> new OpenAirParser((name, clazz, low, high, shape) -> {})
				.parseCommands(List.of("AC D", "AN BAD", "AL 1000 XY")));
	}

	private static void assertAltitude(double feet, Altitude.Type type, Altitude altitude)
	{
		assertEquals(feet, altitude.feet, 1e-6);
		assertEquals(type, altitude.type);
	}
}
