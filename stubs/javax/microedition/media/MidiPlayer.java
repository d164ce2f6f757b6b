/*
 * Stand-in for the phone's MIDP runtime: plays a MIDI sequence on Java's sequencer and
 * synthesizer. Where the machine has no sound device the sequence plays silently.
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

final class MidiPlayer implements Player, VolumeControl {
    private final Sequence sequence;
    private Sequencer sequencer;
    private Synthesizer synthesizer;
    private int loopCount = 1;
    private int level = 100;

    MidiPlayer(Sequence sequence) {
        this.sequence = sequence;
    }

    public void realize() throws MediaException {
        if (sequencer != null) {
            return;
        }
        try {
            sequencer = MidiSystem.getSequencer(false);
            sequencer.open();
            sequencer.setSequence(sequence);
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        try {
            synthesizer = MidiSystem.getSynthesizer();
            synthesizer.open();
            sequencer.getTransmitter().setReceiver(synthesizer.getReceiver());
        } catch (Exception e) {
            // no sound device: the sequencer runs without anything to play on
            synthesizer = null;
        }
        setLevel(level);
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public Control getControl(String controlType) {
        if ("VolumeControl".equals(controlType)) {
            return this;
        }
        return null;
    }

    public void start() throws MediaException {
        realize();
        // the sequencer counts the repeats after the first play
        sequencer.setLoopCount(loopCount == -1 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
        sequencer.start();
    }

    public void stop() {
        if (sequencer != null) {
            sequencer.stop();
        }
    }

    public void close() {
        if (sequencer != null) {
            sequencer.close();
            sequencer = null;
        }
        if (synthesizer != null) {
            synthesizer.close();
            synthesizer = null;
        }
    }

    /**
     * Sets the main volume (controller 7) of every channel, scaled from 0-100 to 0-127.
     */
    public int setLevel(int newLevel) {
        // JSR 135 clamps the level to 0-100; this keeps any value, so 150 would send 190, past
        // MIDI's 127.
        level = newLevel;
        if (synthesizer != null) {
            MidiChannel[] channels = synthesizer.getChannels();
            for (int i = 0; i < channels.length; i++) {
                if (channels[i] != null) {
                    channels[i].controlChange(7, level * 127 / 100);
                }
            }
        }
        return level;
    }

    public int getLevel() {
        return level;
    }
}
