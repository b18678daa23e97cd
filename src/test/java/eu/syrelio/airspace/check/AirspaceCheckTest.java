/*
 * Tests the airspace check two ways. main is run on generated IGC tracks, and its printed verdicts
 * and its KML and KMZ files are checked. Then analyze, getJudgedFlight, judge and createKML are
 * run against small in-memory OpenAir airspaces, and their results are compared with fix index
 * ranges worked out by hand from track.
 */
package eu.syrelio.airspace.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;

import eu.syrelio.airspace.check.AirspaceCheck.Range;
import eu.syrelio.airspace.openair.Airspace;
import eu.syrelio.airspace.openair.AirspaceCollector;
import eu.syrelio.airspace.openair.OpenAirParser;
import eu.syrelio.igc.BRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AirspaceCheckTest {

	/** A track heading east along 47°N at 500 m, one fix a minute, 0.01° apart. */
	private static List<String> track(double lat, double fromLng, int count, int altitude) {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			double lng = fromLng + 0.01 * i;
			lines.add(String.format("B10%02d00%02d%05dN%03d%05dEA%05d%05d", i, (int) lat, Math.round((lat % 1) * 60000),
					(int) lng, Math.round((lng % 1) * 60000), altitude, altitude));
		}
		return lines;
	}

	/**
	 * Captures what main prints; System.out is restored in finally so a throwing main cannot leave
	 * later output redirected.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			AirspaceCheck.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	public void mainJudgesFlightsAgainstEmbeddedAirspaces(@TempDir Path dir) throws Exception {
		// The airport track runs from 12.90° to 13.00°E at 47.7933°N, where the checks below
		// expect CTR LOWS; the far track stays near 47.3°N, 12.0°E.
		Path airport = dir.resolve("airport.igc");
		Files.write(airport, track(47.7933, 12.9, 11, 600));
		Path far = dir.resolve("far.igc");
		Files.write(far, track(47.3, 12.0, 5, 1500));

		assertTrue(run("--zip", airport.toString()).contains("=> VIOLATION"));
		assertTrue(Files.readString(dir.resolve("airport.igc.kml")).contains("CTR LOWS [CTR]"));
		assertTrue(Files.exists(dir.resolve("airport.igc.kmz")));

		assertTrue(run(far.toString()).contains("=> OK"));
		assertTrue(Files.exists(dir.resolve("far.igc.kml")));
		assertFalse(Files.exists(dir.resolve("far.igc.kmz")));

		// Given a directory, the .kml files written above are reported as skipped and one KMZ
		// named after the directory is written.
		String again = run("--zip", "--all", dir.toString());
		assertTrue(again.contains("Skipping " + dir.resolve("airport.igc.kml")));
		assertTrue(again.contains("Wrote " + dir + ".kmz"));
	}

	@Test
	public void analyzesAndJudgesRangesOfTheTrack() throws IOException {
		// %1$s and %2$s are the west and east longitudes of a box spanning 46:54 to 47:06 N,
		// around the track at 47.0°N.
		String square = "DP 46:54:00 N %1$s E\nDP 47:06:00 N %1$s E\nDP 47:06:00 N %2$s E\nDP 46:54:00 N %2$s E\n";
		Set<Airspace> airspaces = OpenAirParser.parseCommands(List.of(("AC W\nAN TRA X\nAL GND\nAH 2000ft AGL\n"
				+ String.format(square, "012:58:30", "013:02:42")
				+ "AC CTR\nAN CTR Y\nAL GND\nAH 4500ft MSL\n" + String.format(square, "013:00:18", "013:04:30")
				+ "AC R\nAN HIGH Z\nAL 3000ft MSL\nAH FL100\n" + String.format(square, "012:51:00", "013:09:00")).split("\n")),
				null, AirspaceCollector.create());
		// 21 fixes put fix i at 12.9 + 0.01 i. HIGH Z covers all of them laterally but starts at
		// 3000 ft MSL, above the track altitude, so it appears in no range.
		List<BRecord> trackPoints = track(47.0, 12.9, 21, 500).stream().map(BRecord::new).collect(Collectors.toList());

		Map<Range, Set<Airspace>> ranges = new AirspaceCheck(airspaces).analyze(trackPoints);

		// CTR Y spans 13.005° to 13.075°, so fixes 11 (13.01) to 17 (13.07) lie in it. TRA X's
		// east edge is 13:02:42 = 13.045°, so its last fix is 14 (13.04).
		assertEquals(List.of("0 - 10 []", "11 - 14 [CTR Y, TRA X]", "15 - 17 [CTR Y]", "18 - 20 []"),
				ranges.entrySet().stream().map(range -> range.getKey() + " " + range.getValue().stream()
						.map(airspace -> airspace.name).sorted().collect(Collectors.toList())).collect(Collectors.toList()));

		// One VIOLATION range makes the flight VIOLATION; 11–14 is only POSSIBLY_OK because TRA X
		// ranks ahead of CTR Y.
		JudgedFlight flight = AirspaceCheck.getJudgedFlight(ranges, airspace -> true, Judge.DEFAULT);
		assertEquals(Judgement.VIOLATION, flight.getJudgement());
		assertEquals(List.of(Judgement.OK, Judgement.POSSIBLY_OK, Judgement.VIOLATION, Judgement.OK),
				flight.getRanges().stream().map(JudgedRange::getJudgement).collect(Collectors.toList()));
		// Metres are grouped with a dot: 2000 ft × 0.3048 = 609.6 gives 610m, and 4500 ft gives
		// 1371.6, shown as 1.372m.
		assertEquals(List.of("TRA X [W] (GND - 610m AGL)", "CTR Y [CTR] (GND - 1.372m MSL)"),
				flight.getRanges().get(1).getAirspaces().stream().map(JudgedAirspace::getCaption).collect(Collectors.toList()));

		// Without TRA X, ranges 11–14 and 15–17 both hold only CTR Y and merge into 11–17.
		JudgedFlight withoutTra = AirspaceCheck.getJudgedFlight(ranges, airspace -> !airspace.name.equals("TRA X"), Judge.DEFAULT);
		assertEquals(3, withoutTra.getRanges().size());
		assertEquals(11, withoutTra.getRanges().get(1).getFrom());
		assertEquals(17, withoutTra.getRanges().get(1).getTo());

		// judge gives one verdict per airspace of range 11–14, ordered TRA X, then CTR Y.
		assertEquals(List.of(Judgement.POSSIBLY_OK, Judgement.VIOLATION),
				List.copyOf(AirspaceCheck.judge(ranges, Judge.DEFAULT, airspace -> true).get(ranges.keySet().toArray()[1]).values()));

		// Placemark names count the fixes of a range, e.g. 0–10 gives 11; ranges without airspace
		// read unrestricted airspace.
		List<String> placemarks = ((Folder) AirspaceCheck.createKML("track", trackPoints, ranges, Judge.DEFAULT, airspace -> true, true)
				.getFeature()).getFeature().stream().map(Feature::getName).collect(Collectors.toList());
		assertEquals("11 x unrestricted airspace", placemarks.get(0));
		assertEquals(List.of("3 x CTR Y", "3 x unrestricted airspace"), placemarks.subList(2, 4));

		// Fix 13 takes fix 12's time 10:12:00; the ranges must not change because of the repeated
		// timestamp.
		List<String> sameTime = track(47.0, 12.9, 21, 500);
		sameTime.set(13, sameTime.get(13).replace("B101300", "B101200"));
		assertEquals(ranges.toString(), new AirspaceCheck(airspaces)
				.analyze(sameTime.stream().map(BRecord::new).collect(Collectors.toList())).toString());
	}
}
