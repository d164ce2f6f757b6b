/*
 * Stand-in for the phone's MIDP runtime: makes players. Every stream is read as MIDI, the game's
 * music.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;

public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        try {
            // the MIDI reader looks ahead and resets, so the stream must support mark
            return new MidiPlayer(MidiSystem.getSequence(new BufferedInputStream(stream)));
        } catch (InvalidMidiDataException e) {
            throw new MediaException(e.toString());
        }
    }
}
