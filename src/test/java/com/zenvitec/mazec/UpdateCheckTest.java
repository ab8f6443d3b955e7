/*
 * Tests of the dictionary update check. serve writes version files into a CDN tree in a temporary
 * folder, install puts packages into LangResouceManager, and buy marks products as purchased in
 * the purchase preferences. Each test then drives CheckUpdateActivity or
 * NtDownloadManagerForMazecDic and answers the dialogs they show. awaitDialog waits for each new
 * showing AlertDialog. Outcomes are read from installed versions, available languages and
 * "UpdateDic:" preference keys. Some tests stop the CDN server and bind a raw socket to its port
 * to stall, refuse or send a bad body.
 */
package com.zenvitec.mazec;

import static com.zenvitec.mazec.LangResourceTest.langDir;
import static com.zenvitec.mazec.LangResourceTest.settle;
import static com.zenvitec.mazec.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.LbDownloadUtil;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.purchase.util.NtSysInfoManager;
import com.zenvitec.standin.VendorCdnStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Dictionary update checks against the vendor CDN stand-in: offer, download, install, messages.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	/**
	 * The folder holds the CDN root and one package folder for each install call. JUnit deletes it
	 * after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private File cdnRoot;
	private VendorCdnStandIn cdn;
	private String cdnUrl;
	/**
	 * Holds the dialog that awaitDialog last returned, so the next call waits for a different one.
	 * JUnit builds a new test object for each test, so this starts out null.
	 */
	private AlertDialog seen;
	/**
	 * A one-element array so that the anonymous listener can write to it. null means onFinish has
	 * not been called yet. Tests reset it to null before starting a second check.
	 */
	private final Boolean[] finished = { null };
	private final NtDownloadManagerForMazecDic.OnFinishedListener listener = new NtDownloadManagerForMazecDic.OnFinishedListener() {
		@Override
		public void onFinish(boolean bSuccess) {
			finished[0] = bSuccess;
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		cdnRoot = tmp.newFolder("cdn");
		cdn = new VendorCdnStandIn(cdnRoot);
		cdn.start();
		cdnUrl = cdn.baseUrl();
		// Overrides the unreachable address set by reset. The base URL is only known once the
		// server has started.
		System.setProperty("mazec.cdn.server", cdnUrl);
	}

	@After
	public void tearDown() {
		cdn.stop();
	}

	@Test
	public void userCheckDownloadsAndInstallsOfferedLanguages() throws Exception {
		// The server holds ja_JP 2.1, en_US 2.0 and fr_FR 2.0. ja_JP 2.0 is installed and only
		// en_US is bought, so fr_FR must never be fetched.
		serve("ja_JP", "2.1");
		serve("en_US", "2.0");
		serve("fr_FR", "2.0");
		install("ja_JP", "2.0");
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		MazecPreferenceActivity settings = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		Preference update = settings.findPreference("pref_key_update_dictionaries");
		update.getOnPreferenceClickListener().onPreferenceClick(update);
		// The preference's click listener starts the check screen. Its intent is taken here and
		// used to build that screen.
		Intent started = shadowOf(settings).getNextStartedActivity();
		CheckUpdateActivity a = Robolectric.buildActivity(CheckUpdateActivity.class, started).setup().get();

		// en_US is bought but missing, so the first dialog is a download offer. Its negative
		// button carries the download label and starts the download.
		AlertDialog d = awaitDialog();
		assertEquals(str("dic_download_title"), title(d));
		assertEquals(str("dic_download_start_msg"), message(d));
		assertEquals(str("dic_download_msg"), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d = awaitDialog();
		assertEquals(str("dic_download_completed_msg"), message(d));
		// The progress dialog is still found among the dialogs shown, but it must be closed. Its
		// text is the downloading message, two spaces and "EN".
		Dialog progress = progressDialog();
		assertEquals(str("dic_downloading_msg") + "  EN", text(progress, "id.progressText"));
		assertFalse(progress.isShowing());
		assertEquals(1, lrm().getVersion("ja_JP").mVerMinor);
		// ja_JP moved from minor 0 to minor 1, en_US is now available, and fr_FR is still absent.
		// Both the UpdateDic keys and the cache directory are left empty.
		assertEquals(Arrays.asList("ja_JP", "en_US"), lrm().getAvailableLanguages(true, true));
		assertFalse(lrm().isAvailable("fr_FR", false, true));
		assertEquals("[]", updateDic().toString());
		assertEquals(0, app.getCacheDir().list().length);
		assertFalse(a.isFinishing());
		// The screen stays open until the completion dialog's positive button is pressed.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);
	}

	@Test
	public void laterDownloadsNothing() throws Exception {
		serve("ja_JP", "2.1");
		install("ja_JP", "2.0");
		// The CDN answered an error once; a load after it is LOADING until it ends, so the
		// user's check waits for it.
		System.setProperty("mazec.cdn.server", cdnUrl + "missing/");
		// This load, against the missing path, ends in ERROR.
		preload();
		assertEquals(NtSysInfoManager.State.ERROR, NtSysInfoManager.GetState());
		System.setProperty("mazec.cdn.server", cdnUrl);
		// updateStateAsync returns while the state is still LOADING, so the check that follows has
		// to wait for this load to end.
		NtSysInfoManager.updateStateAsync(app);
		assertEquals(NtSysInfoManager.State.LOADING, NtSysInfoManager.GetState());
		CheckUpdateActivity a = check();
		AlertDialog d = awaitDialog();
		assertEquals(str("dic_update_title"), title(d));
		assertEquals(str("dic_update_start_msg"), message(d));
		// The positive button on the update offer closes the screen without downloading. No
		// further dialog appears, ja_JP stays at x.0 and the UpdateDic:ja_JP key remains.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);
		settle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == d);
		assertEquals(0, lrm().getVersion("ja_JP").mVerMinor);
		assertEquals("[UpdateDic:ja_JP]", updateDic().toString());
	}

	@Test
	public void nothingToUpdateSaysSoAcrossATurn() throws Exception {
		serve("ja_JP", "2.1");
		install("ja_JP", "2.1");
		// Nothing loaded the sysinfo in this process: the screen loads it before the check.
		ActivityController<CheckUpdateActivity> c = Robolectric.buildActivity(CheckUpdateActivity.class).setup();
		AlertDialog d = awaitDialog();
		assertEquals(str("dic_noupdate_msg"), message(d));
		// Turning the device recreates the screen and its dialog fragment, which has no builder
		// then; the new screen checks again.
		c.recreate();
		d = awaitDialog();
		assertEquals(str("dic_noupdate_msg"), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(c.get()::isFinishing);
	}

	@Test
	public void offlineShowsTheOfflineMessage() throws Exception {
		serve("ja_JP", "2.1");
		serve("en_US", "2.0");
		install("ja_JP", "2.0");
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		// With no active network info, the check shows the offline purchase message and
		// NtSysInfoManager reports OFFLINE. en_US is never installed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		CheckUpdateActivity a = check();
		AlertDialog d = awaitDialog();
		assertEquals(app.getString(RHelper.getResource("string.purchase_dialog_msg_offline")), message(d));
		assertEquals(NtSysInfoManager.State.OFFLINE, NtSysInfoManager.GetState());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);
		assertNull(lrm().getVersion("en_US"));
	}

	@Test
	public void unreachableOrMissingServerEndsTheCheck() throws Exception {
		// A purchased language is missing, so the check waits for the server's answer.
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		install("ja_JP", "2.0");
		// The test tries first a refused port and then a path the server lacks. Each run gets a
		// fresh sysinfo, ends in ERROR and closes the screen without showing any dialog.
		for (String server : new String[] { "http://127.0.0.1:1/", cdnUrl + "missing/" }) {
			System.setProperty("mazec.cdn.server", server);
			freshSysInfo();
			CheckUpdateActivity a = check();
			waitUntil(a::isFinishing);
			assertEquals(NtSysInfoManager.State.ERROR, NtSysInfoManager.GetState());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void failedDownloadsShowTheFailedMessage() throws Exception {
		serve("ja_JP", "2.1");
		install("ja_JP", "2.0");
		preload();
		// The package is gone by the time it is fetched (404): the plain message.
		CheckUpdateActivity a = check();
		AlertDialog d = awaitDialog();
		// The ja_JP package is removed after the offer appears and before it is accepted, so the
		// offer stands but the fetch gets a 404.
		LbDownloadUtil.deleteDirOrFile(new File(cdnRoot, "ja_JP"));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d = awaitDialog();
		assertEquals(str("dic_download_failed_msg"), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing);

		// The server is gone (connection refused): the message with the error text.
		serve("ja_JP", "2.1");
		CheckUpdateActivity b = check();
		d = awaitDialog();
		// The server is stopped after the offer is shown, so the download's connection is refused.
		cdn.stop();
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d = awaitDialog();
		// The template has one "%@" where the error text goes. Its two halves are quoted with
		// \Q…\E and must surround text that contains "refused".
		String[] failed = str("dic_download_failed_msg_with_error").split("%@");
		assertTrue(message(d), message(d).matches("\\Q" + failed[0] + "\\E.*refused.*\\Q" + failed[1] + "\\E"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(b::isFinishing);
		assertEquals(0, lrm().getVersion("ja_JP").mVerMinor);
		assertEquals("[UpdateDic:ja_JP]", updateDic().toString());

		// What arrives is no zip: the register-failed message.
		cdn = new VendorCdnStandIn(cdnRoot);
		cdn.start();
		System.setProperty("mazec.cdn.server", cdn.baseUrl());
		CheckUpdateActivity c = check();
		d = awaitDialog();
		ServerSocket broken = takeOverCdnPort();
		// The socket accepts one connection, reads the request once into an 8192-byte buffer,
		// answers HTTP/1.0 200 with the body "not a zip" and closes. IOExceptions are dropped
		// because broken may be closed under the thread.
		inBackground(() -> {
			try (Socket s = broken.accept()) {
				s.getInputStream().read(new byte[8192]);
				s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nnot a zip".getBytes("US-ASCII"));
			} catch (IOException e) {
			}
		});
		try {
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			d = awaitDialog();
		} finally {
			broken.close();
		}
		assertEquals(str("dic_register_failed_msg"), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(c::isFinishing);
		assertEquals(0, lrm().getVersion("ja_JP").mVerMinor);
	}

	@Test
	public void downloadEndingBeforeItIsWaitedForStillInstalls() throws Exception {
		serve("ja_JP", "2.1");
		install("ja_JP", "2.0");
		preload();
		// Tasks started off the main thread run on their starter, which goes on only after the
		// main thread has had their result.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			if (Looper.getMainLooper().isCurrentThread()) {
				new Thread(r).start();
			} else {
				r.run();
				// The 300 ms pause keeps the starting thread from going on before the main thread
				// has handled the task's result. An interrupt only cuts the pause short.
				try { Thread.sleep(300); } catch (InterruptedException e) { }
			}
		});
		check();
		awaitDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(str("dic_download_completed_msg"), message(awaitDialog()));
		// Minor 1 shows that the package was installed even though the download ended before
		// anything waited for it.
		assertEquals(1, lrm().getVersion("ja_JP").mVerMinor);
	}

	@Test
	public void cancelStopsTheDownloadAndClosesTheProgress() throws Exception {
		serve("ja_JP", "2.1");
		install("ja_JP", "2.0");
		preload();
		CheckUpdateActivity a = check();
		AlertDialog d = awaitDialog();
		// The server stalls: it takes the connection and answers nothing until it closes.
		ServerSocket stalled = takeOverCdnPort();
		try {
			d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			// The test waits for a progress dialog with text, then another 200 ms, so the download
			// is blocked on the silent socket when Cancel is pressed.
			waitUntil(() -> progressDialog() != null && text(progressDialog(), "id.progressText").length() > 0);
			Thread.sleep(200);
			Dialog progress = progressDialog();
			progress.findViewById(RHelper.getResource("id.progressCancelButton")).performClick();
			// Closing the listener here releases the blocked connection. The second close in
			// finally does nothing once the socket is already closed.
			stalled.close();
			waitUntil(a::isFinishing);
			assertFalse(progress.isShowing());
		} finally {
			stalled.close();
		}
		// After Cancel, no dialog follows the offer, ja_JP stays at x.0 and the cache directory is
		// empty.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == d);
		assertEquals(0, lrm().getVersion("ja_JP").mVerMinor);
		assertEquals(0, app.getCacheDir().list().length);
	}

	@Test
	public void updatesFollowMajorThenMinorVersion() throws Exception {
		// server version, installed version, offered?
		String[][] cases = { { "2.1", "1.9", "true" }, { "2.1", "2.0", "true" }, { "2.1", "2.1", "false" },
				{ "2.1", "2.5", "false" }, { "3.0", "1.9", "false" } };
		// Each row is served and installed in turn. 2.1 over 1.9 or over 2.0 is offered. 2.1 over
		// 2.1 or over 2.5 is not, and 3.0 over 1.9 is not either.
		for (String[] c : cases) {
			serve("ja_JP", c[0]);
			install("ja_JP", c[1]);
			preload();
			// The flag is cleared so that each row is checked again rather than answered from the
			// previous row's check.
			NtDownloadManagerForMazecDic.clearUpdateCheckFlag(app);
			assertEquals(Arrays.toString(c), Boolean.valueOf(c[2]), PurchaseManager.checkUpdateInfo(app).containsKey("ja_JP"));
		}
		// A purchased language the server has nothing for is left out.
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		NtDownloadManagerForMazecDic.clearUpdateCheckFlag(app);
		assertEquals("[]", PurchaseManager.checkUpdateInfo(app).keySet().toString());
	}

	@Test
	public void startupCheckAsksTheServerOnceADay() throws Exception {
		serve("ja_JP", "2.1");
		serve("en_US", "2.0");
		install("ja_JP", "2.0");
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		// The start-up purchase check only caches what is to be updated.
		PurchaseManager.getInstance().checkPurchaseInfomation(app);
		assertEquals("[UpdateDic:en_US, UpdateDic:ja_JP]", updateDic().toString());
		assertEquals(0, lrm().getVersion("ja_JP").mVerMinor);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Within a day the cache answers, though en_US is installed meanwhile.
		install("en_US", "2.0");
		// en_US is now installed at the served version, yet both keys are still returned from the
		// cache.
		assertEquals("[en_US, ja_JP]", new TreeSet<String>(PurchaseManager.checkUpdateInfo(app).keySet()).toString());
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CmTaskManager.getInstance().setActivity(act);
		// The start-up check runs on its own thread with a plain FragmentActivity registered in
		// CmTaskManager. The test follows it through the dialog and the listener.
		inBackground(() -> new NtDownloadManagerForMazecDic(act).dictionaryUpdateCheckOnStartup(listener));
		AlertDialog d = awaitDialog();
		assertEquals(str("dic_update_title"), title(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> finished[0] != null);

		// A day later the server is asked again.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US);
		// The check date is set 25 h back (90,000,000 ms) in the "yyyy/MM/dd HH:mm:ss Z" format.
		// The next check asks the server again and keeps only ja_JP, because en_US now matches the
		// server.
		prefs().edit().putString("UpdateCheckedDate", sdf.format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L))).commit();
		assertEquals("[ja_JP]", PurchaseManager.checkUpdateInfo(app).keySet().toString());
		assertEquals("[UpdateDic:ja_JP]", updateDic().toString());
		assertFalse(NtDownloadManagerForMazecDic.shouldUpdateCheck(app));
	}

	@Test
	public void inputMethodStartLeavesTheCdnToItsThread() throws Exception {
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		// The CDN takes the connection and answers nothing; the purchase check waits for it.
		ServerSocket stalled = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:" + stalled.getLocalPort() + "/");
		try {
			long start = System.nanoTime();
			Robolectric.buildService(MazecIms.class).create();
			// Creating the service must take less than 5 s (5,000,000,000 ns), even though the CDN
			// never answers.
			assertTrue(System.nanoTime() - start < 5000000000L);
			// The purchase check's load gets a closed connection; what follows is refused.
			stalled.setSoTimeout(10000);
			// One queued connection is accepted within 10 s and closed. The listener is then
			// closed, so later connections are refused.
			stalled.accept().close();
			stalled.close();
			// The test waits until no thread has a frame of a class whose name starts with
			// MazecIms$, meaning the service's background work has ended.
			waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(st -> Arrays.stream(st)
					.anyMatch(f -> f.getClassName().startsWith(MazecIms.class.getName() + "$"))));
		} finally {
			stalled.close();
		}
		assertEquals(NtSysInfoManager.State.ERROR, NtSysInfoManager.GetState());
	}

	@Test
	public void purchaseCheckOffersWhatWasBoughtAndIsSilentOtherwise() throws Exception {
		// ja_JP is installed at the served version and nothing is bought. The purchase check
		// therefore reports false and shows no dialog.
		serve("ja_JP", "2.0");
		serve("en_US", "2.0");
		install("ja_JP", "2.0");
		preload();
		FragmentActivity act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		CmTaskManager.getInstance().setActivity(act);
		inBackground(() -> new NtDownloadManagerForMazecDic(act).dictionaryUpdateCheckOnPurchaseOperation(listener));
		waitUntil(() -> finished[0] != null);
		assertFalse(finished[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		finished[0] = null;
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		inBackground(() -> new NtDownloadManagerForMazecDic(act).dictionaryUpdateCheckOnPurchaseOperation(listener));
		AlertDialog d = awaitDialog();
		assertEquals(str("dic_download_title"), title(d));
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		d = awaitDialog();
		assertEquals(str("dic_download_completed_msg"), message(d));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> finished[0] != null);
		assertTrue(finished[0]);
		assertEquals(0, lrm().getVersion("en_US").mVerMinor);
	}

	@Test
	public void kindleWithoutActivityUsesInputMethodDialogsAndKindleTask() throws Exception {
		// The vendor change lasts only for this test, because reset sets GOOGLE again.
		BuildOption.DEVICE_VENDOR = BuildOption.DeviceVendor.AMAZON;
		serve("ja_JP", "2.1");
		install("ja_JP", "2.0");
		// Kindle keeps its purchases in its own preferences file, ja_JP included.
		buy(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA);
		preload();
		// The IME's start caches the update (purchase check), then offers it (start-up check).
		MazecIms ims = Robolectric.buildService(MazecIms.class).create().get();
		AlertDialog d = awaitDialog();
		// Without an activity, the dialog is shown as an input-method dialog. Here the positive
		// button carries the download label.
		assertEquals(WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG, d.getWindow().getAttributes().type);
		assertEquals(str("dic_update_title"), title(d));
		assertEquals(str("dic_update_start_msg"), message(d));
		assertEquals(str("dic_download_msg"), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> lrm().getVersion("ja_JP").mVerMinor == 1);
		// No progress dialog is shown on this path.
		assertNull(progressDialog());

		// A purchase check tells its end through the IME as well.
		serve("ja_JP", "2.2");
		preload();
		inBackground(() -> new NtDownloadManagerForMazecDic(ims).dictionaryUpdateCheckOnPurchaseOperation(listener));
		// Accepts the new offer for ja_JP 2.2. The completion dialog is then shown through the
		// IME, and the listener is called only after it is dismissed.
		awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		d = awaitDialog();
		assertEquals(WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG, d.getWindow().getAttributes().type);
		assertEquals(str("dic_update_title"), title(d));
		assertEquals(str("dic_download_completed_msg"), message(d));
		assertNull(finished[0]);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> finished[0] != null);
		assertTrue(finished[0]);
		assertEquals(2, lrm().getVersion("ja_JP").mVerMinor);
	}

	// ---- helpers

	private LangResouceManager lrm() {
		return LangResouceManager.getInstance(app);
	}

	/**
	 * Writes a ja_JP-style language folder under cdnRoot whose version file holds the given
	 * version, via langDir.
	 */
	private void serve(String lang, String version) throws Exception {
		langDir(cdnRoot, lang, "{\"version\": \"" + version + "\"}");
	}

	private void install(String lang, String version) throws Exception {
		File pkg = tmp.newFolder();
		langDir(pkg, lang, "{\"version\": \"" + version + "\"}");
		// Each package is built in its own new temporary folder. installLanguagePackage must
		// report 1.
		assertEquals(1, lrm().installLanguagePackage(pkg));
	}

	private SharedPreferences prefs() {
		return LbInAppPurchaseUtils.getSharedPreferences(app);
	}

	private void buy(String sku) {
		// commit() writes synchronously. The language manager is then marked to reload, so the
		// purchase counts for the next check.
		prefs().edit().putBoolean("PurchaseProduct:" + sku, true).commit();
		lrm().setNeedReload();
	}

	/**
	 * A TreeSet keeps the keys sorted, so the toString comparisons are stable. Each value must be
	 * a String URL on the current CDN. A different value type throws ClassCastException.
	 */
	private TreeSet<String> updateDic() {
		TreeSet<String> keys = new TreeSet<String>();
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			if (e.getKey().startsWith("UpdateDic:")) {
				assertTrue(((String) e.getValue()).startsWith(cdnUrl));
				keys.add(e.getKey());
			}
		}
		return keys;
	}

	/** A new sysinfo load, waited for (checks wait only when a purchased language is missing). */
	private void preload() throws Exception {
		freshSysInfo();
		NtSysInfoManager.updateStateAsync(app);
		waitUntil(() -> NtSysInfoManager.GetState() != NtSysInfoManager.State.LOADING);
	}

	private static void freshSysInfo() throws Exception {
		Constructor<NtSysInfoManager> c = NtSysInfoManager.class.getDeclaredConstructor();
		c.setAccessible(true);
		TestSupport.setStatic(NtSysInfoManager.class, "s_sharedInstance", c.newInstance());
	}

	/** Stops the CDN and listens at its port in its place. */
	private ServerSocket takeOverCdnPort() throws Exception {
		int port = Integer.parseInt(cdn.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
		cdn.stop();
		ServerSocket s = new ServerSocket();
		// The reuse-address option is set before bind, so the port just released by the stopped
		// server can be bound again right away.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", port));
		return s;
	}

	private static CheckUpdateActivity check() {
		return Robolectric.buildActivity(CheckUpdateActivity.class).setup().get();
	}

	private static void inBackground(Runnable r) {
		// The thread is never joined. Tests follow it through its dialogs or through finished[0].
		new Thread(r).start();
	}

	private AlertDialog awaitDialog() throws Exception {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// A dialog counts only when it is showing and differs from the last one returned, so a
			// dialog that stays open is not returned twice.
			return d != null && d != seen && d.isShowing();
		});
		seen = ShadowAlertDialog.getLatestAlertDialog();
		return seen;
	}

	private static Dialog progressDialog() {
		// The search covers every dialog shown so far, including dismissed ones, and returns the
		// first one that has a progressText view. Callers check isShowing separately.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(RHelper.getResource("id.progressText")) != null) {
				return d;
			}
		}
		return null;
	}

	private static String text(Dialog d, String id) {
		return ((TextView) d.findViewById(RHelper.getResource(id))).getText().toString();
	}

	private String str(String name) {
		return app.getString(RHelper.getResource("string." + name));
	}

	private static String title(AlertDialog d) {
		// String.valueOf turns a missing title or message into the string "null" rather than
		// throwing.
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}
}
