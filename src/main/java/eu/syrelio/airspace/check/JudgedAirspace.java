package eu.syrelio.airspace.check;

import java.util.Objects;

/**
 * Value pairing an airspace caption with its Judgement, as stored in judged ranges. Two instances
 * are equal when caption and judgement match, which lets list comparisons merge neighbouring
 * ranges.
 */
public class JudgedAirspace implements Judged {

	private final String caption;
	private final Judgement judgement;

	public JudgedAirspace(String caption, Judgement judgement, boolean important) {
		this.caption = caption;
		this.judgement = judgement;
	}

	@Override
	public Judgement getJudgement() {
		return judgement;
	}
	
	public String getCaption() {
		return caption;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JudgedAirspace)) {
			return false;
		}
		
		JudgedAirspace other = (JudgedAirspace) obj;
		
		if (!Objects.equals(judgement, other.judgement)
				|| !Objects.equals(caption, other.caption)) {
			return false;
		}
		
		return true;
	}

}
