/*
 * Checks Judge.DEFAULT on single airspaces, where the CTR, R, W and flight-level class e cases get
 * four different verdicts. It also checks lists, where the highest-ranked airspace that passes the
 * filter decides.
 */
package eu.syrelio.airspace.check;

import static eu.syrelio.airspace.check.Judgement.OK;
import static eu.syrelio.airspace.check.Judgement.POSSIBLE_VIOLATION;
import static eu.syrelio.airspace.check.Judgement.POSSIBLY_OK;
import static eu.syrelio.airspace.check.Judgement.VIOLATION;
import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.syrelio.airspace.openair.Airspace;
import eu.syrelio.geo.Altitude;

import java.util.List;

import org.junit.jupiter.api.Test;

public class PGJudgeTest {

	/**
	 * GND is 0 ft AGL; the other two are a 4500 ft MSL and a 2000 ft AGL ceiling.
	 */
	private static final Altitude GND = new Altitude(0, Altitude.Type.AGL);
	private static final Altitude MSL = new Altitude(4500, Altitude.Type.MSL);
	private static final Altitude AGL = new Altitude(2000, Altitude.Type.AGL);

	@Test
	public void judgesByClassLimitsAndRanking() {
		Judge judge = Judge.DEFAULT;
		Airspace ctr = new Airspace("CTR LOWS", "CTR", GND, MSL, List.of());
		Airspace restricted = new Airspace("LP MATZ", "R", GND, AGL, List.of());
		Airspace tra = new Airspace("TRA GAISBERG", "W", GND, AGL, List.of());
		Airspace e = new Airspace("E", "e", new Altitude(9500, Altitude.Type.FL), new Altitude(12500, Altitude.Type.FL), List.of());

		assertEquals(VIOLATION, judge.judge(ctr));
		assertEquals(POSSIBLE_VIOLATION, judge.judge(restricted));
		assertEquals(POSSIBLY_OK, judge.judge(tra));
		assertEquals(OK, judge.judge(e));

		// TRA, G and W rank first, then CTR, TMZ and RMZ, then the rest
		assertEquals(POSSIBLY_OK, judge.judge(List.of(restricted, ctr, tra), airspace -> true));
		assertEquals(VIOLATION, judge.judge(List.of(restricted, ctr), airspace -> true));
		// Filtering out ctr leaves restricted alone, so its POSSIBLE_VIOLATION decides.
		assertEquals(POSSIBLE_VIOLATION, judge.judge(List.of(restricted, ctr), airspace -> airspace != ctr));
		// A list the filter empties is judged OK.
		assertEquals(OK, judge.judge(List.of(ctr), airspace -> false));
	}
}
