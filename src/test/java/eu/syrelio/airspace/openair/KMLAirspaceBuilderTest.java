/*
 * Runs the builder's main without arguments and checks that it prints five lines, the first two as
 * latitude and longitude in degrees:minutes:seconds.
 */
package eu.syrelio.airspace.openair;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class KMLAirspaceBuilderTest
{
	@Test
	public void printsCoordinatesAsDegreesMinutesSeconds()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			KMLAirspaceBuilder.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		// \R matches any line break, so the count does not depend on the platform separator.
		String[] lines = printed.toString().split("\\R");
		assertEquals(5, lines.length);
		assertEquals("47:48:00 13:05:46", lines[0]);
		assertEquals("47:46:50 13:04:53", lines[1]);
	}
}
