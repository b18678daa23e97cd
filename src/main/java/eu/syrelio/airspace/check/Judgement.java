/*
 * Verdict levels whose declaration order sets their natural ordering; each carries a colour
 * string.
 */
package eu.syrelio.airspace.check;

public enum Judgement
{
	OK("FF147800"),
	POSSIBLY_OK("FF14F0FF"),
	POSSIBLE_VIOLATION("FF1478FF"),
	VIOLATION("FF1400BE");

	private final String color;

	Judgement(String color)
	{
		this.color = color;
	}

	public String getColor()
	{
		return color;
	}
}
