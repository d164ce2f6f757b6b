/*
 * Stand-in for the phone's MIDP runtime: a record store error.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {
    public InvalidRecordIDException(String message) {
        super(message);
    }
}
