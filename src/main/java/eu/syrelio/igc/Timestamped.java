/*
 * A contract for records that report their time as a long value.
 */
package eu.syrelio.igc;

public interface Timestamped
{
	long getTime();
}
