/*
 * Writes a small IGC file and runs main to produce its KML. Then it checks that parse keeps only
 * the usable fixes and converts time, coordinates and GPS altitude.
 */
package eu.syrelio.igc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class IGCParserTest
{
	@Test
	public void readsFixesSkipsBadLinesAndWritesKml(@TempDir Path dir) throws IOException
	{
		Path igc = dir.resolve("flight.igc");
		// Lines end in CRLF. B12031047 is cut short, and the next full fix repeats 12:03:05; only
		// the first fix and the southern one remain.
		Files.writeString(igc, String.join("\r\n",
				"AXXX001",
				"HFDTE110126",
				"B1203054747360N01300150EA0043000452",
				"B12031047",
				"B1203054747400N01300200EA0043100453",
				"B1203153330000S07030000WA00100-0012",
				""));

		IGCParser.main(new String[] { igc.toString() });

		List<BRecord> fixes = IGCParser.parse(igc).getTrackPoints();
		assertEquals(2, fixes.size());
		// Time is seconds since midnight: 12:03:05 gives 43385.
		assertEquals(12 * 3600 + 3 * 60 + 5, fixes.get(0).getTime());
		assertEquals(47 + 47.36 / 60, fixes.get(0).getLatLon().lat, 1e-9);
		assertEquals(13 + 0.15 / 60, fixes.get(0).getLatLon().lng, 1e-9);
		// getAltitude returns the last field, the GPS altitude 00452, not the pressure value
		// 00430.
		assertEquals(452, fixes.get(0).getAltitude());
		// S and W negate: 33°30.000' gives −33.5 and 70°30.000' gives −70.5.
		assertEquals(-33.5, fixes.get(1).getLatLon().lat, 1e-9);
		assertEquals(-70.5, fixes.get(1).getLatLon().lng, 1e-9);
		assertEquals(-12, fixes.get(1).getAltitude());

		String kml = Files.readString(dir.resolve("flight.igc.kml"));
		assertTrue(kml.contains("<ns2:coordinates>13.0025,47.78933333333333 -70.5,-33.5</ns2:coordinates>"));
		assertTrue(kml.contains("<ns2:name>Simplified</ns2:name>"));
	}
}
