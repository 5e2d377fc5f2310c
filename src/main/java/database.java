/*
 * Keeps the unlock flags, the sound setting and the saved game in one MIDP record store, and opens
 * and closes the store around every single read or write. Each load turns the record's bytes into
 * a DataInputStream and falls back to a default when the record is empty or can't be read. Each
 * save builds the bytes and overwrites its fixed record with setRecord. The saved game is
 * streamed: openSave leaves input over record 3, and writeSave stores whatever byteOutput holds,
 * so byteOutput must already hold the encoded save when writeSave is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * One record store with three records: 1 the unlock flags, 2 the sound setting and 3 the saved
 * game. A record that was never written is empty.
 */
public class database {
    static final String storeName = "island";
    static final int flagsRecord = 1;
    static final int soundRecord = 2;
    static final int saveRecord = 3;
    DataInputStream input;
    DataOutputStream output;
    ByteArrayOutputStream byteOutput;
    int recordSize;

    // -1 when no flags are stored
    public int loadUnlockFlags() {
        try {
            // An empty record gives a zero-length stream, so readInt throws EOFException and the
            // catch returns -1.
            return reader(read(flagsRecord)).readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    public void saveUnlockFlags(int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(flags);
        } catch (Exception e) {}
        write(flagsRecord, bytes.toByteArray());
    }

    // sound is on until the player turns it off
    public boolean loadSoundSetting() {
        try {
            // readBoolean reads one byte and takes any non-zero value as true; an empty record
            // throws, which gives the default.
            return reader(read(soundRecord)).readBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    public void saveSoundSetting(boolean on) {
        // A single byte, which is exactly what readBoolean in loadSoundSetting reads.
        write(soundRecord, new byte[]{(byte) (on ? 1 : 0)});
    }

    // recordSize is 0 when there is no save
    public void openSave() {
        byte[] data = read(saveRecord);
        // read returns null when the store can't be opened or read, and then the save counts as
        // absent.
        recordSize = data == null ? 0 : data.length;
        input = reader(data);
    }

    public void writeSave() {
        write(saveRecord, byteOutput.toByteArray());
    }

    private DataInputStream reader(byte[] data) {
        // A null array becomes an empty stream, so reads end in EOFException rather than
        // NullPointerException.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    private RecordStore open() throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        // RMS record ids start at 1. Padding the store with empty records up to id 3 means
        // getRecord and setRecord on ids 1 to 3 find a record on a first run; a store that has 1
        // record gets two more.
        while (store.getNumRecords() < saveRecord) {
            store.addRecord(null, 0, 0);
        }
        return store;
    }

    private byte[] read(int record) {
        try {
            RecordStore store = open();
            byte[] data = store.getRecord(record);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            // Any failure, including a missing store, reads as no data.
            return null;
        }
    }

    private void write(int record, byte[] data) {
        try {
            RecordStore store = open();
            store.setRecord(record, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {}
    }
}
