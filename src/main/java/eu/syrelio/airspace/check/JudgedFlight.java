/*
 * Rates a whole flight as the worst judgement among its ranges, using the Judgement declaration
 * order; a flight without ranges is OK.
 */
package eu.syrelio.airspace.check;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class JudgedFlight implements Judged
{
	private final List<JudgedRange> ranges;

	public JudgedFlight()
	{
		this(new LinkedList<>());
	}

	public JudgedFlight(List<JudgedRange> ranges)
	{
		this.ranges = ranges;
	}

	@Override public Judgement getJudgement()
	{
		return ranges.stream().map(Judged::getJudgement).max(Comparator.naturalOrder()).orElse(Judgement.OK);
	}

	public List<JudgedRange> getRanges()
	{
		return ranges;
	}
}
