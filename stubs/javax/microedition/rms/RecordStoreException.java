/*
 * Stand-in for the phone's MIDP runtime: a record store error.
 */
package javax.microedition.rms;

/**
 * Unlike MIDP, this stub has no no-argument constructor.
 */
public class RecordStoreException extends Exception {
    public RecordStoreException(String message) {
        super(message);
    }
}
