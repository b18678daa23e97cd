/*
 * Stores an altitude in feet with its reference type and turns it into display text. Flight levels
 * show hundreds of feet, zero above ground shows as GND, and anything else is converted to metres.
 */
package eu.syrelio.geo;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Altitude implements Serializable
{
	private static final long serialVersionUID = -412438346844347938L;

	public enum Type
	{
		AGL, // Above Ground Level
		MSL, // Mean Sea Level
		FL   // Flight Level (aka. Above Standard Level)
	}

	/**
	 * German grouping puts a dot between thousands, and zero fraction digits rounds every value to
	 * a whole number.
	 */
	private static final NumberFormat NUMBER_FORMAT = DecimalFormat.getNumberInstance(Locale.GERMAN);

	static
	{
		NUMBER_FORMAT.setGroupingUsed(true);
		NUMBER_FORMAT.setMaximumFractionDigits(0);
	}

	public final double feet;

	public final Type type;

	public Altitude(double feet, Type type)
	{
		this.feet = feet;
		this.type = type;
	}

	@Override
	public String toString()
	{
		if (type == Type.FL)
		{
			// Example: 9500 feet gives 95 and prints "FL 95".
			return type + " " + NUMBER_FORMAT.format(feet / 100);
		}
		else if (type == Type.AGL && feet == 0)
		{
			return "GND";
		}
		else
		{
			// 0.3048 converts feet to metres, so 10000 feet MSL prints "3.048m MSL".
			return NUMBER_FORMAT.format(feet * 0.3048) + "m " + type;
		}
	}
}
