/*
 * Stand-in for the phone's MIDP runtime: anything that the display can show.
 */
package javax.microedition.lcdui;

public abstract class Displayable {
    Displayable() {
    }
}
