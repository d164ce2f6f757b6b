/*
 * Stand-in for the phone's MIDP runtime: a media error.
 */
package javax.microedition.media;

public class MediaException extends Exception {
    public MediaException(String reason) {
        super(reason);
    }
}
