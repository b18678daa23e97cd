/*
 * Airspace handler that also supplies the result built from its calls.
 */
package eu.syrelio.airspace.openair;

import java.util.function.Supplier;

public interface AirspaceProcessor<T> extends AirspaceHandler, Supplier<T>
{
}
