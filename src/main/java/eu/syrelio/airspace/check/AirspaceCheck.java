/*
 * Splits an IGC track into index ranges labelled with the airspaces their fixes lie in, judges
 * those ranges and writes the result as KML. The constructor precomputes a circumcircle and a
 * gnomonic outline for each airspace. analyze then recursively halves the track by time, discards
 * airspaces whose altitude band or circle cannot be reached, and tests single fixes precisely only
 * while restricting candidates remain. The resulting range map feeds getJudgedFlight or judge, and
 * either createKML variant draws each range as a coloured placemark. main runs this over files or
 * directory trees, writes a .kml beside each IGC file and can bundle them into a .kmz.
 */
package eu.syrelio.airspace.check;

import static com.google.common.collect.Collections2.filter;
import static com.google.common.collect.Iterables.transform;
import static eu.syrelio.airspace.check.Judgement.OK;
import static java.util.Collections.unmodifiableCollection;
import static java.util.Collections.unmodifiableMap;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;

import de.micromata.opengis.kml.v_2_2_0.AltitudeMode;
import de.micromata.opengis.kml.v_2_2_0.Feature;
import de.micromata.opengis.kml.v_2_2_0.Folder;
import de.micromata.opengis.kml.v_2_2_0.Kml;
import de.micromata.opengis.kml.v_2_2_0.KmlFactory;
import de.micromata.opengis.kml.v_2_2_0.LineString;
import de.micromata.opengis.kml.v_2_2_0.Placemark;
import de.micromata.opengis.kml.v_2_2_0.Style;

import eu.syrelio.airspace.openair.Airspace;
import eu.syrelio.airspace.openair.AirspaceFilter;
import eu.syrelio.airspace.openair.AirspaceUtilities;
import eu.syrelio.airspace.openair.Circle;
import eu.syrelio.airspace.openair.OpenAirParser;
import eu.syrelio.geo.LatLng;
import eu.syrelio.igc.BRecord;
import eu.syrelio.igc.IGCFile;
import eu.syrelio.igc.IGCParser;
import eu.syrelio.igc.Timestamped;

