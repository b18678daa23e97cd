package eu.syrelio.kml;

import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.LinearRing;

import eu.syrelio.geo.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;

public class KMLUtilities {
	public static LinearRing drawCircle(LatLng center, double radius) {
		LinearRing lr = new LinearRing();

		final int COUNT = 360;

		for (int i = 0; i < COUNT; i++) {
			// Azimuth steps one degree per point, so i = 90 gives 90°, due east. The radius is the
			// geodesic distance in metres on the WGS84 ellipsoid.
			GeodesicData g = Geodesic.WGS84.Direct(center.lat, center.lng, (i * 360.0) / COUNT, radius);
			// KML coordinates take longitude before latitude.
			lr.addToCoordinates(g.lon2, g.lat2);
		}

		return lr;
	}

	public static void marshal(Kml kml, File file) throws IOException {
		try (FileWriter fw = new FileWriter(file)) {
			// A failed marshal returns false rather than throwing, so it is turned into an
			// IOException.
			if (!kml.marshal(fw)) {
				throw new IOException("Failed to marshal");
			}
		}
	}
	
    public static void marshalAsKmz(Kml kml, File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            marshalAsKmz(kml, fos);
        }
    }

    /**
     * Saves the Java Object as KMZ
     *
     * @param kml the object to store
     * @param out the Outputstream to write to
     * @throws IOException if a IO error occurs
     */
    public static void marshalAsKmz(Kml kml, OutputStream out) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FilterOutputStream(out) {
            // Only flushes, so closing the ZipOutputStream leaves the caller's stream open
        	@Override
            public void close() throws IOException {
                this.flush();
            }
        })) {

            // The whole document goes into one entry named doc.kml.
            zos.putNextEntry(new ZipEntry("doc.kml"));
            try {
                kml.marshal(zos);
            } finally {
                zos.closeEntry();
            }
        }
    }
}
