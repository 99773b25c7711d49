/*
 * Keeps a grid of name and score pairs, one row per category and one ranked column per place, and
 * stores it as a single record in a MIDP record store. The constructor loads the stored grid when
 * its header matches the requested shape and ordering; otherwise it wipes the store and writes a
 * grid of defaults. Callers test a score with qualifies or beatsFirst and add it in memory with
 * insertEntry. They then call saveRecord to write the whole grid back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class HighScoreTable {

    private String storeName;
    private int rows;
    public int columns;
    /**
     * When true, larger scores rank first; when false, smaller ones do. It is also part of the
     * stored header.
     */
    private boolean ascending;
    /**
     * Indexed [row][column]; column 0 holds the best entry and column columns - 1 the worst.
     */
    private String[][] names;
    private int[][] scores;

    public HighScoreTable(String name, String defaultName, int defaultScore, int rows, int columns, boolean ascending) throws Exception {
        this.storeName = name;
        this.rows = rows;
        this.columns = columns;
        this.ascending = ascending;
        RecordStore store = null;
        boolean fresh = false;
        try {
            // If opening fails, the store is deleted and reopened empty, and fresh marks that
            // defaults must be written.
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            RecordStore.deleteRecordStore(name);
            store = RecordStore.openRecordStore(name, true);
            fresh = true;
        }
        if (store.getNumRecords() != 0) {
            byte[] data = store.getRecord(1);
            DataInputStream dis = null;
            try {
                dis = new DataInputStream(new ByteArrayInputStream(data));
                // Rows and columns are read back as signed bytes, so each must be at most 127 for
                // the header to match on reload.
                int r = dis.readByte();
                int c = dis.readByte();
                boolean asc = dis.readBoolean();
                // Entries are read purely by position, so any difference in shape or order
                // discards the saved grid instead of converting it.
                if (r == rows && c == columns && ascending == asc) {
                    this.names = new String[rows][];
                    this.scores = new int[rows][];
                    for (int i = 0; i < rows; i++) {
                        this.names[i] = new String[columns];
                        this.scores[i] = new int[columns];
                        for (int j = 0; j < columns; j++) {
                            this.names[i][j] = dis.readUTF();
                            this.scores[i][j] = dis.readInt();
                        }
                    }
                    dis.close();
                    dis = null;
                } else {
                    dis.close();
                    dis = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(name);
                    store = RecordStore.openRecordStore(name, true);
                    fresh = true;
                }
            } catch (Exception e) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
                fresh = true;
            } finally {
                if (dis != null) {
                    dis.close();
                }
            }
        }
        // fresh covers the reset paths, and the count check covers a store that was simply empty.
        if (store.getNumRecords() == 0 || fresh) {
            this.names = new String[rows][];
            this.scores = new int[rows][];
            for (int i = 0; i < rows; i++) {
                this.names[i] = new String[columns];
                this.scores[i] = new int[columns];
                for (int j = 0; j < columns; j++) {
                    this.names[i][j] = defaultName;
                    this.scores[i][j] = defaultScore;
                }
            }
            byte[] data = serialize();
            store.addRecord(data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * Deleting and recreating the store makes the grid the first record of an empty store, which
     * is record id 1, the id the constructor reads.
     */
    public final void saveRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        try {
            byte[] data = serialize();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(storeName);
                store = RecordStore.openRecordStore(storeName, true);
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Layout is a rows byte, a columns byte and an ascending boolean, then each entry row by row
     * as a UTF name followed by an int score.
     */
    private byte[] serialize() throws Exception {
        DataOutputStream dos = null;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeByte(this.rows);
            dos.writeByte(this.columns);
            dos.writeBoolean(this.ascending);
            for (int i = 0; i < this.rows; i++) {
                for (int j = 0; j < this.columns; j++) {
                    dos.writeUTF(this.names[i][j]);
                    dos.writeInt(this.scores[i][j]);
                }
            }
            return baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
    }

    /**
     * Ties with the worst entry do not qualify.
     */
    public final boolean qualifies(int category, int newScore) {
        int worst = this.scores[category][this.columns - 1];
        if (this.ascending) {
            if (newScore > worst) {
                return true;
            }
            return false;
        }
        if (newScore < worst) {
            return true;
        }
        return false;
    }

    /**
     * Unlike qualifies, a tie with the current best returns true.
     */
    public final boolean beatsFirst(int category, int newScore) {
        int best = this.scores[category][0];
        if (this.ascending) {
            if (newScore >= best) {
                return true;
            }
            return false;
        }
        if (newScore <= best) {
            return true;
        }
        return false;
    }

    public final int getScore(int category, int rank) {
        return this.scores[category][rank];
    }

    public final void insertEntry(int category, String name, int score) {
        // writeUTF throws on null, so a missing or empty name is stored as a single space.
        if (name == null || name.equals("")) {
            name = " ";
        }
        // Walks up from the worst place while the new score ranks strictly better, then steps back
        // one, so equal scores stay ahead of the newcomer. With larger-first order and
        // 100,80,60,40,20, inserting 70 stops at 80, giving pos 2 and the result 100,80,70,60,40.
        int pos = this.columns - 1;
        if (this.ascending) {
            while (pos >= 0 && score > this.scores[category][pos]) {
                pos--;
            }
        } else {
            while (pos >= 0 && score < this.scores[category][pos]) {
                pos--;
            }
        }
        pos++;
        // Shifting backward from the end overwrites the last entry first, which drops it from the
        // table.
        for (int i = this.columns - 2; i >= pos; i--) {
            this.names[category][i + 1] = this.names[category][i];
            this.scores[category][i + 1] = this.scores[category][i];
        }
        // If the score beats nothing, pos equals columns, no shift runs and nothing is written.
        if (pos < this.columns) {
            this.names[category][pos] = name;
            this.scores[category][pos] = score;
        }
    }
}
