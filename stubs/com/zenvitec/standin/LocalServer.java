/*
 * Shared part of the vendor server stand-ins (VendorCdnStandIn, VendorStoreStandIn): a plain HTTP
 * server on 127.0.0.1 at a free port.
 */
package com.zenvitec.standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

abstract class LocalServer {
	private HttpServer mServer;

	void start(String path, HttpHandler handler) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(path, handler);
		mServer.start();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** The server's address, ending in "/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}
}
