/*
 * Stand-in for the phone's MIDP runtime: walks the records of a store.
 */
package javax.microedition.rms;

public interface RecordEnumeration {
    byte[] nextRecord() throws RecordStoreException;
}
