/*
 * Holds one airspace in final fields: name, class, lower and upper altitude, and its outline as a
 * list of objects.
 */
package eu.syrelio.airspace.openair;

import eu.syrelio.geo.Altitude;

import java.io.Serializable;
import java.util.List;

public class Airspace implements Serializable
{
	private static final long serialVersionUID = 1969093883957853536L;

	public final String name;
	public final String clazz;
	public final Altitude low;
	public final Altitude high;
	/**
	 * The outline is transient, so after Java deserialization it is null.
	 */
	public final transient List<Object> shape;

	public Airspace(String name, String clazz, Altitude low, Altitude high, List<Object> shape)
	{
		this.name = name;
		this.clazz = clazz;
		this.low = low;
		this.high = high;
		this.shape = shape;
	}

	public boolean isAbsolute()
	{
		if (isAbsolute(low) && isAbsolute(high))
		{
			return true;
		}
		return false;
	}

	/**
	 * Only an AGL altitude above zero is relative; a ground bound (AGL, 0 feet) counts as
	 * absolute, as does any other type.
	 */
	public static boolean isAbsolute(Altitude alt)
	{
		if (alt.type == Altitude.Type.AGL && alt.feet != 0.0)
		{
			return false;
		}
		return true;
	}

	@Override public String toString()
	{
		return name + " [" + clazz + "] (" + low + " - " + high + ")";
	}
}
