/*
 * Gathers airspaces into a collection supplied by the caller. Each handle call turns the fields
 * into an airspace through createAirspace and adds it, and get returns that same live collection.
 */
package eu.syrelio.airspace.openair;

import com.google.common.collect.ImmutableList;

import eu.syrelio.geo.Altitude;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AirspaceCollector<A extends Airspace, C extends Collection<A>> implements AirspaceProcessor<C>
{
	private final C collection;

	protected AirspaceCollector(C collection)
	{
		this.collection = collection;
	}

	protected abstract A createAirspace(String name, String clazz, Altitude low, Altitude high, List<Object> shape);

	@Override public void handle(String name, String clazz, Altitude low, Altitude high, List<Object> shape)
	{
		collection.add(createAirspace(name, clazz, low, high, shape));
	}

	@Override public C get()
	{
		return collection;
	}

	/**
	 * The default factory copies the outline with ImmutableList.copyOf, so later changes to the
	 * caller's list do not reach the stored airspace.
	 */
	public static <C extends Collection<Airspace>> AirspaceCollector<Airspace, C> create(C collection)
	{
		return new AirspaceCollector<Airspace, C>(collection)
		{
			@Override protected Airspace createAirspace(String name, String clazz, Altitude low, Altitude high, List<Object> shape)
			{
				return new Airspace(name, clazz, low, high, ImmutableList.copyOf(shape));
			}
		};
	}

	/**
	 * Airspace does not override equals or hashCode, so this set keeps every instance, even ones
	 * with equal fields, in no fixed order.
	 */
	public static AirspaceCollector<Airspace, Set<Airspace>> create()
	{
		return create(new HashSet<>());
	}
}
