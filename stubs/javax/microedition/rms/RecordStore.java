/*
 * Stand-in for the phone's MIDP runtime: a named store of records that lasts from one start to
 * the next. Each store is the file <name>.rms in the folder that the system property rms.dir
 * names, by default the folder rms in the working directory.
 */
package javax.microedition.rms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class RecordStore {
    private final File file;
    // record IDs count up from 1 and are not reused
    private int nextId = 1;
    private final Vector ids = new Vector();
    private final Vector records = new Vector();

    private RecordStore(File file) {
        this.file = file;
    }

    public static RecordStore openRecordStore(String name, boolean createIfNecessary)
            throws RecordStoreException {
        File file = new File(System.getProperty("rms.dir", "rms"), name + ".rms");
        RecordStore store = new RecordStore(file);
        if (!file.exists()) {
            if (!createIfNecessary) {
                throw new RecordStoreNotFoundException(name);
            }
            store.save();
            return store;
        }
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                store.nextId = in.readInt();
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    store.ids.addElement(Integer.valueOf(in.readInt()));
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    store.records.addElement(data);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
        return store;
    }

    /**
     * Does nothing in this stub, so the store stays usable after closing; MIDP closes it once
     * every open is matched and then throws RecordStoreNotOpenException.
     */
    public void closeRecordStore() {
    }

    public int getNumRecords() {
        return records.size();
    }

    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        int id = nextId++;
        ids.addElement(Integer.valueOf(id));
        records.addElement(copy(data, offset, numBytes));
        save();
        return id;
    }

    public void setRecord(int recordId, byte[] newData, int offset, int numBytes)
            throws RecordStoreException {
        // An unknown ID gives indexOf -1 and an ArrayIndexOutOfBoundsException here, where MIDP
        // throws InvalidRecordIDException.
        records.setElementAt(copy(newData, offset, numBytes), ids.indexOf(Integer.valueOf(recordId)));
        save();
    }

    /**
     * The game passes no filter and no comparator, so every record comes, in the order of its ID.
     */
    public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
            boolean keepUpdated) {
        // keepUpdated is ignored: the enumeration never sees later changes, unlike MIDP with
        // keepUpdated true.
        final Vector snapshot = (Vector) records.clone();
        return new RecordEnumeration() {
            private int next;

            public byte[] nextRecord() throws RecordStoreException {
                if (next >= snapshot.size()) {
                    throw new InvalidRecordIDException("no more records");
                }
                return (byte[]) ((byte[]) snapshot.elementAt(next++)).clone();
            }
        };
    }

    private static byte[] copy(byte[] data, int offset, int numBytes) {
        byte[] copy = new byte[numBytes];
        System.arraycopy(data, offset, copy, 0, numBytes);
        return copy;
    }

    private void save() throws RecordStoreException {
        try {
            file.getParentFile().mkdirs();
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            try {
                out.writeInt(nextId);
                out.writeInt(records.size());
                for (int i = 0; i < records.size(); i++) {
                    byte[] data = (byte[]) records.elementAt(i);
                    out.writeInt(((Integer) ids.elementAt(i)).intValue());
                    out.writeInt(data.length);
                    out.write(data);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.toString());
        }
    }
}
