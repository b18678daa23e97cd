/*
 * Holds one span of a flight, from and to, with the airspaces judged for that span.
 */
package eu.syrelio.airspace.check;

import java.util.LinkedList;
import java.util.List;

public class JudgedRange implements Judged
{
	private final int from;
	private final int to;
	private final List<JudgedAirspace> airspaces;

	public JudgedRange(int from, int to)
	{
		this(from, to, new LinkedList<>());
	}

	public JudgedRange(int from, int to, List<JudgedAirspace> airspaces)
	{
		this.from = from;
		this.to = to;
		this.airspaces = airspaces;
	}

	public int getFrom()
	{
		return from;
	}

	public int getTo()
	{
		return to;
	}

	public List<JudgedAirspace> getAirspaces()
	{
		return airspaces;
	}

	@Override public Judgement getJudgement()
	{
		// Only the first airspace's judgement counts, so the list order decides the result; a span
		// with no airspaces is OK.
		return airspaces.isEmpty() ? Judgement.OK : airspaces.get(0).getJudgement();
	}
}
