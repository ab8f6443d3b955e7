/*
 * Exercises AddonStoreActivity under Robolectric against two local services: a PlayBillingStandIn
 * bound as Play's billing service, whose markPaid decides what the account owns and how purchase
 * screens end, and a VendorStoreStandIn HTTP server that receives receipt forms through the
 * mazec.store.server property. A test typically marks packs paid or recorded, opens the activity,
 * clicks a row's purchase button or the restore button, plays Play's purchase screen through
 * BillingSupport, and then checks row views, the latest alert dialog, the store's received forms
 * and the PurchaseProduct:<sku> flags in the purchase preferences. Results arrive asynchronously,
 * so the helpers wait for views or run the main looper before each check.
 */
package com.zenvitec.mazec.purchase;

import static com.zenvitec.mazec.purchase.LbInAppPurchaseConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenvitec.mazec.AddonStoreActivity;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.TestSupport;
import com.zenvitec.standin.PlayBillingStandIn;
import com.zenvitec.standin.VendorStoreStandIn;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The add-on store screen: rows and prices, buying, and restoring purchases. */
@RunWith(RobolectricTestRunner.class)
public class AddonStoreTest {
	PlayBillingStandIn billing;
	VendorStoreStandIn store;
	AddonStoreActivity a;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		billing = BillingSupport.install();
		// The store server gets the billing object's public key so it can check the signature on
		// each posted receipt; refusedReceiptAndAlreadyOwned relies on it refusing data changed
		// after signing.
		store = new VendorStoreStandIn(billing.publicKey());
		store.start();
		// Set before any test calls open(), so receipts go to this test's own server, which
		// tearDown stops.
		System.setProperty("mazec.store.server", store.baseUrl());
	}

	@After
	public void tearDown() {
		store.stop();
	}

	@Test
	public void storeScreenShowsPacksPricesAndPurchased() throws Exception {
		// fr is owned at Play and also recorded locally before the activity opens, so its row
		// starts out as Purchased.
		billing.markPaid(PRODUCTID_MAZEC_ADDON_FR);
		record(PRODUCTID_MAZEC_ADDON_FR);
		open();
		ViewGroup list1 = (ViewGroup) a.findViewById(RHelper.getResource("id.langpack_list_1"));
		ViewGroup list2 = (ViewGroup) a.findViewById(RHelper.getResource("id.langpack_list_2"));
		// Twelve rows in two lists of six: the eleven language packs, then the all-languages row
		// as the last child of the second list.
		assertEquals(6, list1.getChildCount());
		assertEquals(6, list2.getChildCount());
		assertEquals(RHelper.getResource("id.layout_mazec_all"), list2.getChildAt(5).getId());
		// The title separator shows on inner rows and is hidden on the last row of each list.
		assertEquals(View.VISIBLE, separator(list1.getChildAt(4)));
		assertEquals(View.INVISIBLE, separator(list1.getChildAt(5)));
		assertEquals(View.INVISIBLE, separator(list2.getChildAt(5)));
		assertEquals("English", text("en", "subtitle_comment"));
		assertEquals("All languages", text("all", "subtitle_comment"));

		// Prices must equal PlayBillingStandIn.priceOf, the same values the billing object reports
		// for its products.
		assertEquals(PlayBillingStandIn.priceOf(PRODUCTID_MAZEC_ADDON_EN), text("en", "text_price"));
		assertEquals(PlayBillingStandIn.priceOf(PRODUCTID_MAZEC_ADDON_ALL), text("all", "text_price"));
		assertEquals(View.VISIBLE, view("en", "icon_pink_cart").getVisibility());
		assertEquals(View.VISIBLE, view("en", "button_purchase").getVisibility());
		assertPurchasedRow("fr");

		a.findViewById(RHelper.getResource("id.button_close")).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void allLanguagesPackMarksEveryRow() throws Exception {
		// Owning only the all-languages pack turns every row, the all row included, into Purchased
		// with no buy button or cart icon.
		billing.markPaid(PRODUCTID_MAZEC_ADDON_ALL);
		record(PRODUCTID_MAZEC_ADDON_ALL);
		open();
		for (String row : new String[] { "en", "fr", "de", "it", "es", "ru", "pt", "nl", "pl", "zh", "ko", "all" }) {
			assertPurchasedRow(row);
		}
	}

	@Test
	public void buyUnpaidEndsWithoutPurchase() throws Exception {
		open();
		buy("en");
		// Nothing is marked paid, so the purchase screen ends without a purchase: nothing
		// recorded, no dialog, no receipt posted, and no incomplete purchase kept for a later
		// restore.
		BillingSupport.playPurchaseScreen(a, billing);
		idle();
		assertFalse(recorded(PRODUCTID_MAZEC_ADDON_EN));
		assertEquals(View.VISIBLE, view("en", "button_purchase").getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(store.received().isEmpty());
		assertFalse(PurchaseManager.getInstance().hasIncompletePurchases());
	}

	@Test
	public void buyPaidPostsReceiptRecordsAndChecksUpdates() throws Exception {
		// Counts requests to the dictionary update server, which the OK button of the purchased
		// dialog reaches; stopped in finally even if an assertion fails.
		AtomicInteger cdnHits = new AtomicInteger();
		HttpServer cdn = BillingSupport.countingCdn(cdnHits);
		try {
			open();
			// Marked paid only after open, so the inventory loaded at open lists de as unowned and
			// the click starts a real purchase flow.
			billing.markPaid(PRODUCTID_MAZEC_ADDON_DE);
			buy("de");
			BillingSupport.playPurchaseScreen(a, billing);
			// The receipt post and the row update finish off the test thread, so the test waits
			// for the de price text to read Purchased before inspecting the form.
			TestSupport.waitUntil(() -> "Purchased".equals(text("de", "text_price")));
			Map<String, String> form = store.received().get(0);
			assertEquals("GooglePlay", form.get("storeId"));
			assertEquals(PRODUCTID_MAZEC_ADDON_DE, form.get("productId"));
			assertEquals("Android-Mazec-J-P", form.get("product"));
			// The receipt field is JSON whose signedData value is itself a JSON string, hence two
			// parses.
			JSONObject data = new JSONObject(new JSONObject(form.get("receipt")).getString("signedData"));
			assertEquals(PRODUCTID_MAZEC_ADDON_DE, data.getString("productId"));
			assertTrue(recorded(PRODUCTID_MAZEC_ADDON_DE));
			assertEquals(View.GONE, view("de", "button_purchase").getVisibility());
			assertEquals(View.VISIBLE, view("en", "button_purchase").getVisibility());
			assertEquals(string("purchase_msg_purchased_product"), message());

			// Clicking OK starts the dictionary update check, which shows up as a hit on the
			// counting server.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitUntil(() -> cdnHits.get() > 0);
		} finally {
			cdn.stop(0);
		}
	}

	@Test
	public void refusedReceiptAndAlreadyOwned() throws Exception {
		// it is owned at Play before open, so the inventory lists it; de is marked paid afterwards
		// and goes through the purchase screen.
		billing.markPaid(PRODUCTID_MAZEC_ADDON_IT);
		open();
		// A purchase whose data was changed after Play signed it: the store answers "2".
		billing.markPaid(PRODUCTID_MAZEC_ADDON_DE);
		buy("de");
		// Taking the result apart from delivering it lets the test rewrite orderId inside
		// INAPP_PURCHASE_DATA while the signature stays as made for the original data.
		Instrumentation.ActivityResult result = BillingSupport.purchaseScreen(a, billing);
		Intent data = result.getResultData();
		data.putExtra("INAPP_PURCHASE_DATA", new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"))
				.put("orderId", "forged").toString());
		BillingSupport.deliver(a, result);
		// Waits for the post itself, then idles so the app's reaction to the refusal has run
		// before checking that nothing was recorded or shown.
		TestSupport.waitUntil(() -> store.received().size() == 1);
		idle();
		assertFalse(recorded(PRODUCTID_MAZEC_ADDON_DE));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, view("de", "button_purchase").getVisibility());

		// Play reports the pack owned (response 7) on the next try.
		buy("de");
		assertEquals(string("purchase_msg_already_purchased"), message());
		assertFalse(recorded(PRODUCTID_MAZEC_ADDON_DE));

		// A pack the inventory lists as owned is recorded without a purchase flow.
		ShadowAlertDialog.reset();
		buy("it");
		assertEquals(string("purchase_msg_already_purchased"), message());
		assertTrue(recorded(PRODUCTID_MAZEC_ADDON_IT));
		// The already-owned cases posted nothing: the one received form is still the refused
		// receipt.
		assertEquals(1, store.received().size());
	}

	@Test
	public void offlineBusyAndUnsignedPurchase() throws Exception {
		open();
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be given back after the offline check.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the click shows the offline message and never starts Play's
		// screen, so no intent sender request exists.
		shadowOf(cm).setActiveNetworkInfo(null);
		buy("en");
		assertEquals(string("purchase_dialog_msg_offline"), message());
		assertNull(shadowOf(a).getLastIntentSenderRequest());

		shadowOf(cm).setActiveNetworkInfo(online);
		billing.markPaid(PRODUCTID_MAZEC_ADDON_FR);
		buy("fr");
		buy("de"); // while Play's screen for fr is up
		// A second buy while fr's flow is pending gets the invalid-product message; the result
		// played next is still fr's.
		assertEquals(string("purchase_msg_invalid_product"), message());
		ShadowAlertDialog.reset();
		Instrumentation.ActivityResult result = BillingSupport.purchaseScreen(a, billing);
		// Without INAPP_DATA_SIGNATURE the app rejects the fr purchase itself: the same message,
		// nothing recorded, nothing posted.
		result.getResultData().removeExtra("INAPP_DATA_SIGNATURE");
		BillingSupport.deliver(a, result);
		assertEquals(string("purchase_msg_invalid_product"), message());
		assertFalse(recorded(PRODUCTID_MAZEC_ADDON_FR));
		assertTrue(store.received().isEmpty());
	}

	@Test
	public void restoreWithNothingOwnedClearsInterruptedFlow() throws Exception {
		open();
		buy("en");
		// Play's screen is left without paying; the app is started again.
		TestSupport.reset();
		open();
		restore();
		assertEquals(string("purchase_msg_no_restored"), message());
		// That restore dropped the interrupted flow: a later one restores a plain purchase.
		billing.markPaid(PRODUCTID_MAZEC_ADDON_IT);
		ShadowAlertDialog.reset();
		// This second restore shows the plain restored message, not the suspended-purchase one
		// that restoreAfterInterruptedPurchaseFlow gets while the interrupted flow is still
		// pending.
		restore();
		assertEquals(string("purchase_msg_restored"), message());
	}

	@Test
	public void restoreRecordsOwnedRemovesCanceledAndRefreshes() throws Exception {
		// ko is recorded locally but never marked paid, so restore removes it, while it, owned
		// only at Play, gets recorded.
		record(PRODUCTID_MAZEC_ADDON_KO);
		open();
		billing.markPaid(PRODUCTID_MAZEC_ADDON_IT);
		restore();
		assertEquals(string("purchase_msg_restored"), message());
		assertTrue(recorded(PRODUCTID_MAZEC_ADDON_IT));
		assertFalse(recorded(PRODUCTID_MAZEC_ADDON_KO));
		// The OK runs the dictionary update check (its server is down here), whose end refreshes the rows.
		assertEquals(View.VISIBLE, view("it", "button_purchase").getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitUntil(() -> "Purchased".equals(text("it", "text_price")));
		assertPurchasedRow("it");
	}

	@Test
	public void restoreAfterInterruptedPurchaseFlow() throws Exception {
		open();
		buy("en");
		// Play's screen never returns (the app was stopped); the account was charged meanwhile.
		billing.markPaid(PRODUCTID_MAZEC_ADDON_EN);
		TestSupport.reset();
		open();
		restore();
		// The pending flow survived the restart, so restore reports a restored suspended purchase,
		// records en and clears the incomplete state.
		assertEquals(string("purchase_msg_restored_suspended_purchase"), message());
		assertTrue(recorded(PRODUCTID_MAZEC_ADDON_EN));
		assertFalse(PurchaseManager.getInstance().hasIncompletePurchases());
	}

	// ---- helpers

	void open() throws Exception {
		a = Robolectric.buildActivity(AddonStoreActivity.class).setup().get();
		// A non-empty en price means the inventory query has answered, which every test needs
		// before clicking or checking rows.
		TestSupport.waitUntil(() -> text("en", "text_price").length() > 0);
	}

	void buy(String row) throws Exception {
		// mOldClickTime is zeroed before every click, so each buy starts from the same stored
		// click time whatever earlier clicks left there.
		TestSupport.setStatic(AddonStoreActivity.class, "mOldClickTime", 0L);
		view(row, "button_purchase").performClick();
		// Runs what the click posted, so a dialog or a started purchase screen exists when buy
		// returns.
		idle();
	}

	void restore() throws Exception {
		a.findViewById(RHelper.getResource("id.button_restore")).performClick();
		// Restore answers asynchronously and its end is the first alert dialog, which is why tests
		// reset ShadowAlertDialog before a second restore.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	void assertPurchasedRow(String row) {
		assertEquals("Purchased", text(row, "text_price"));
		assertEquals(View.GONE, view(row, "button_purchase").getVisibility());
		assertEquals(View.GONE, view(row, "icon_pink_cart").getVisibility());
	}

	View view(String row, String child) {
		// Finds the row by id layout_mazec_<row>, then the child inside it, since all rows reuse
		// the same child ids such as text_price.
		return a.findViewById(RHelper.getResource("id.layout_mazec_" + row))
				.findViewById(RHelper.getResource("id." + child));
	}

	String text(String row, String child) {
		return ((TextView) view(row, child)).getText().toString();
	}

	static int separator(View row) {
		return row.findViewById(RHelper.getResource("id.product_title_separator")).getVisibility();
	}

	static String message() {
		// Idles first so a dialog posted to the main looper is shown; some alert dialog must
		// exist, as the latest one is read without a null check.
		idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(RHelper.getResource("string." + name));
	}

	static boolean recorded(String sku) {
		// A sku never recorded gives false.
		return LbInAppPurchaseUtils.getSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("PurchaseProduct:" + sku, false);
	}

	static void record(String sku) {
		LbInAppPurchaseUtils.purchasedProduct(RuntimeEnvironment.getApplication(), sku);
	}

	static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
