/*
 * Decides whether an airspace is allowed and how airspaces are ranked, and derives Judgements from
 * that. judge over a collection judges only the first active airspace by order(), or returns OK
 * when none is active.
 */
package eu.syrelio.airspace.check;

import eu.syrelio.airspace.openair.Airspace;

import java.util.Collection;
import java.util.Comparator;
import java.util.function.Predicate;

public interface Judge {
	
	public static final Judge DEFAULT = new PGJudge();

	boolean isAllowed(Airspace airspace);

	default boolean isRestricted(Airspace airspace) {
		return !isAllowed(airspace);
	}
	
	Comparator<Airspace> order();

	/**
	 * Empty or fully inactive input yields OK.
	 */
	default Judgement judge(Collection<Airspace> airspaces, Predicate<Airspace> isActive) {
		return airspaces.stream()
				.filter(isActive)
				.min(order())
				.map(this::judge)
				.orElse(Judgement.OK);
	}

	/**
	 * Maps allowed and absolute to four outcomes: allowed gives OK or POSSIBLY_OK, restricted
	 * gives VIOLATION or POSSIBLE_VIOLATION, and the first of each pair applies when the airspace
	 * is absolute.
	 */
	default Judgement judge(Airspace airspace) {
		if (isAllowed(airspace)) {
			return airspace.isAbsolute() ? Judgement.OK : Judgement.POSSIBLY_OK;
		}
		
		return airspace.isAbsolute() ? Judgement.VIOLATION : Judgement.POSSIBLE_VIOLATION;
	}

}
