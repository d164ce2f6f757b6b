/*
 * Stand-in for the phone's MIDP runtime: plays one piece of media.
 */
package javax.microedition.media;

public interface Player {
    void realize() throws MediaException;

    /**
     * count is how many times the media plays in all, or -1 for without end.
     */
    void setLoopCount(int count);

    Control getControl(String controlType);

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();
}
