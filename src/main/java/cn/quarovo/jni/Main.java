package cn.quarovo.jni;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.widget.EditText;

import cn.quarovo.kyOL.R;

/**
 * The launcher activity. The game's native engine reads the static fields below through
 * NativeUtil; the engine itself is not part of this repo, so no native library is loaded.
 */
public class Main extends Activity {
	public static Main appContext;
	public static String IMEI;
	public static String PhoneTel;
	/** The text that the input dialog hands on when done; the engine reads it as it reads IMEI. */
	public static String InputText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
		PhoneTel = tm.getLine1Number();
		setContentView(R.layout.main);
	}

	/**
	 * Called from the engine's thread. Shows the input dialog on the UI thread, starting with ch
	 * and taking at most max characters.
	 */
	public static void jCallInputMethod(final String ch, final int max) {
		appContext.runOnUiThread(() -> {
			final Dialog dialog = new Dialog(appContext);
			dialog.setContentView(R.layout.inputmethod);
			final EditText text = dialog.findViewById(R.id.inputtext);
			text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
			text.setText(ch);
			dialog.findViewById(R.id.inputdone).setOnClickListener(v -> {
				InputText = text.getText().toString();
				dialog.dismiss();
			});
			dialog.findViewById(R.id.inputcancel).setOnClickListener(v -> dialog.dismiss());
			dialog.show();
		});
	}
}
