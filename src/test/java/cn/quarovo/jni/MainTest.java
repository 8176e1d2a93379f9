/*
 * Checks that building Main stores the activity and the phone ids, and drives the input dialog
 * that NativeUtil.InputMethod opens, covering its length limit, Done and Cancel.
 */
package cn.quarovo.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import cn.quarovo.android.NativeUtil;
import cn.quarovo.kyOL.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void startKeepsTheActivityAndThePhoneIdsAndShowsTheMainScreen() {
		// The ids are set on the TelephonyManager before the activity is built, because onCreate
		// reads them only once.
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setLine1Number("13800138000");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertSame(main, Main.appContext);
		assertEquals("356938035643809", Main.IMEI);
		assertEquals("13800138000", Main.PhoneTel);
		assertTrue(shadowOf(main).getContentView().isShown());
	}

	private static Dialog showInput(String ch, int max) {
		Robolectric.buildActivity(Main.class).setup();
		// InputText is static and outlives each test, so it is reset to show whether Done set it.
		Main.InputText = null;
		NativeUtil.InputMethod(ch, max);
		// Idling the main looper runs the dialog code posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void inputDialogShowsTheTrimmedTextCutsAtMaxAndDoneHandsItOn() {
		// The padded text is shown trimmed, and the length filter of 5 cuts "abc" plus "defg" down
		// to "abcde".
		Dialog dialog = showInput("  abc  ", 5);
		EditText text = dialog.findViewById(R.id.inputtext);
		assertEquals("abc", text.getText().toString());
		text.append("defg");
		dialog.findViewById(R.id.inputdone).performClick();
		assertEquals("abcde", Main.InputText);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void inputDialogCancelKeepsNothing() {
		Dialog dialog = showInput("abc", 5);
		((EditText) dialog.findViewById(R.id.inputtext)).setText("xyz");
		// Cancel only dismisses the dialog, so InputText stays null.
		dialog.findViewById(R.id.inputcancel).performClick();
		assertNull(Main.InputText);
		assertFalse(dialog.isShowing());
	}
}
