/*
 * Merges KML documents into one KMZ named after the archive; main gathers each .kml file in the
 * working directory, create takes ready Kml objects, and each input's root feature becomes a child
 * of one folder.
 */
package eu.syrelio.kml;

import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class KMZ {
	public static void main(String[] args) throws IOException {
		Kml kml = KmlFactory.createKml();
		
		// A first argument is required; it names both the folder and the output file.
		String kmzName = args[0];
		
		List<Feature> mainFolder = kml.createAndSetFolder().withName(kmzName).getFeature();
		
		Files.newDirectoryStream(Paths.get("."), "*.kml").forEach(path -> {
			mainFolder.add(Kml.unmarshal(path.toFile()).getFeature());
		});
		
		kml.marshalAsKmz(kmzName + ".kmz");
	}

	public static void create(String kmzName, Iterable<Kml> kmls) throws IOException {
		Kml kml = KmlFactory.createKml();
		
		List<Feature> mainFolder = kml.createAndSetFolder().withName(kmzName).getFeature();
		
		// Only each input's root feature is carried over.
		kmls.forEach(p -> mainFolder.add(p.getFeature()));
		
		kml.marshalAsKmz(kmzName + ".kmz");
	}
}
