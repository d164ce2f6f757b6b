/*
 * Stand-in for the phone's MIDP runtime: a control that a player hands out by name.
 */
package javax.microedition.media;

public interface Control {
}
