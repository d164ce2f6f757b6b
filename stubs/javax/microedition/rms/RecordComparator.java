/*
 * Stand-in for the phone's MIDP runtime: orders records in an enumeration. The game passes none.
 */
package javax.microedition.rms;

public interface RecordComparator {
}
