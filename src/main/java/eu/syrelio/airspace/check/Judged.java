package eu.syrelio.airspace.check;

/**
 * Common view of anything that carries a Judgement.
 */
public interface Judged {

	Judgement getJudgement();

}
