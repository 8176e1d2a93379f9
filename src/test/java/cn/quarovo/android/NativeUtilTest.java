/*
 * Checks, through Robolectric, how NativeUtil finds game files, answers the engine's device
 * queries and starts activities, and how AudioEngine feeds its track. Each test builds a fresh
 * Main first, so Main.appContext and the phone fields point at a live activity. Files are looked
 * up by their bare name. A mounted external kyOL folder wins over the app's private files, and
 * those win over a fallback copy whose text, in these tests, is the file's lower-case name.
 */
package cn.quarovo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.quarovo.jni.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilTest {
	private Main main;

	@Before
	public void start() {
		// setup() runs onCreate, which stores the activity in Main.appContext, so the calls below
		// have an activity to work against.
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Parent folders are created first, so a kyOL folder can be written on fresh external storage.
	 */
	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes());
		}
	}

	/**
	 * Null maps to null, so assertNull and assertEquals can compare loads directly.
	 */
	private static String text(byte[] data) {
		return data == null ? null : new String(data);
	}

	@Test
	public void gameFilesComeFromExternalThenPrivateThenRaw() throws IOException {
		// The res/ prefix is dropped, and with no file saved the fallback copy is read.
		assertEquals("osm.pak", text(NativeUtil.loadAppFile("res/osm.pak")));
		// The mixed-case request finds the copy whose text is xstarf2.pk3, so names are matched in
		// lower case.
		assertEquals("xstarf2.pk3", text(NativeUtil.loadAppFile("xStarF2.pk3")));
		assertNull(NativeUtil.loadAppFile("res/missing.pak"));
		assertFalse(NativeUtil.fileExists("res/missing.pak"));
		assertTrue(NativeUtil.fileExists("res/osm.pak"));
		// This is expected to be true even though nothing was written under that name.
		assertTrue(NativeUtil.fileExists("no/sound_m9.pk3"));

		// Saving under dir/osm.pak lands in getFilesDir() as osm.pak, with the directory part
		// dropped.
		NativeUtil.saveAppFile("dir/osm.pak", "private".getBytes(), "ww");
		assertTrue(new File(main.getFilesDir(), "osm.pak").exists());
		// The private copy now hides the fallback one.
		assertEquals("private", text(NativeUtil.loadAppFile("osm.pak")));
		NativeUtil.saveAppFile("dir/new.pak", "new".getBytes(), "ww");
		assertTrue(NativeUtil.fileExists("new.pak"));

		write(new File(Environment.getExternalStorageDirectory(), "kyOL/osm.pak"), "external");
		write(new File(Environment.getExternalStorageDirectory(), "kyOL/ext.pak"), "ext");
		// With external storage unmounted, the kyOL files are skipped even though they exist on
		// disk.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("private", text(NativeUtil.loadAppFile("osm.pak")));
		assertFalse(NativeUtil.fileExists("ext.pak"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Once mounted again, external beats private, and the a/b/ prefix is ignored as well.
		assertEquals("external", text(NativeUtil.loadAppFile("a/b/osm.pak")));
		assertTrue(NativeUtil.fileExists("ext.pak"));
	}

	@Test
	public void legacyConfigResourceAndFileCalls() throws IOException {
		// This is a round trip: the bytes saved under a config name come back unchanged, and an
		// unknown name gives null.
		NativeUtil.delete_saveConfig("config", new byte[] { 1, 2, 3 }, "ww");
		assertArrayEquals(new byte[] { 1, 2, 3 }, NativeUtil.delete_loadConfig("config"));
		assertNull(NativeUtil.delete_loadConfig("no-config"));

		// A full path is cut to its last name, data.pak, and resolved like loadAppFile. When a
		// real file exists at the path, its own content is returned instead.
		assertEquals("data.pak", text(NativeUtil.delete_GetResourceData("/sdcard/x/data.pak")));
		File file = new File(main.getCacheDir(), "other.bin");
		write(file, "from path");
		assertEquals("from path", text(NativeUtil.delete_GetResourceData(file.getPath())));
		// A path that does not exist gives null rather than an empty array.
		assertNull(NativeUtil.delete_GetFileData(new File(main.getCacheDir(), "none").getPath()));
	}

	@Test
	public void sysFunAnswersTheDeviceCalls() {
		assertEquals(Build.MODEL + "_sdk" + Build.VERSION.SDK_INT + "_" + Build.VERSION.RELEASE,
				NativeUtil.SysFun(NativeUtil.EGetModel, null));
		assertEquals(Main.IMEI, NativeUtil.SysFun(NativeUtil.EGetIMEI, null));
		// Before a line number is set, the answer is an empty string and not null.
		assertEquals("", NativeUtil.SysFun(NativeUtil.EGetMobileNo, null));
		shadowOf(main.getSystemService(TelephonyManager.class)).setLine1Number("13800138000");
		// Main copies the line number only in onCreate, so a new activity is built after setting
		// it.
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("13800138000", NativeUtil.SysFun(NativeUtil.EGetMobileNo, null));
		assertTrue((Long) NativeUtil.SysFun(NativeUtil.EGetFreeRAM, null) > 0);
		// This takes a path as its argument and returns bytes found by the bare name map_img.pak,
		// as loadAppFile would.
		assertEquals("map_img.pak", text((byte[]) NativeUtil.SysFun(NativeUtil.EMsgGetResourceData, "a/map_img.pak")));
		assertNull(NativeUtil.SysFun(NativeUtil.EGetScreenSize, null));
	}

	@Test
	public void sysFunOpensTheBrowserAndTheMessagingScreen() {
		// Opening a URL returns null and leaves a VIEW intent for that URL among the started
		// activities.
		assertNull(NativeUtil.SysFun(NativeUtil.EOpenURL, "http://game-server.example/news"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://game-server.example/news", view.getDataString());

		// The text is trimmed before it goes into the sms_body extra of the messaging intent.
		NativeUtil.SysFun(NativeUtil.EOpenSendUi, "  hello  ");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void audioPlaysA16000HzMonoTrackAndWritesToIt() throws IOException {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The listener gathers every byte the shadow track receives, so the written range can be
		// compared.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
		AudioEngine.play();
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, AudioEngine.audioTrack.getPlayState());
		assertEquals(16000, AudioEngine.audioTrack.getSampleRate());
		assertEquals(1, AudioEngine.audioTrack.getChannelCount());
		// Offset 1 and length 4 pick the four inner bytes, and the two 9s at the edges must not
		// reach the track.
		new AudioEngine().write(new byte[] { 9, 1, 2, 3, 4, 9 }, 1, 4);
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, written.toByteArray());
	}
}
