import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Lifelimit extends MIDlet {
    private static Lifelimit instance;

    public Lifelimit() {
        // Each new Lifelimit replaces the instance, so getInstance gives the one made last.
        instance = this;
    }

    public static Lifelimit getInstance() {
        return instance;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    protected void pauseApp() {
    }

    /**
     * Stops the canvas and its music, then saves the music volume as the first record of GEN4, the
     * store that GameCanvas reads at start. Once it exists the opening can be skipped.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas canvas = (GameCanvas) GameCanvas.getInstance();
        canvas.halt();
        canvas.stopMusic();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The volume goes out as a 4-byte int, the only thing in the record.
            dos.writeInt(canvas.musicVolume);
            dos.close();
            byte[] data = baos.toByteArray();
            // With true, GEN4 is created on the first close, when nothing has been saved yet.
            RecordStore store = RecordStore.openRecordStore("GEN4", true);
            // Record IDs start at 1, so an existing first record is record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
