/*
 * Stand-in for the vendor's store server (LbInAppPurchaseUtils.storeURL, set with the system
 * property mazec.store.server): POST /store/PostReceipt takes the form PurchaseManager sends
 * (storeId, receipt, productId, productIds and the device fields) and checks the receipt: it must
 * hold signed purchase data whose productId is the posted productId, and a signature that verifies
 * against the public key the billing service signs with (Play's key cannot be had;
 * PlayBillingStandIn's can). Answers {"result":"0"}, or {"result":"2"} when the
 * receipt does not check out. Serves plain HTTP on 127.0.0.1 at a free port.
 */
package com.zenvitec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorStoreStandIn extends LocalServer {
	private final PublicKey mPlayKey;
	private final List<Map<String, String>> mReceived =
			Collections.synchronizedList(new ArrayList<Map<String, String>>());

	/** Verifies each receipt's signature with the billing service's public key. */
	public VendorStoreStandIn(PublicKey playKey) {
		mPlayKey = playKey;
	}

	public void start() throws IOException {
		start("/store/PostReceipt", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				postReceipt(exchange);
			}
		});
	}

	/** The forms posted so far, in order. */
	public List<Map<String, String>> received() {
		synchronized (mReceived) {
			return new ArrayList<Map<String, String>>(mReceived);
		}
	}

	private void postReceipt(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
		mReceived.add(form);
		String result = checkReceipt(form.get("receipt"), form.get("productId")) ? "0" : "2";
		byte[] body = ("{\"result\":\"" + result + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	boolean checkReceipt(String receipt, String productId) {
		if (receipt == null || productId == null) {
			return false;
		}
		try {
			JSONObject r = new JSONObject(receipt);
			String signedData = r.getString("signedData");
			String signature = r.optString("signature");
			if (!productId.equals(new JSONObject(signedData).optString("productId")) || signature.length() == 0) {
				return false;
			}
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(mPlayKey);
			verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (JSONException e) {
			return false;
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false; // signature is not Base64
		}
	}

	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return form;
	}
}
