/*
 * Stand-in for the phone's MIDP runtime: the MIDlet that the phone starts, pauses and destroys.
 */
package javax.microedition.midlet;

public abstract class MIDlet {
    protected MIDlet() {
    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional);
}
