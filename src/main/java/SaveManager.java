/*
 * Persists game state in two RMS record stores, each using the record with id 1: plat_save keeps
 * seven ints of progress and settings from GameCore, and sms keeps the first ten entries of
 * c.scores. Each method opens its store, reads or writes that record through a data stream, and
 * closes the store in a finally block. Record store and I/O exceptions are printed and swallowed,
 * so callers get no failure signal.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveManager {

	public GameCore c;
	public String recordName = "plat_save";

	/**
	 * Holds the store opened by the most recent call of any of the four methods.
	 */
	public RecordStore recordStore = null;

	public SaveManager(GameCore x) {
		c = x;
	}

	public final void loadGame() {
		try {
			// Passing false means a missing store is not created, so a first run lands in the
			// RecordStoreNotFoundException handler and leaves c's fields as they were.
			recordStore = RecordStore.openRecordStore(recordName, false);
			try {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				// Field order must match saveGame exactly: seven ints, 28 bytes. soundOn and dialogueOn
				// are stored as full ints and narrowed back to byte here.
				c.maxX = dis.readInt();
				c.totalScore = dis.readInt();
				c.unitStats[0] = dis.readInt();
				c.unitStats[1] = dis.readInt();
				c.unitStats[2] = dis.readInt();
				c.soundOn = (byte) dis.readInt();
				c.dialogueOn = (byte) dis.readInt();
			} catch (IOException ex) {
				System.out.println(ex);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	public final void saveGame() {
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);
			int numRec = recordStore.getNumRecords();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt(c.maxX);
				dos.writeInt(c.totalScore);
				dos.writeInt(c.unitStats[0]);
				dos.writeInt(c.unitStats[1]);
				dos.writeInt(c.unitStats[2]);
				dos.writeInt(c.soundOn);
				dos.writeInt(c.dialogueOn);
				byte[] data = baos.toByteArray();
				// A newly created store has no records, and its first addRecord gets id 1, which
				// setRecord and both loads use afterwards.
				if (numRec == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} catch (IOException ex) {
				System.out.println("IOException: " + ex);
			} finally {
				// Closing can itself throw RecordStoreException, which the outer handlers catch.
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException ex) {
			System.out.println(ex);
		} catch (RecordStoreNotFoundException ex) {
			System.out.println(ex);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
		}
	}

	public final void loadSmsData() {
		try {
			recordStore = RecordStore.openRecordStore("sms", false);
			try {
				byte[] data = recordStore.getRecord(1);
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(bais);
				// Reads ten ints, 40 bytes, so c.scores needs at least ten entries.
				for (int i = 0; i < 10; i++)
					c.scores[i] = dis.readInt();
			} catch (IOException ex) {
				System.out.println(ex);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreNotFoundException e) {
			System.out.println(e);
		} catch (RecordStoreException e) {
			System.out.println(e);
		}
	}

	public final void saveSmsData() {
		try {
			recordStore = RecordStore.openRecordStore("sms", true);
			int numRec = recordStore.getNumRecords();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// Loop order and count must match loadSmsData.
				for (int i = 0; i < 10; i++)
					dos.writeInt(c.scores[i]);
				byte[] data = baos.toByteArray();
				if (numRec == 0) {
					recordStore.addRecord(data, 0, data.length);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			} catch (IOException ex) {
				System.out.println("IOException: " + ex);
			} finally {
				recordStore.closeRecordStore();
			}
		} catch (RecordStoreFullException ex) {
			System.out.println(ex);
		} catch (RecordStoreNotFoundException ex) {
			System.out.println(ex);
		} catch (RecordStoreException ex) {
			System.out.println(ex);
		}
	}

}
