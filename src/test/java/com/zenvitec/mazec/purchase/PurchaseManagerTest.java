/*
 * Drives PurchaseManager directly on Robolectric: checkPurchaseInfomation at start-up, init called
 * twice before setup ends, and the store screen's restore with no billing service bound. A
 * counting HTTP server receives the dictionary update checks in every test, so each check shows up
 * as a hit. restart gives fresh singletons and a zero hit count but keeps stored preferences,
 * letting one test walk through several start-ups in turn.
 */
package com.zenvitec.mazec.purchase;

import static com.zenvitec.mazec.purchase.LbInAppPurchaseConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.zenvitec.mazec.AddonStoreActivity;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.TestSupport;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.standin.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start-up purchase check, the init waiting list and a device without Play billing. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
	Application app;
	AtomicInteger cdnHits = new AtomicInteger();
	HttpServer cdn;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		cdn = BillingSupport.countingCdn(cdnHits);
	}

	@After
	public void tearDown() {
		cdn.stop(0);
	}

	@Test
	public void startupCheckBranches() throws Exception {
		PlayBillingStandIn billing = BillingSupport.install();
		billing.markPaid(PRODUCTID_MAZEC_ADDON_EN);

		// Auto-restore (the default): the owned pack is recorded, then the update info is loaded.
		PurchaseManager.getInstance().checkPurchaseInfomation(app);
		TestSupport.waitUntil(() -> cdnHits.get() > 0);
		assertTrue(AddonStoreTest.recorded(PRODUCTID_MAZEC_ADDON_EN));

		// Purchased: no store connection, only the update info.
		restart();
		PurchaseManager.getInstance().checkPurchaseInfomation(app);
		TestSupport.waitUntil(() -> cdnHits.get() > 0);
		// m_Helper stays null: with en recorded by the first phase, start-up opens no billing
		// connection.
		assertNull(PurchaseManager.getInstance().m_Helper);

		// Auto-restore off: only the inventory, nothing recorded, no update info.
		clearPurchaseRecords();
		// Records are cleared first, else the en record would skip the store connection as in the
		// phase above.
		LbInAppPurchaseUtils.getSharedPreferences(app).edit().putBoolean("DevAutoRestore", false).commit();
		restart();
		PurchaseManager.getInstance().checkPurchaseInfomation(app);
		// Only the inventory is read into m_licenseInfo, which lists en as owned, yet nothing is
		// written to the purchase records.
		TestSupport.waitUntil(() -> PurchaseManager.getInstance().m_licenseInfo != null);
		assertTrue(PurchaseManager.getInstance().m_licenseInfo.hasPurchase(PRODUCTID_MAZEC_ADDON_EN));
		assertFalse(AddonStoreTest.recorded(PRODUCTID_MAZEC_ADDON_EN));
		// Sleep and idle give any update check time to arrive before asserting that none did.
		Thread.sleep(200);
		AddonStoreTest.idle();
		assertEquals(0, cdnHits.get());

		// Kindle: never connects to Google Play.
		restart();
		// With the AMAZON vendor no Google Play helper is created at all.
		BuildOption.DEVICE_VENDOR = BuildOption.DeviceVendor.AMAZON;
		PurchaseManager.getInstance().checkPurchaseInfomation(app);
		AddonStoreTest.idle();
		assertNull(PurchaseManager.getInstance().m_Helper);
	}

	@Test
	public void initCallsWaitWhileSetupRuns() throws Exception {
		BillingSupport.install();
		final List<LbInventory> answers = new ArrayList<LbInventory>();
		PurchaseManager.QueryInventorySucceededListener l = (result, inv) -> answers.add(inv);
		PurchaseManager pm = PurchaseManager.getInstance();
		pm.init(app, l, true, false);
		pm.init(app, l, true, false);
		// The second init arrives while the first one's setup still runs, so it is queued in
		// m_context_waiting_list; once setup ends both listeners get an inventory and the queue is
		// empty.
		assertEquals(1, pm.m_Helper.getSetupStatus());
		assertEquals(1, pm.m_context_waiting_list.size());
		TestSupport.waitUntil(() -> answers.size() == 2);
		assertTrue(pm.m_context_waiting_list.isEmpty());
		// The queued call's inventory carries the same prices the billing object reports, such as
		// ko's priceOf value.
		assertEquals(PlayBillingStandIn.priceOf(PRODUCTID_MAZEC_ADDON_KO),
				answers.get(1).getProductInfo(PRODUCTID_MAZEC_ADDON_KO).getPrice());
	}

	@Test
	public void withoutPlayBillingRestoreReportsAccountProblem() throws Exception {
		// No BillingSupport.install here, so no billing service is bound and helper setup never
		// finishes; restore then reports the device-account problem.
		AddonStoreActivity a = Robolectric.buildActivity(AddonStoreActivity.class).setup().get();
		AddonStoreTest.idle();
		assertFalse(PurchaseManager.getInstance().m_Helper.isSetupDone());
		a.findViewById(com.zenvitec.mazec.RHelper.getResource("id.button_restore")).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(AddonStoreTest.string("purchase_msg_invalid_device_account_for_restore"), AddonStoreTest.message());
	}

	/** A new process: fresh singletons, the same stored preferences. */
	void restart() throws Exception {
		AddonStoreTest.idle();
		TestSupport.reset();
		cdnHits.set(0);
		// Points the property back at this test's server after reset.
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:" + cdn.getAddress().getPort() + "/");
	}

	void clearPurchaseRecords() {
		LbInAppPurchaseUtils.getSharedPreferences(app).edit().clear().commit();
	}
}
