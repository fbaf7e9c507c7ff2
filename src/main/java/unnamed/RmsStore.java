/*
 * Persists application data in MIDP record stores: the Settings object in the "db_set" store, byte
 * blocks in single-record named stores, and name-to-channel pairs in a store whose name is built
 * from Yamee.password. save and load use the same fixed field order, so a field added to one must
 * be added to the other at the same position. writeDbSet, readStore and the channel methods
 * synchronize on the class, and the removeChannel thread takes the same lock, so none of these
 * overlap.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import main.Yamee;

public final class RmsStore {

    public RmsStore() {
    }

    /**
     * Writes ten booleans and the skin byte in a fixed order, an 11-byte record; an IOException
     * from the in-memory streams skips the store write.
     */
    public final void save(Settings s) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeBoolean(s.playSounds);
            dos.writeBoolean(s.vibrate);
            dos.writeBoolean(s.remember);
            dos.writeBoolean(s.invisible);
            dos.writeBoolean(s.openChat);
            dos.writeBoolean(s.autoLogin);
            dos.writeBoolean(s.chatHistory);
            dos.writeByte(s.skin);
            dos.writeBoolean(s.emailNotify);
            dos.writeBoolean(s.backlight);
            dos.writeBoolean(s.firstFontSize);
            dos.flush();

            byte[] src = baos.toByteArray();
            writeDbSet(src);
        } catch (IOException e) {e.printStackTrace();}
    }

    /**
     * Keeps db_set to one record: it overwrites the first record the enumeration returns, or adds
     * one when the store is new or empty. Errors are printed, and the store is still closed in
     * finally.
     */
    private static synchronized void writeDbSet(byte[] src) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("db_set", true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                int id = e.nextRecordId();
                rs.setRecord(id, src, 0, src.length);
            } else {
                rs.addRecord(src, 0, src.length);
            }
        } catch (RecordStoreFullException e) {e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {e.printStackTrace();
        } catch (RecordStoreException e) {e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Starts from a default Settings, so a missing store (not created here) or one with no records
     * returns defaults.
     */
    public static Settings load() {
        Settings s = new Settings();

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("db_set", false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] src = rs.getRecord(id);

                ByteArrayInputStream bais = new ByteArrayInputStream(src);
                DataInputStream dis = new DataInputStream(bais);
                try {

                    s.playSounds = dis.readBoolean();
                    s.vibrate = dis.readBoolean();
                    s.remember = dis.readBoolean();
                    s.invisible = dis.readBoolean();
                    s.openChat = dis.readBoolean();
                    s.autoLogin = dis.readBoolean();
                    s.chatHistory = dis.readBoolean();
                    s.skin = dis.readByte();
                    s.emailNotify = dis.readBoolean();
                    s.backlight = dis.readBoolean();
                    s.firstFontSize = dis.readBoolean();
                } catch (Exception e2) {
                    e2.printStackTrace();

                    // Closed before deleteStore because an open record store cannot be deleted;
                    // the second close in finally then fails and is ignored.
                    if (rs != null) rs.closeRecordStore();
                    deleteStore("db_set");
                }
            }
        } catch (RecordStoreFullException e) {e.printStackTrace();
        } catch (RecordStoreNotFoundException e) { //it is implied that there is no database, which is okay
        } catch (RecordStoreException e) {e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {}
            }
        }

        return s;
    }

    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {e.printStackTrace();}
    }

    /**
     * Replaces a named store with exactly one record holding data, storing null as an empty
     * record. Returns the store's getSize(), which is the store's total size rather than
     * data.length, -2 when storage is full and -1 on other record store errors.
     */
    public static int writeStore(byte[] data, String storeName) {
        RecordStore rs = null;
        int r;
        try {
            if (data == null) {
                data = new byte[0];
            }
            // Deleting first means a failure below leaves no store at all rather than the old
            // contents.
            deleteStore(storeName);
            rs = RecordStore.openRecordStore(storeName, true);
            rs.addRecord(data, 0, data.length);
            int size = rs.getSize();
            rs.closeRecordStore();
            rs = null;
            r = size;
            if (size < 0) {
                deleteStore(storeName);
            }
        } catch (RecordStoreFullException e) {
            r = -2;
        } catch (RecordStoreException e) {
            r = -1;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        return r;
    }

    /**
     * Reads only record ID 1, the ID writeStore's single record gets in a freshly created store.
     */
    public static synchronized byte[] readStore(String storeName) {
        byte[] data = null;
        RecordStore rs = null;
        // Stays true only when the store opened without exception; a null result then (no records,
        // or a record with no data) deletes the store, while a missing store or a store error
        // leaves it in place.
        boolean could_be_error = true;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
            could_be_error = false;
        } catch (RecordStoreNotFoundException e) {
            could_be_error = false;
            data = null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            could_be_error = false;
            data = null;
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        if (data == null && could_be_error) {
            deleteStore(storeName);
        }
        return data;
    }

    /**
     * Appends a record of two UTF strings, name then channel, with no duplicate check. Returns
     * false only when the store is full; other failures are printed and still return true.
     */
    public static synchronized boolean addChannel(String name, String ch) {
        RecordStore rs = null;
        boolean r = true;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(name);
            dos.writeUTF(ch);

            // The store name includes Yamee.password, so each password value has its own channel
            // list.
            rs = RecordStore.openRecordStore(Yamee.password + "_" + "dbch", true);
            rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            baos.close();
            dos.close();
        } catch (IOException e) {e.printStackTrace();
        } catch (RecordStoreFullException e) {r = false;
        } catch (RecordStoreException e) {e.printStackTrace();
        } finally {
            if (rs != null) {
                try { rs.closeRecordStore(); } catch (Exception e) {}
            }
        }
        return r;
    }

    /**
     * Scans every record and collects the channel of each record whose name matches. Returns null
     * for a null or empty name, a missing store, an error or no match, never an empty array.
     */
    public static synchronized String[] getChannels(String name) {
        if (name == null || name.length() == 0) {
            return null;
        } else {
            RecordStore rs = null;
            String[] ch = null;
            try {
                rs = RecordStore.openRecordStore(Yamee.password + "_" + "dbch", false);
                RecordEnumeration e = rs.enumerateRecords(null, null, false);
                Vector v = new Vector();
                while (e.hasNextElement()) {
                    int id = e.nextRecordId();

                    int length = rs.getRecordSize(id);
                    byte[] buffer = new byte[length];
                    // The stream wraps the buffer before getRecord fills it; this works because
                    // ByteArrayInputStream reads that array in place.
                    ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                    DataInputStream dis = new DataInputStream(bais);
                    rs.getRecord(id, buffer, 0);

                    String n = dis.readUTF();

                    // The channel is read only on a match; each record gets its own stream, so
                    // skipping it cannot misalign the next record.
                    if (n.equals(name)) v.addElement(dis.readUTF());
                }
                if (v.size() > 0) {
                    ch = new String[v.size()];
                    v.copyInto(ch);
                }
            } catch (IOException e) {e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {e.printStackTrace();
            } finally {
                if (rs != null) {
                    try { rs.closeRecordStore(); } catch (Exception e) {e.printStackTrace();}
                }
            }
            return ch;
        }
    }

    /**
     * Deletion runs on a low-priority thread and this returns at once, so a getChannels call made
     * straight afterwards may still see the entry.
     */
    public static void removeChannel(final String name) {
        Thread t = new Thread() {
            private final String targetName = name;

            public final void run() {
                // Locked like the other channel methods: MicroEmulator closes a store for every
                // thread that opened it as soon as one of them closes it.
                synchronized (RmsStore.class) {
                    RecordStore rs = null;
                    try {
                        rs = RecordStore.openRecordStore(Yamee.password + "_" + "dbch", false);
                        RecordEnumeration e = rs.enumerateRecords(null, null, false);
                        while (e.hasNextElement()) {
                            int id = e.nextRecordId();

                            int length = rs.getRecordSize(id);
                            byte[] buffer = new byte[length];
                            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                            DataInputStream dis = new DataInputStream(bais);
                            rs.getRecord(id, buffer, 0);

                            String n = dis.readUTF();
                            // Reads past the channel string; only the name is compared.
                            dis.readUTF();
                            if (n.equals(targetName)) {
                                // Deletes every record with a matching name, not just the first.
                                rs.deleteRecord(id);
                            }
                        }
                    } catch (Exception e) {e.printStackTrace();
                    } finally {
                        if (rs != null) {
                            try { rs.closeRecordStore(); } catch (Exception e) {e.printStackTrace();}
                        }
                    }
                }
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
