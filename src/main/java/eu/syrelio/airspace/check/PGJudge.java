/*
 * Decides which airspace classes are allowed and ranks airspaces by testing each one against an
 * ordered list of predicates.
 */
package eu.syrelio.airspace.check;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import eu.syrelio.airspace.openair.Airspace;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Predicate;

public class PGJudge implements Judge
{
	/**
	 * Order matters: class G or W, or a name starting with TRA, ranks 1; class CTR, TMZ or RMZ
	 * ranks 2.
	 */
	private static final ImmutableList<Predicate<Airspace>> AIRSPACE_RANKING = ImmutableList.<Predicate<Airspace>>builder()
			.add(a -> a.clazz.equalsIgnoreCase("G") || a.clazz.equalsIgnoreCase("W") || a.name.toUpperCase().startsWith("TRA"))
			.add(a -> ImmutableSet.of("CTR", "TMZ", "RMZ").contains(a.clazz.toUpperCase()))
			.build();

	private static final Set<String> ALLOWED = ImmutableSet.of("E", "G", "W", "Q");

	@Override public boolean isAllowed(Airspace airspace)
	{
		return ALLOWED.contains(airspace.clazz.toUpperCase());
	}

	@Override public Comparator<Airspace> order()
	{
		return (a, b) -> Comparator.<Integer>naturalOrder().compare(rank(a), rank(b));
	}

	/**
	 * Returns the position of the first matching test, else Integer.MAX_VALUE; e.g. class "cTr"
	 * gives 2 and class "D" gives MAX_VALUE, so it sorts last. A null class throws
	 * NullPointerException.
	 */
	private static int rank(Airspace airspace)
	{
		int rank = 1;
		for(Predicate<Airspace> predicate : AIRSPACE_RANKING)
		{
			if(predicate.test(airspace))
			{
				return rank;
			}
			rank++;
		}
		return Integer.MAX_VALUE;
	}
}
