package com.fourthpass.billing.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stand-in for the billing library's launch-counted trial, which cannot be had here. It is always
 * unpaid: each launch is counted in a record store of its own, and once more than LAUNCHES
 * launches have been counted the trial is used up. Nothing resets or passes the count.
 */
public class TrialOnLaunches {

	/** Launches the trial allows. */
	public static final int LAUNCHES = 10;

	private static final String STORE = "trial_launches";

	private static boolean checked = false;

	/**
	 * Counts this launch and answers true when the trial is used up. A store that cannot be read
	 * or written counts as used up.
	 */
	public static boolean expirationOnLaunches(MIDlet midlet) {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			int launches = 0;
			if (store.getNumRecords() > 0) {
				launches = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
			}
			++launches;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeInt(launches);
			byte[] data = bytes.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
			return launches > LAUNCHES;
		} catch (Exception e) {
			return true;
		}
	}

	/** Records, for this run, that the check was made. */
	public static void setIsCheckedExpiration() {
		checked = true;
	}
}
