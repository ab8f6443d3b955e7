/*
 * Connects tests to PlayBillingStandIn: install registers it as the service that binding Play's
 * billing intent yields, purchaseScreen reads back the purchase intent the activity last launched
 * and lets the billing object finish it, and deliver passes that result to onActivityResult with
 * the activity's own request code. Calling the last two separately lets a test alter the result in
 * between; playPurchaseScreen does both at once. countingCdn runs a local HTTP server that counts
 * requests and answers 404.
 */
package com.zenvitec.mazec.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenvitec.standin.PlayBillingStandIn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** Installs the Play billing stand-in as the device's Play service and plays Play's purchase screen. */
public class BillingSupport {

	/** Registers a new stand-in as what binding Play's billing service returns. */
	public static PlayBillingStandIn install() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingStandIn billing = new PlayBillingStandIn(app);
		// Action and package must match the intent the app binds with, or ShadowApplication hands
		// it no service.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		bind.setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
		return billing;
	}

	/** What Play's purchase screen, last started by act, gives back. */
	public static Instrumentation.ActivityResult purchaseScreen(Activity act, PlayBillingStandIn billing) {
		ShadowActivity.IntentSenderRequest req = shadowOf(act).getLastIntentSenderRequest();
		// The IntentSender from the last startIntentSenderForResult wraps a PendingIntent whose
		// saved intent is the purchase intent; finishFlow turns it into a result according to
		// markPaid.
		Intent screen = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
		return billing.finishFlow(screen);
	}

	/** Hands a purchase screen's result to act as Android does (onActivityResult). */
	public static void deliver(Activity act, Instrumentation.ActivityResult result) {
		// Reuses the request code of that same last request, so the activity gets the code it
		// started the flow with.
		int requestCode = shadowOf(act).getLastIntentSenderRequest().requestCode;
		shadowOf(act).callOnActivityResult(requestCode, result.getResultCode(), result.getResultData());
	}

	public static void playPurchaseScreen(Activity act, PlayBillingStandIn billing) {
		deliver(act, purchaseScreen(act, billing));
	}

	/**
	 * Points mazec.cdn.server at a local server that counts the requests it gets (the dictionary
	 * update check's) and answers 404. Stop it after the test.
	 */
	public static HttpServer countingCdn(final AtomicInteger hits) throws IOException {
		// Port 0 lets the system choose a free port, read back for the property below.
		HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cdn.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				hits.incrementAndGet();
				// Length -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
				ex.close();
			}
		});
		cdn.start();
		System.setProperty("mazec.cdn.server", "http://127.0.0.1:" + cdn.getAddress().getPort() + "/");
		return cdn;
	}
}