import java.awt.Shape;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class AirspaceCheck {
	
	public static final String GREEN = "FF147800";
	public static final String YELLOW = "FF14F0FF";
	public static final String ORANGE = "FF1478FF";
	public static final String RED = "FF1400BE";

	/**
	 * Ordering.explicit ranks values by their position in this list, so POSSIBLE_VIOLATION
	 * compares lowest and OK highest; comparing a value that is not listed throws.
	 */
	public static final Ordering<Judgement> IMPORTANCE = Ordering.explicit(Judgement.POSSIBLE_VIOLATION, Judgement.VIOLATION,
			Judgement.POSSIBLY_OK, Judgement.OK);

	/**
	 * An inclusive span of track point indices. from is final because maps order ranges by it
	 * alone; to stays mutable so a range can be widened in place while it is a map key.
	 */
	public static class Range implements Serializable {

		private static final long serialVersionUID = 6548119393303083113L;
		
		public final int from;
		public int to;
		
		private Range(int from, int to) {
			this.from = from;
			this.to = to;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(from))
					.append(" - ")
					.append(to)
					.toString();
		}
		
	}

	private static final int DEFAULT_MAX_KMH = 100;
	private final Collection<Airspace> airspaces;
	/**
	 * Holds, for each airspace, a circle enclosing it; that circle's center is also the projection
	 * center of the matching gnomonic outline.
	 */
	private final Map<Airspace, Circle> airspacesCircumcircles;
	private final Map<Airspace, Shape> airspacesGnomonicPaths;
	/**
	 * Upper bound on speed, used to estimate how far the track can stray from its center fix; it
	 * is multiplied directly by differences of BRecord.getTime().
	 */
	private final double maxSpeed;

	public AirspaceCheck(Collection<Airspace> airspaces) {
		// Converts the default 100 km/h to metres per second: 100 / 3.6 ≈ 27.8.
		this(airspaces, DEFAULT_MAX_KMH / 3.6);
	}

	/**
	 * Both lookup maps are built once here and keyed by the given airspaces, so later lookups only
	 * find airspaces from this collection.
	 */
	public AirspaceCheck(Collection<Airspace> airspaces, double maxSpeed) {
		this.airspaces = unmodifiableCollection(airspaces);
		this.maxSpeed = maxSpeed;
		airspacesCircumcircles = unmodifiableMap(createCircumcircles(airspaces));
		airspacesGnomonicPaths = unmodifiableMap(createGnomonicPaths(airspacesCircumcircles));
	}

	/**
	 * Returns ranges that together cover every index from 0 to size - 1. A range maps to an empty
	 * set when no restricting airspace is involved, otherwise to every airspace containing its
	 * fix. An empty list yields an empty map.
	 */
	public Map<Range, Set<Airspace>> analyze(List<BRecord> trackPoints) {
		SortedMap<Range, Set<Airspace>> ranges = new TreeMap<>(Ordering.natural().onResultOf(range -> range.from));
		
		// The recursion emits ranges left to right, so a new range can only continue the last key.
		// It is merged when it starts right after that key and holds the same airspaces in the
		// same iteration order, e.g. 0-4 {} followed by 5-9 {} becomes 0-9 {}.
		analyze(trackPoints, 0, trackPoints.size() - 1, airspaces, range -> {
			if (ranges.isEmpty()) {
				ranges.put(range.getKey(), range.getValue());
			} else {
				Range last = ranges.lastKey();
				
				if ((last.to + 1) == range.getKey().from && Iterables.elementsEqual(ranges.get(last), range.getValue())) {
					// Widening to in place does not disturb the TreeMap, whose order depends only
					// on from.
					last.to = range.getKey().to;
				} else {
					ranges.put(range.getKey(), range.getValue());
				}
			}
		});
		
		return ranges;
	}

	/**
	 * Recursive step over the inclusive range from..to, using only the airspaces that survived the
	 * parent's filters, so deeper calls test fewer candidates.
	 */
	private void analyze(List<BRecord> trackPoints, int from, int to, Collection<Airspace> candidates, Consumer<Entry<Range, Set<Airspace>>> consumer) {
		if (to - from < 0) {
			return;
		}
		
		// Requires the fixes to be sorted by time. getCenterIndex returns a fix at or after the
		// midpoint time, so the time from the center to 'to' never exceeds the time from 'from' to
		// the center, and the one radius below covers both halves. When from equals to, the radius
		// is zero.
		int centerIndex = getCenterIndex(trackPoints, from, to);
		BRecord trackCenter = trackPoints.get(centerIndex);
		// maximum distance reachable from the center point within the range's time span
		double trackCircumcircleRadius = maxSpeed * (trackCenter.getTime() - trackPoints.get(from).getTime());
		// These hold the lowest and highest fix altitude in the range, compared below against the
		// airspace limits.
		int minAlt = Integer.MAX_VALUE;
		int maxAlt = Integer.MIN_VALUE;
		
		for (BRecord trackPoint : trackPoints.subList(from, to + 1)) {
			int alt = trackPoint.getAltitude();
			
			if (alt > maxAlt) {
				maxAlt = alt;
			}
			
			if (alt < minAlt) {
				minAlt = alt;
			}
		}
		
		List<Airspace> filteredCandidates = new LinkedList<>();
		
		for (Airspace airspace : candidates) {
			// Limits are converted from feet to metres (×0.3048) before being compared with fix
			// altitudes. An airspace is dropped only when its absolute floor lies above the
			// highest fix or its absolute ceiling below the lowest, so limits that are not
			// absolute never exclude it.
			if ((Airspace.isAbsolute(airspace.low) && (airspace.low.feet * 0.3048) > maxAlt)
					|| (Airspace.isAbsolute(airspace.high) && (airspace.high.feet * 0.3048) < minAlt)) {
				continue;
			}

			Circle airspacesCircumcircle = airspacesCircumcircles.get(airspace);
			
			// If the distance between centers exceeds the sum of both radii, the airspace circle
			// and the reachable circle cannot overlap, so no fix in the range can be inside.
			if (AirspaceUtilities.getMinimumDistanceBetween(airspacesCircumcircle.center, trackCenter.getLatLon()) > (
					airspacesCircumcircle.radius + trackCircumcircleRadius)) {
				continue;
			}
			
			filteredCandidates.add(airspace);
		}
		
		// With no restricting candidate, the whole range is reported as unrestricted without any
		// point-in-shape test; an empty candidate list counts as unrestricted too.
		if (containsNoRestricting(filteredCandidates)) {
			consumer.accept(new SimpleEntry<>(new Range(from, to), Collections.emptySet()));
		} else if (from == to) {
			Set<Airspace> involvedAirspaces = analyzePrecisely(trackPoints.get(from).getLatLon(),
					filteredCandidates);
			consumer.accept(new SimpleEntry<>(new Range(from, from),
					containsNoRestricting(involvedAirspaces) ? Collections.emptySet() : involvedAirspaces));
		} else {
			// centerIndex is greater than from here, so both halves are strictly smaller than the
			// range and the recursion ends at single fixes. The left half is visited first to keep
			// the emitted order.
			analyze(trackPoints, from, centerIndex - 1, filteredCandidates, consumer);
			analyze(trackPoints, centerIndex, to, filteredCandidates, consumer);
		}
	}

	/**
	 * Returns the candidates whose gnomonic outline, projected around that airspace's circumcircle
	 * center, contains the point. Candidates must be among the constructor's airspaces, since both
	 * maps are looked up by airspace.
	 */
	public Set<Airspace> analyzePrecisely(LatLng point, Collection<Airspace> candidates) {
		Set<Airspace> filteredCandidates = new HashSet<>();
		
		for (Airspace airspace : candidates) {
			if (AirspaceUtilities.contains(airspacesCircumcircles.get(airspace).center,
					airspacesGnomonicPaths.get(airspace), point)) {
				filteredCandidates.add(airspace);
			}
		}
		
		return filteredCandidates;
	}

	/**
	 * Always consults Judge.DEFAULT, whatever judge is later used to judge the ranges.
	 */
	private static boolean containsNoRestricting(Collection<Airspace> filteredCandidates) {
		if (filteredCandidates.isEmpty()) {
			return true;
		}
		
		for (Airspace airspace : filteredCandidates) {
			if (Judge.DEFAULT.isRestricted(airspace)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns a fix whose time equals the rounded midpoint, or else the first fix after it.
	 * Example: times 100 at from and 161 at to give 130.5, which rounds to 131. A fix at 131 is
	 * returned directly; otherwise the insertion point, the first fix later than 131, is returned.
	 */
	private int getCenterIndex(List<BRecord> trackPoints, int from, int to) {
		long centerTime = Math.round((trackPoints.get(from).getTime() + trackPoints.get(to).getTime()) / 2.0);
		
		// search after "from" only, so that fixes sharing a time still split the range
		int first = Math.min(from + 1, to);
		int centerIndex = Collections.binarySearch(trackPoints.subList(first, to + 1), new Timestamped() {

			@Override
			public long getTime() {
				return centerTime;
			}
			
		}, Ordering.natural().onResultOf(timestamped -> timestamped.getTime()));
		
		// A negative result encodes -(insertion point) - 1 within the sublist. Either way the
		// index is shifted back by first into the full list.
		return first + (centerIndex < 0 ? (-centerIndex - 1) : centerIndex);
	}

	/**
	 * ImmutableMap.Builder.build rejects duplicate keys, so the collection must not hold equal
	 * airspaces twice.
	 */
	public static Map<Airspace, Circle> createCircumcircles(Collection<Airspace> airspaces) {
		ImmutableMap.Builder<Airspace, Circle> airspacesBuilder = ImmutableMap.builder();
		
		for (Airspace airspace : airspaces) {
			Circle circle = AirspaceUtilities.createCircumcircle(airspace);
			airspacesBuilder.put(airspace, circle);
		}
		
		return airspacesBuilder.build();
	}

	/**
	 * Each outline is projected around the same center its circumcircle has, which is the center
	 * analyzePrecisely later passes along with the point.
	 */
	private static Map<Airspace, Shape> createGnomonicPaths(Map<Airspace, Circle> airspacesCircumcircles) {
		Map<Airspace, Shape> result = new HashMap<>();
		
		for (Entry<Airspace, Circle> entry : airspacesCircumcircles.entrySet()) {
			Airspace airspace = entry.getKey();
			result.put(airspace, AirspaceUtilities.createGnomonicPath(entry.getValue().center, airspace));
		}
		
		return result;
	}

	/**
	 * Arguments are files or directories plus the flags --zip and --all. Every .igc file below
	 * each path is checked and gets a .kml beside it. With --zip, the features of one argument are
	 * collected into a folder and written as <path>.kmz.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		AirspaceCheck checker = new AirspaceCheck(OpenAirParser.createAirspaces(
				(name, clazz, low, high) -> AirspaceFilter.EXCLUDE_TMA_AREA_AND_FIS_SECTORS.accept(name, clazz, low, high)
					&& !name.startsWith("TRA GAISBERG")));
		Judge judge = Judge.DEFAULT;

		Predicate<String> zipOptionFilter = it -> it.equalsIgnoreCase("--zip");
		Predicate<String> allOptionFilter = it -> it.equalsIgnoreCase("--all");
		Predicate<String> anyOptionFilter = zipOptionFilter.or(allOptionFilter);
		boolean zipOption = Arrays.stream(args).anyMatch(zipOptionFilter);
		// --all only takes effect together with --zip, which also keeps the null kmls list below
		// from being touched without --zip.
		boolean allOption = zipOption && Arrays.stream(args).anyMatch(allOptionFilter);
		
		Arrays.stream(args)
				.filter(anyOptionFilter.negate())
				.map(s -> Paths.get(s))
				.forEachOrdered(source -> {
			String kmzName = source.getFileName().toString();
			Kml root;
			List<Feature> kmls;
			if (zipOption) {
				root = KmlFactory.createKml();
				// Only this folder's feature list is filled; each IGC file's top-level feature is
				// added into it.
				kmls = root.createAndSetFolder().withName(kmzName).getFeature();
			} else {
				root = null;
				kmls = null;
			}
			
			try {
				Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
					
					@Override
					public FileVisitResult visitFile(Path file,
							BasicFileAttributes attrs) throws IOException {
						if (file.getFileName().toString().toLowerCase().endsWith(".igc")) {
							Kml kml = checkIgcFileAndCreateKml(checker, judge, file);
							// null means a .kml already existed and was skipped; with --all that
							// existing file is read back so the archive still includes it.
							if (kml == null) {
								if (allOption) {
									kmls.add(Kml.unmarshal(new File(
											new StringBuilder(file.toString()).append(".kml")
												.toString()))
											.getFeature());
								}
							} else if (zipOption) {
								kmls.add(kml.getFeature());
							}
						}
						
						return super.visitFile(file, attrs);
					}
				});
				
				// No .kmz is written when no IGC file produced or reused a KML.
				if (zipOption && !kmls.isEmpty()) {
					root.marshalAsKmz(new StringBuilder(source.toAbsolutePath().toString()).append(".kmz").toString());
					System.out.println(new StringBuilder("Wrote ").append(source.toAbsolutePath().toString()).append(".kmz").toString());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Returns null without parsing when <igc>.kml already exists, so reruns only process files
	 * without one. Otherwise it judges with every airspace treated as active, writes the KML and
	 * returns it.
	 */
	private static Kml checkIgcFileAndCreateKml(AirspaceCheck checker, Judge judge, Path path)
			throws FileNotFoundException, IOException {
		System.out.println(path);
		
		File kmlFile = new File(new StringBuilder(path.toString()).append(".kml").toString());
		
		if (kmlFile.exists()) {
			System.out.println(new StringBuilder("\tSkipping ").append(kmlFile).toString());
			return null;
		}
		
		IGCFile igcFile = IGCParser.parse(path);
		List<BRecord> trackPoints = igcFile.getTrackPoints();
		Map<Range, Set<Airspace>> ranges = checker.analyze(trackPoints);
		
		JudgedFlight judgedFlight = getJudgedFlight(ranges, it -> true, judge);
		System.out.println(new StringBuilder("=> ").append(judgedFlight.getJudgement()).toString());
		Kml kml = createKML(path.getFileName().toString(), trackPoints, judgedFlight, true);
		
		try (FileOutputStream fos = new FileOutputStream(kmlFile)) {
			kml.marshal(fos);
		}
		
		return kml;
	}

	/**
	 * Judges each range with judge.judge over its active airspaces. Consecutive OK ranges are
	 * collected into one placemark that spans them and carries the union of their airspaces; every
	 * other range is drawn on its own. The worst judgement colours the folder's list background.
	 */
	public static Kml createKML(String name, List<BRecord> trackPoints, Map<Range, Set<Airspace>> ranges, Judge judge, Predicate<Airspace> isActive, boolean hideIfOK) {
		Kml kml = KmlFactory.createKml();
		Folder track = kml.createAndSetFolder().withName(name);
		Judgement worstJudgement = OK;
		Entry<Range, Set<Airspace>> okRange = null;
		
		for (Entry<Range, Set<Airspace>> range : ranges.entrySet()) {
			Judgement judgement = judge.judge(range.getValue(), isActive);
			
			if (judgement == OK) {
				if (okRange == null) {
					// Copies the range and its set so that widening the OK run never mutates the
					// caller's map keys or sets.
					okRange = new SimpleEntry<>(new Range(range.getKey().from, range.getKey().to), new HashSet<>(range.getValue()));
				} else {
					okRange.getKey().to = range.getKey().to;
					okRange.getValue().addAll(range.getValue());
				}
			} else {
				if (okRange != null) {
					drawRange(track, trackPoints, okRange.getKey().from, okRange.getKey().to,
							OK.getColor(), okRange.getValue(), isActive);
					okRange = null;
				}
				
				drawRange(track, trackPoints, range.getKey().from, range.getKey().to,
						judgement.getColor(), range.getValue());
			}
			
			// "Worst" here means the later constant in Judgement's declaration order, which enum
			// natural ordering follows.
			worstJudgement = Ordering.natural().max(worstJudgement, judgement);
		}
		
		if (okRange != null) {
			drawRange(track, trackPoints, okRange.getKey().from, okRange.getKey().to,
					OK.getColor(), okRange.getValue(), isActive);
		}
		
		System.out.println(new StringBuilder("\t").append(worstJudgement).toString());
		// Keeps the colour's last six characters and puts 50 in front, replacing its first two,
		// which hold the alpha in KML's aabbggrr form.
		track.createAndAddStyle().createAndSetListStyle().setBgColor(
				new StringBuilder("50").append(worstJudgement.getColor().substring(2)).toString());
		
		if (hideIfOK && worstJudgement == OK) {
			hide(track);
		}
		
		return kml;
	}
	
	/**
	 * For each range, sorts the active airspaces by judge.order() and then by name, and takes them
	 * in that order up to and including the first absolute one. If these disagree on isAllowed,
	 * the range lists all of them, otherwise only the last. Adjacent ranges with an equal
	 * judgement and equal airspace lists are merged into one.
	 */
	public static JudgedFlight getJudgedFlight(Map<Range, Set<Airspace>> ranges, Predicate<Airspace> isActive, Judge judge) {
		JudgedFlight judgedFlight = new JudgedFlight();
		
		for (Entry<Range, Set<Airspace>> rangesEntry: ranges.entrySet()) {
			Range range = rangesEntry.getKey();
			// The TreeSet treats two airspaces that tie on both order() and name as one, keeping
			// only the first.
			SortedSet<Airspace> orderedAirspaces = rangesEntry.getValue().stream()
					.filter(isActive)
					.collect(Collectors.toCollection(() -> new TreeSet<>(
							judge.order().thenComparing(airspace -> airspace.name))));
			List<Airspace> crucialAirspaces = new LinkedList<>();
			boolean ambiguous = false;

			for (Airspace airspace : orderedAirspaces) {
				if (!crucialAirspaces.isEmpty()) {
					// Each airspace is compared with the first one, so any disagreement sets the
					// flag for the rest of the range.
					ambiguous |= judge.isAllowed(airspace) ^ judge.isAllowed(crucialAirspaces.get(0));
				}
				
				crucialAirspaces.add(airspace);
				
				// An absolute airspace ends the list, so airspaces ordered after it are ignored.
				if (airspace.isAbsolute()) {
					break;
				}
			}
			
			JudgedRange judgedRange = new JudgedRange(range.from, range.to);
			
			if (ambiguous) {
				for (Airspace airspace : crucialAirspaces) {
					judgedRange.getAirspaces().add(new JudgedAirspace(airspace.toString(), judge.judge(airspace), true));
				}
			} else if (!crucialAirspaces.isEmpty()) {
				// Without disagreement, the last collected airspace (the absolute one, if reached)
				// stands for the range.
				Airspace airspace = crucialAirspaces.get(crucialAirspaces.size() - 1);
				judgedRange.getAirspaces().add(new JudgedAirspace(airspace.toString(), judge.judge(airspace), true));
			}
			
			List<JudgedRange> judgedRanges = judgedFlight.getRanges();
			
			if (judgedRanges.isEmpty()) {
				judgedRanges.add(judgedRange);
			} else {
				JudgedRange previous = judgedRanges.get(judgedRanges.size() - 1);
				
				// Merging replaces the previous entry with one that runs from its start to the
				// current end, e.g. 0-9 and 10-14 with the same single airspace become 0-14.
				// JudgedAirspace equality compares caption and judgement.
				if (equalByResultOf(previous, judgedRange, JudgedRange::getJudgement)) {
					if (equalByResultOf(previous, judgedRange, JudgedRange::getAirspaces)) {
						judgedRanges.remove(judgedRanges.size() - 1);
						judgedRanges.add(new JudgedRange(previous.getFrom(), judgedRange.getTo(),
								previous.getAirspaces()));
					} else {
						judgedRanges.add(judgedRange);
					}
				} else {
					judgedRanges.add(judgedRange);
				}
			}
		}
		
		return judgedFlight;
	}

	/**
	 * Objects.equals treats two null results as equal.
	 */
	private static <T> boolean equalByResultOf(T a, T b, Function<T, ?> extractor) {
		return Objects.equals(extractor.apply(a), extractor.apply(b));
	}

	/**
	 * Keeps first's order and appends the items of second not already present; contains scans the
	 * list, so the cost grows with the product of both sizes.
	 */
	private static <T> List<T> mergeUnique(List<T> first, List<T> second) {
		List<T> result = new LinkedList<>(first);
		
		for (T item : second) {
			if (!result.contains(item)) {
				result.add(item);
			}
		}
		
		return result;
	}

	public static Kml createKML(String name, List<BRecord> trackPoints, JudgedFlight flight) {
		return createKML(name, trackPoints, flight, false);
	}
	
	/**
	 * Draws one placemark per judged range, labelled with the joined captions or "unrestricted
	 * airspace", and colours the folder by the flight's overall judgement.
	 */
	public static Kml createKML(String name, List<BRecord> trackPoints, JudgedFlight flight, boolean hideIfOK) {
		Kml kml = KmlFactory.createKml();
		Folder track = kml.createAndSetFolder().withName(name);
		track.createAndAddStyle().createAndSetListStyle().setBgColor(
				new StringBuilder("50")
						.append(flight.getJudgement().getColor().substring(2))
						.toString());
		
		for (JudgedRange range : flight.getRanges()) {
			drawRange(track, trackPoints, range.getFrom(), range.getTo(),
					range.getJudgement().getColor(),
					range.getAirspaces().isEmpty() ? "unrestricted airspace"
							: Joiner.on(" | ").join(transform(range.getAirspaces(), JudgedAirspace::getCaption)));
		}
		
		if (hideIfOK && flight.getJudgement() == Judgement.OK) {
			hide(track);
		}
		
		return kml;
	}
	
	/**
	 * Judges airspaces using a judge, returns a sorted map of sorted judgements.
	 * 
	 * @param ranges		mapping of ranges to airspaces
	 * @param judge			a judge
	 * @param isActive		predicate which returns true if an airspace is active by timetable or permanently
	 * @return				mapping of ranges to judgements of airspaces
	 */
	public static SortedMap<Range, SortedMap<Airspace, Judgement>> judge(
			Map<Range, Set<Airspace>> ranges,
			Judge judge,
			Predicate<Airspace> isActive
	) {
		ImmutableSortedMap.Builder<Range, SortedMap<Airspace, Judgement>> resultBuilder = ImmutableSortedMap.orderedBy(
				Ordering.natural().onResultOf(range -> range.from)
		);
		
		// Keys come from a set, so the merge function only fires when the TreeMap comparator ties
		// two distinct airspaces on order() and name. The result builder likewise rejects two
		// ranges with the same from at build time.
		for (var range : ranges.entrySet()) {
			resultBuilder.put(
					range.getKey(),
					range.getValue().stream()
						.filter(isActive)
						.collect(
							Collectors.toMap(
								Function.identity(),
								judge::judge,
								(v1, v2) -> {
									throw new RuntimeException(String.format("Duplicate key for values %s and %s", v1, v2));
								},
								() -> new TreeMap<>(judge.order().thenComparing(airspace -> airspace.name))
							)
						)
			);
		}

		return resultBuilder.build();
	}

	/**
	 * Clears visibility on the feature and, for folders, recursively on every nested feature, so
	 * the whole subtree starts hidden.
	 */
	private static void hide(Feature feature) {
		feature.setVisibility(false);
		
		if (feature instanceof Folder) {
			((Folder) feature).getFeature().forEach(AirspaceCheck::hide);
		}
	}

	private static void drawRange(Folder track, List<BRecord> trackPoints, int from, int to, String color,
			Collection<Airspace> airspaces,
			Predicate<Airspace> isActive) {
		// Collections2.filter returns a live filtered view rather than a copy, so only active
		// airspaces appear in the label.
		drawRange(track, trackPoints, from, to, color, filter(airspaces, airspace -> isActive.test(airspace)));
	}
	
	private static void drawRange(Folder track, List<BRecord> trackPoints, int from, int to, String color,
			Collection<Airspace> airspaces) {
		drawRange(track, trackPoints, from, to, color,
				airspaces.isEmpty() ? "unrestricted airspace"
						: Joiner.on(" | ").join(transform(airspaces, airspace -> airspace.name)));
	}
	
	public static void drawRange(Folder track, List<BRecord> trackPoints, int from, int to, String color,
			String involvedAirspaces) {
		// The name reads "<count> x <airspaces>", where count is to - from + 1, e.g. "5 x ..." for
		// indices 5 to 9.
		Placemark trackPart = track.createAndAddPlacemark()
				.withName(new StringBuilder(String.valueOf(to - from + 1))
						.append(" x ")
						.append(involvedAirspaces)
						.toString());
		
		if (from != to) {
			// A range of several fixes becomes a line of width 3 at absolute altitude; KML
			// coordinates go longitude, latitude, altitude.
			trackPart.createAndAddStyle().createAndSetLineStyle().withWidth(3).withColor(color);

			LineString linearRing = trackPart.createAndSetLineString()
					.withAltitudeMode(AltitudeMode.ABSOLUTE)
					.withTessellate(false);
			
			for (int p = from; p <= to; p++) {
				BRecord trackPoint = trackPoints.get(p);
				LatLng point = trackPoint.getLatLon();
				linearRing.addToCoordinates(point.lng, point.lat, trackPoint.getAltitude());
			}
		} else {
			// A single fix becomes a half-size dot icon with its label scaled to zero, so the name
			// shows only in the placemark list.
			BRecord trackPoint = trackPoints.get(from);
			Style style = trackPart.createAndAddStyle();
			style.createAndSetIconStyle()
					.withIcon(KmlFactory.createIcon().withHref("http://maps.google.com/mapfiles/kml/shapes/shaded_dot.png"))
					.withScale(.5)
					.withColor(color);
			style.createAndSetLabelStyle().withScale(0);

			LatLng point = trackPoint.getLatLon();
			trackPart.createAndSetPoint()
					.withAltitudeMode(AltitudeMode.ABSOLUTE)
					.addToCoordinates(point.lng, point.lat, trackPoint.getAltitude());
		}
	}

}
