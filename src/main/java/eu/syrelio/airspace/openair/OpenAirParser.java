/*
 * Turns OpenAir airspace text into named airspaces with altitude limits and outline shapes, and
 * hands each finished airspace to an AirspaceHandler. parseCommands walks the lines in order and
 * sends each to parseCommand, which fills per-airspace fields; each "AC " line and the end of
 * input call build, which emits the collected airspace and then resets the fields. The V command
 * sets a shared center and turn direction, which later DA, DB and DC commands read when they are
 * appended, so the center must be set before those commands. The static helpers load lines from a
 * file or an embedded resource, optionally put a filter in front of a processor, and return the
 * processor's result.
 */
package eu.syrelio.airspace.openair;

import com.google.common.base.Splitter;
import com.google.common.io.CharStreams;

import eu.syrelio.geo.Altitude;
import eu.syrelio.geo.LatLng;
import eu.syrelio.kml.KMLUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class OpenAirParser {
	/**
	 * Group 1 is latitude and group 3 is longitude, as colon-separated degrees, minutes and
	 * seconds; groups 2 and 4 are the hemisphere letters, e.g. "48:10:30 N 016:20:00 E".
	 */
	private static final Pattern COORDINATES_PATTERN = Pattern.compile(
			"([\\d:.]+)+ *([NS]) *([\\d:.]+)+ *([EW])");
	private static final Logger LOGGER = Logger.getLogger("TBR:OpenAirParser");

	private final AirspaceHandler handler;
	private String airspaceName;
	private String airspaceClass;
	private Altitude airspaceLow;
	private Altitude airspaceHigh;
	private LatLng mCenter;
	private int mStep_direction; // 1 CW or -1 CCW
	/**
	 * Holds the outline in command order: LatLng points mixed with Arc, ArcBetween and Circle
	 * objects.
	 */
	private final ArrayList<Object> airspaceShape;

	public OpenAirParser(final AirspaceHandler handler) {
		this.handler = handler;
		airspaceShape = new ArrayList<Object>();
		reset();
	}

	/**
	 * An "AC " line flushes the previous airspace before it is parsed, so each block must start
	 * with AC; an AN written above its AC would be attached to the previous airspace's flush and
	 * then reset.
	 */
	public void parseCommands(final List<String> commands) {
	String cmd;
		for (int i = 0; i < commands.size(); ++i){
			cmd = commands.get(i).trim();
			if (cmd.startsWith("AC ")) { // new airspace
				build();
				parseCommand(cmd);
			} else if (cmd.isEmpty() || cmd.startsWith("*")) { // skip empty lines and comments
				// noop
			} else {
				parseCommand(cmd);
			}
		}
		// Flushes the last airspace, which no following AC line would emit.
		build();
	}

	private void build() {
		// Airspaces with no AN or no shape commands are dropped without notice.
		if (airspaceShape.size() > 0 && airspaceName != null) {
			// Closes a point outline by repeating its first element, e.g. A,B,C becomes A,B,C,A; a
			// lone circle is both first and last, so nothing is added.
			if (!airspaceShape.get(0).equals(airspaceShape.get(airspaceShape.size()-1))) {
				// close shape
				airspaceShape.add(airspaceShape.get(0));
			}
			// The same list object is cleared by reset() right after this call, so a handler that
			// keeps the shape must copy it.
			handler.handle(airspaceName, airspaceClass, airspaceLow, airspaceHigh, airspaceShape);
		}
		reset();
	}

	private void reset() {
		airspaceName= null;
		airspaceClass= null;
		airspaceLow= null;
		airspaceHigh= null;
		mCenter= null;
		// Center and direction are cleared per airspace, so each airspace needs its own "V X="
		// before any arc or circle.
		mStep_direction= 1; // initialized  CW, 'V: D=-' specifies CCW
		airspaceShape.clear();
	}

	/**
	 * Returns null and logs when the text has no recognizable coordinate pair.
	 */
	private static LatLng parseCoordinates(final String coordinates) {
	LatLng ret= null;
	double lat,lon;
		final Matcher matcher = COORDINATES_PATTERN.matcher(coordinates.toUpperCase());
		if (matcher.find()) {
			lat= parseCoordinate(matcher.group(1));
			lon= parseCoordinate(matcher.group(3));
			if (matcher.group(2).equals("S"))
				lat*= -1.0;
			if (matcher.group(4).equals("W"))
				lon*= -1.0;
			ret= new LatLng(lat, lon);
		} else {
			LOGGER.severe("parseCoordinateString: Cannot parse coordinates: " + coordinates);
		}
		return ret;
	}

	/**
	 * Weights each colon-separated part by 60 to the power of minus its index: "48:30:36" gives 48
	 * + 30/60 + 36/3600 = 48.51; decimal minutes such as "48:30.6" also work.
	 */
	private static double parseCoordinate(final String coordinate) {
	double ret= 0.0;
		final String[] parts= coordinate.split(":");
		for (int i= 0; i< parts.length; ++i) {
			final double value= Double.parseDouble(parts[i].trim());
			ret+= value * Math.pow(1.0 / 60.0, i);
		}
		return ret;
	}

	private void parseCommand(final String cmd) {
		String variable, value;
		/** Parse command name as well as remaining arguments */
		final String pattern= "(AN|AC|AL|AH|DC|DA|DP|DB|V|SP|SB|\\*) +(.*)";
		Pattern regex= Pattern.compile(pattern);
		Matcher matcher=regex.matcher(cmd);
		if (matcher.find()) {
			final String command= matcher.group(1).toUpperCase();
			final String arguments= matcher.group(2).trim();
			/** Switch based on command name */
			switch (command) {
			case "AN": /** Airspace name */
				LOGGER.finest("parseCommand: Airspace Name");
				airspaceName= arguments;
				break;
			case "AC": /** Airspace Class */
				LOGGER.finest("parseCommand: Airspace Class");
				airspaceClass= arguments.toUpperCase().trim();
				break;
			case "AL":
				// parseAltitude throws on unknown units, and nothing here catches it, so one bad
				// AL or AH line ends the whole parse.
				airspaceLow = parseAltitude(arguments);
				break;
			case "AH":
				airspaceHigh= parseAltitude(arguments);
				break;
			case "*": { //comment
				LOGGER.finest("parseCommand: Comment");
			}
				break;
			/** Draw Point: DP */
			case "DP": { // draw point
				LOGGER.finest("parseCommand: Draw Point Commannd");
				// Captures only the leading run of digits, colons, dots, spaces and word
				// characters, so a trailing "* note" after the coordinates is ignored.
				final String coordinatePattern = "([\\d\\:\\. \\w]+)";
				regex=Pattern.compile(coordinatePattern);
				matcher=regex.matcher(arguments);
				if (matcher.find()) {
					final LatLng pos = parseCoordinates(matcher.group(1));
					appendPoint(pos);
					LOGGER.finest("Got a coordinate : " + pos);
				} else {
					LOGGER.severe("parseCommand: Problem parsing DP argument");
				}
			} break;
			/** Draw Circle */
			case "DC": { //draw circle
				LOGGER.finest("parseCommand: Draw Circle");
				// Converts nautical miles to meters: "DC 2.5" gives 2.5 × 1852 = 4630 m around the
				// current center.
				double radius= (Double.parseDouble(arguments)) * 1852.0;
				//Nautical Miles => meters
				appendCircle(radius);
			} break;
			/** Draw-Arc: uses current mCenter and provided radius */
			case "DA": {
				LOGGER.finest("parseCommand: Draw Arc command");
				// Expects radius, start angle and end angle, with whole-number angles: "DA
				// 3,270,90" gives a 5556 m arc from 270 to 90 in the current direction.
				final String threeArgsPattern="([\\d\\.]+)\\s*\\,\\s*([\\d]+)\\s*\\,\\s*([\\d]+)";
				regex=Pattern.compile(threeArgsPattern);
				matcher = regex.matcher(arguments);
				if (matcher.find()) {
					final double radius;
					final int start, end;
					radius= Double.parseDouble(matcher.group(1)) * 1852; //meters
					start= Integer.parseInt(matcher.group(2));
					end= Integer.parseInt(matcher.group(3));
	                appendArc(radius, start, end);
				} else {
					LOGGER.severe("parseCommand: Draw arc parameters not recognized");
				}
			} break;
			/** Draw-Between */
			case "DB": {
				LOGGER.finest("parseCommand: Draw between command");
				// The two endpoints are split at the comma; the arc's center comes from the last
				// "V X=" assignment.
				final String betweenPattern = "([\\d\\:\\. \\w]+) *, *([\\d\\:\\. \\w]+)";
				regex=Pattern.compile(betweenPattern);
				matcher= regex.matcher(arguments);
				if (matcher.find()) {
					final LatLng pos1 = parseCoordinates(matcher.group(1));
					final LatLng pos2 = parseCoordinates(matcher.group(2));
					LOGGER.finest("parseCommand: Got two coordinates : " + pos1 +" and " + pos2);
					if (pos1 != null && pos2 != null) {
						appendArc(pos1, pos2);
					} else {
						LOGGER.severe("parseCommand: Problem parsing draw between arguments : " + pos1 +" and " + pos2);
					}
				} else {
					LOGGER.severe("parseCommand: Problem parsing draw between arguments");
				}
			} break;
			/** Modifiers: direction D, center X */
			case "V": {
				LOGGER.finest("parseCommand: Variable assignment");
				variable= "";
				value= "";
				// The value keeps any spaces after "=", and it is compared exactly, so only a bare
				// "-" directly after "=" selects counter-clockwise; any other D value gives
				// clockwise.
				final String assignPattern = "([\\w]+)\\s*=([\\s\\w\\d\\:\\.\\+\\-]*)";
				regex=Pattern.compile(assignPattern);
				matcher=regex.matcher(arguments);
				if (matcher.find()) {
					variable = matcher.group(1).toUpperCase();
					value= matcher.group(2);
					if (variable.equals("D")) {
						LOGGER.finest(String.format("Direction command, sign: %s", value));
						if (value.equals("-")) {
							mStep_direction= -1;
						} else {
							mStep_direction= 1;
						}
					} else if (variable.equals("X")) {
						LOGGER.finest(String.format(
								"Variable assignment: %s identified, remaining arguments: %s",
								variable, value));
						final LatLng pos=parseCoordinates(value.toUpperCase());
						if (pos != null) {
							LOGGER.finest("Setting mCenter to: " + pos);
							mCenter= pos; //set Center/radius assignment
						} else {
							LOGGER.severe("parseCommand: Unsupported assignment...");
						}
					} else {
						LOGGER.fine("unhandled variable assignment: " + arguments);
					}
				} else {
					LOGGER.finest("parseCommand: Variable argument parsing error");
				}
			} break;
			default:
				LOGGER.finest("parseCommand: not recognized: " + command);
			}
		} else {
			LOGGER.severe("parseCommand: Cannot parse command: " + cmd);
		}
	}

	/**
	 * "FL95" becomes 9500 of type FL, GND or SFC become 0 AGL, and anything starting with UNL
	 * becomes FL 66000; otherwise a number is read, followed by unit tokens.
	 */
	private Altitude parseAltitude(final String altitude) {
		if (altitude.toUpperCase().startsWith("FL")) {
			return new Altitude(Integer.parseInt(altitude.substring(2).trim()) * 100,
					Altitude.Type.FL);
		}
		if (altitude.toUpperCase().equals("GND") || altitude.toUpperCase().equals("SFC")) {
			return new Altitude(0.0, Altitude.Type.AGL);
		}
		if (altitude.toUpperCase().startsWith("UNL")) {
			return new Altitude(66000.0, Altitude.Type.FL);
		}
		final Matcher matcher = Pattern.compile("([\\d]+) *(.*)").matcher(altitude);
		if(matcher.find()) {
			double value= Double.parseDouble(matcher.group(1));
			Altitude.Type type= Altitude.Type.MSL;
			for (final String token: Splitter.on(" ").omitEmptyStrings().split(matcher.group(2).toUpperCase())) {
				switch (token) {
				case "FT": break;
				// Meters are converted to feet: "1000 M" gives 1000 / 0.3048 ≈ 3280.8.
				case "M": value/= 0.3048; break;
				case "GND":
				case "AGL": type= Altitude.Type.AGL; break;
				case "MSL": case "AMSL": break;
				// Any unlisted token, such as a unit the switch does not know, rejects the whole
				// altitude.
				default: throw new IllegalArgumentException(altitude);
				}
			}
			return new Altitude(value, type);
		}
		throw new IllegalArgumentException(altitude);
	}

	/**
	 * Each shape element captures the center and direction current at append time, so a later "V
	 * X=" does not move arcs already added.
	 */
	private void appendArc(final double radius, final int from, final int to) {
		airspaceShape.add(new Arc(mCenter, radius, from, to, mStep_direction));
	}

	private void appendArc(final LatLng from, final LatLng to) {
		airspaceShape.add(new ArcBetween(mCenter, from, to, mStep_direction));
	}

	private void appendCircle(final double radius) {
		airspaceShape.add(new Circle(mCenter, radius));
	}

	private void appendPoint(final LatLng pos) {
		airspaceShape.add(pos);
	}

	/**
	 * With a null filter the processor receives every airspace; otherwise the anonymous handler
	 * forwards only those the filter accepts, and the processor's get() is read once parsing ends.
	 */
	public static <T> T parseCommands(final List<String> commands,
			final AirspaceFilter filter, final AirspaceProcessor<T> builder) {
		final AirspaceHandler handler;
		if (filter == null) {
			handler= builder;
		} else {
			handler= new AirspaceHandler() {
				@Override
				public void handle(final String name, final String clazz,
						final Altitude low, final Altitude high, final List<Object> shape) {
					if (filter.accept(name, clazz, low, high))
						builder.handle(name, clazz, low, high, shape);
				}
			};
		}
		new OpenAirParser(handler).parseCommands(commands);
		return builder.get();
	}

	public static void main(final String[] args) throws IOException {
		// Keeps only airspaces whose upper-cased names contain or start with the listed fragments.
		final AirspaceFilter airspaceFilter =
				(name, clazz, low, high) ->
						name.toUpperCase().contains("TMA LOWS 1")
					 || name.toUpperCase().contains("TMA LOWS 4")
					 || name.toUpperCase().contains("CTR LOWS")
					 || name.toUpperCase().contains("LP AIGEN")
					 || name.toUpperCase().startsWith("TRA SCHWARZENBERG")
					 || name.toUpperCase().startsWith("TRA GAISBERG")
					 || name.toUpperCase().startsWith("LP MATZ GLANEGG")
		;
		final KMLAirspaceBuilder kmlBuilder= new KMLAirspaceBuilder("Airspaces",
				AirspaceUtilities.EARTH, 100.0);
		// Each argument is an OpenAir file path, and its KML is written to the same path with
		// ".kml" appended.
		if (args.length != 0) {
			for(final String arg: args) {
				final File file= new File(arg + ".kml");
				KMLUtilities.marshal(parseCommands(loadCommands(
						Paths.get(arg)),
						airspaceFilter, kmlBuilder), file);
				System.out.println(file.getAbsolutePath());
			}
		} else {
			// With no arguments, the embedded resource is converted and written to the working
			// directory.
			final File file= new File("internal-airspaces.kml");
			KMLUtilities.marshal(parseCommands(loadCommands(), airspaceFilter, kmlBuilder), file);
			System.out.println(file.getAbsolutePath());
		}
	}

	/**
	 * Reads the classpath resource as UTF-8 and closes the reader once the lines are collected.
	 */
	private static List<String> loadCommands() throws IOException {
		try (final InputStreamReader reader = new InputStreamReader(OpenAirParser.class
				.getResourceAsStream("/openair_lo/embedded/"
						+ "lovv.desktop.strepla.openair.fixed.mod.plus.txt"), StandardCharsets.UTF_8)) {
			return CharStreams.readLines(reader);
		}
	}

	public static List<String> loadCommands(final Path path) throws IOException {
		// Files.lines decodes the file as UTF-8.
		return Files.lines(path).collect(Collectors.toList());
	}

	/**
	 * Parses the file and collects the airspaces that pass the filter.
	 */
	public static Set<Airspace> createAirspaces(final Path path, final AirspaceFilter filter)
			throws IOException {
		return parseCommands(loadCommands(path), filter, AirspaceCollector.create());
	}

	/**
	 * Same as the path overload, but reads the embedded resource.
	 */
	public static Set<Airspace> createAirspaces(final AirspaceFilter filter) throws IOException {
		return parseCommands(loadCommands(), filter, AirspaceCollector.create());
	}
}
