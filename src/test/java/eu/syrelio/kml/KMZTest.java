/*
 * Packs two KML documents into one archive with KMZ.create. It checks that the archive holds only
 * doc.kml, where the base name comes before both folders and the folders keep their list order.
 */
package eu.syrelio.kml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KMZTest {
	@Test
	public void packsKmlsIntoOneKmz(@TempDir Path dir) throws IOException {
		Kml first = KmlFactory.createKml();
		first.createAndSetFolder().withName("first.igc");
		Kml second = KmlFactory.createKml();
		second.createAndSetFolder().withName("second.igc");

		// The path has no extension; .kmz is appended, and its last part, flights, names the
		// combined document.
		KMZ.create(dir.resolve("flights").toString(), List.of(first, second));

		try (ZipFile kmz = new ZipFile(dir.resolve("flights.kmz").toFile())) {
			assertEquals(1, kmz.size());
			String doc = new String(kmz.getInputStream(kmz.getEntry("doc.kml")).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(doc.indexOf("flights<") < doc.indexOf("first.igc<"));
			assertTrue(doc.indexOf("first.igc<") < doc.indexOf("second.igc<"));
		}
	}
}
