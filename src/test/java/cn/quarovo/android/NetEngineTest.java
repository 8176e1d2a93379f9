/*
 * Runs NetEngine workers against a local HttpServer on the loopback address. The handler records
 * each request as method, URI and body in seen, and replies from answers. Each test sets a worker
 * up through request(), adds its settings, then releases it with setRunning and polls getNetSatus.
 * The status is 1 after success, 2 after a failed connection, and 3 when a partner host cannot go
 * over cmwap. ApnProvider serves the carriers table that ApnManager queries, so the cmwap path,
 * the proxy and the APN restore can be checked.
 */
package cn.quarovo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import cn.quarovo.jni.Main;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** workerControl ends every worker, so it runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetEngineTest {
	private HttpServer server;
	/**
	 * These lists are synchronized because the server's handler threads add and remove entries
	 * while the test thread reads them.
	 */
	private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
	private final List<String> answers = Collections.synchronizedList(new ArrayList<>());
	private String base;

	@Before
	public void start() throws IOException {
		// This sets Main.appContext, which ApnManager reads for the connectivity service and the
		// content resolver.
		Robolectric.buildActivity(Main.class).setup();
		// Port 0 lets the system pick a free port, and the real one is read back for base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The body is read in full even for GET, so an empty body still leaves a trailing
			// space, as in "GET /get?id=7 ".
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(exchange.getRequestBody().readAllBytes()));
			// With more than one answer queued, the first is consumed; the last one stays and is
			// reused for every later request. If none was queued, get(0) throws, so tests that
			// expect no request add none.
			byte[] body = (answers.size() > 1 ? answers.remove(0) : answers.get(0)).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 150 times at 100 ms, about 15 s, then asserts once more so that a timeout fails
	 * the test.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * This only sets the worker up. Tests add post content or a file name after it and only then
	 * call setRunning(key, true).
	 */
	private static void request(int key, String url, String method) {
		NetEngine.initThread(key, url, 5000);
		NetEngine.setMethod(key, method);
		NetEngine.startThread(key);
	}

	@Test
	public void getRequestGivesWhatTheServerSent() throws InterruptedException {
		answers.add("hello world");
		request(1, base + "/get?id=7", "GET");
		NetEngine.setRunning(1, true);
		// Status 1 marks a finished transfer; the result size and the total content size both
		// equal the 11 bytes of "hello world".
		await(() -> NetEngine.getNetSatus(1) == 1);
		assertEquals("hello world", new String((byte[]) NetEngine.getResultData(1)));
		assertEquals(11, NetEngine.getResultSize(1));
		assertEquals(11, NetEngine.getTotalContentSize(1));
		assertEquals("GET /get?id=7 ", seen.get(0));
	}

	@Test
	public void postIsSentAndItsResultSavedUnderTheBareName() throws InterruptedException {
		answers.add("saved body");
		request(2, base + "/post", "POST");
		NetEngine.setPostContent(2, "user=a&pass=b");
		// The dir/ prefix of the save name is dropped, so loadAppFile finds the result as
		// result.dat.
		NetEngine.setSaveFilename(2, "dir/result.dat");
		NetEngine.setRunning(2, true);
		await(() -> NetEngine.getNetSatus(2) == 1);
		assertEquals("POST /post user=a&pass=b", seen.get(0));
		assertEquals("saved body", new String(NativeUtil.loadAppFile("result.dat")));
	}

	@Test
	public void soundNameIsNotFetchedButGetsAPlaceholder() throws InterruptedException {
		request(3, base + "/sound", "GET");
		// With this name nothing reaches the server: seen stays empty, and a zeroed 10-byte file
		// is saved instead.
		NetEngine.setSaveFilename(3, "dir/sound_m2.pk3");
		NetEngine.setRunning(3, true);
		await(() -> NetEngine.getNetSatus(3) == 1);
		assertTrue(seen.isEmpty());
		assertArrayEquals(new byte[10], NativeUtil.loadAppFile("sound_m2.pk3"));
	}

	@Test
	public void failedRequestSetsStatusTwo() throws Exception {
		int closedPort;
		// Binding and then closing a socket gives a port with nothing listening, so the connection
		// is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		request(4, "http://127.0.0.1:" + closedPort + "/", "GET");
		NetEngine.setRunning(4, true);
		await(() -> NetEngine.getNetSatus(4) == 2);
		// Once a worker has failed, setRunning must not block, and 2000 ms is the limit allowed.
		assertTrue(millis(() -> NetEngine.setRunning(4, true)) < 2000);
		NetEngine.stopThread(4);
	}

	@Test
	public void partnerHostWithoutCmwapIsDropped() throws InterruptedException {
		// No carriers provider is registered in this test, so no cmwap APN can be found; the
		// worker stops and reports status 3.
		request(5, "http://partner-gateway.example/pay", "GET");
		NetEngine.setRunning(5, true);
		await(() -> !NetEngine.isRunning(5));
		assertEquals(3, NetEngine.getNetSatus(5));
	}

	/** The phone's APN table; making an APN preferred switches the active network to it. */
	public static class ApnProvider extends ContentProvider {
		/**
		 * An in-memory database that lives as long as the provider.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		/**
		 * Holds the id of the preferred APN, starting at 1, the cmnet row. It is volatile because
		 * update runs on the worker's thread while the test thread reads it in await.
		 */
		volatile String preferred = "1";

		@Override
		public boolean onCreate() {
			db.execSQL("CREATE TABLE carriers(_id INTEGER PRIMARY KEY, apn TEXT)");
			// The primary key gives cmnet id 1 and CMWAP id 2; the upper case checks that
			// ApnManager matches with lower(apn).
			db.execSQL("INSERT INTO carriers(apn) VALUES('cmnet'), ('CMWAP')");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The preferapn query ignores the caller's selection and returns the row whose id is
			// in preferred.
			if (uri.getPath().endsWith("/preferapn")) {
				return db.query("carriers", projection, "_id=?", new String[] { preferred }, null, null, null);
			}
			return db.query("carriers", projection, selection, args, null, null, order);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Each update switches the active network to a connected mobile NetworkInfo whose
			// extra info is the APN name. Setting id 2 makes isCMWAPconned true, and setting id 1
			// makes it false.
			preferred = values.getAsString("apn_id");
			NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
			Cursor apn = db.query("carriers", new String[] { "apn" }, "_id=?", new String[] { preferred }, null, null, null);
			// Requires apn_id to name an existing row.
			apn.moveToFirst();
			shadowOf(info).setExtraInfo(apn.getString(0));
			apn.close();
			shadowOf(getContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
			return 1;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void partnerHostGoesOverCmwapThroughTheProxyAndPastTheNoticePage() throws InterruptedException {
		ApnProvider apns = Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		System.setProperty("cmwap.proxyHost", "127.0.0.1");
		// The worker is expected to read these properties and use this server as its proxy.
		System.setProperty("cmwap.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The first answer carries an onenterforward card the worker must get past; the second is
		// the page wanted.
		answers.add("<wml><card onenterforward=\"next\"/></wml>");
		answers.add("partner content");
		request(6, "http://partner-gateway.example/pay?u=1", "GET");
		NetEngine.setRunning(6, true);
		// Also waits until preferred is back at 1, which shows the replaced APN was restored.
		await(() -> NetEngine.getNetSatus(6) == 1 && "1".equals(apns.preferred));
		// The properties are cleared so that later tests connect directly.
		System.clearProperty("cmwap.proxyHost");
		System.clearProperty("cmwap.proxyPort");
		assertEquals("partner content", new String((byte[]) NetEngine.getResultData(6)));
		assertEquals(2, seen.size());
		// Through a proxy the request line carries the absolute URL, so the second request shows
		// the full partner address.
		assertEquals("GET http://partner-gateway.example/pay?u=1 ", seen.get(1));
		assertFalse(ApnManager.isCMWAPconned());
	}

	/**
	 * Returns the elapsed time of the call in whole milliseconds.
	 */
	private static long millis(Runnable call) {
		long start = System.nanoTime();
		call.run();
		return (System.nanoTime() - start) / 1000000;
	}

	@Test
	public void workerControl() throws InterruptedException {
		request(7, base + "/", "GET");
		NetEngine.stopThread(7);
		// A worker stopped before it was released must end well within the 5000 ms join limit.
		assertTrue(millis(() -> NetEngine.joinThread(7, 5000)) < 4000);
		request(8, base + "/", "GET");
		Thread.sleep(100);
		// destroyThread, called once the worker has had 100 ms to start, must also let it end in
		// time.
		NetEngine.destroyThread(8);
		assertTrue(millis(() -> NetEngine.joinThread(8, 5000)) < 4000);

		// Worker 9 is only initialised and never started; it serves as a wait and notify target.
		NetEngine.initThread(9, base + "/", 5000);
		// With nothing to notify it, waitThread lasts the full 300 ms.
		assertTrue(millis(() -> NetEngine.waitThread(9, 300)) >= 300);
		Thread notifier = new Thread(() -> {
			while (!Thread.interrupted()) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					return;
				}
				NetEngine.notifyThread(9);
			}
		});
		notifier.start();
		// A zero timeout waits until notified; 250 ms leaves a margin under the notifier's 300 ms
		// sleep.
		assertTrue(millis(() -> NetEngine.waitThread(9, 0)) >= 250);
		notifier.interrupt();

		request(10, base + "/", "GET");
		request(11, base + "/", "GET");
		NetEngine.stopDestroyAllthreads();
		// Every NetThread must be gone after stopDestroyAllthreads.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetThread));
		// Setting up a new worker afterwards must still work without throwing.
		NetEngine.initThread(12, base + "/", 5000);
	}
}
