/*
 * Stand-in for the phone's MIDP runtime: picks records for an enumeration. The game passes none.
 */
package javax.microedition.rms;

public interface RecordFilter {
}
