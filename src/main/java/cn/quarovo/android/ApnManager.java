package cn.quarovo.android;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.quarovo.jni.Main;

/**
 * Switches the phone's preferred APN to cmwap for the requests that need it, and back.
 */
public class ApnManager {
	private static final Uri APN_URI = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	private static final String CMWAP = "cmwap";
	private static String oldApnId;

	/**
	 * True when the active network is connected, mobile, and its APN is cmwap in any case.
	 */
	public static boolean isCMWAPconned() {
		ConnectivityManager cm = (ConnectivityManager) Main.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& CMWAP.equalsIgnoreCase(info.getExtraInfo());
	}

	/**
	 * Makes the cmwap APN preferred, remembering the one it replaces, and waits about 10 s for it
	 * to connect. False at once when the phone has no cmwap APN.
	 */
	public static boolean prepareCMWAP() {
		ContentResolver cr = Main.appContext.getContentResolver();
		String cmwapId = firstId(cr.query(APN_URI, new String[] { "_id" }, "lower(apn)=?", new String[] { CMWAP }, null));
		if (cmwapId == null) {
			return false;
		}
		oldApnId = firstId(cr.query(PREFERRED_APN_URI, new String[] { "_id" }, null, null, null));
		setPreferredApn(cmwapId);
		for (int i = 0; i < 20 && !isCMWAPconned(); i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				break;
			}
		}
		return isCMWAPconned();
	}

	/**
	 * Makes the APN that prepareCMWAP replaced preferred again.
	 */
	public static void destroyCMWAP() {
		if (oldApnId != null) {
			setPreferredApn(oldApnId);
		}
	}

	private static void setPreferredApn(String id) {
		ContentValues values = new ContentValues();
		values.put("apn_id", id);
		Main.appContext.getContentResolver().update(PREFERRED_APN_URI, values, null, null);
	}

	private static String firstId(Cursor c) {
		if (c == null) {
			return null;
		}
		String id = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return id;
	}
}
