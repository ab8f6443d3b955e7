/*
 * Stand-in for the vendor's CDN (NtSysInfoManager.getCDNServer(), "https://cdn.vendor.example/"),
 * which cannot be reached here. Point the app at it with the system property mazec.cdn.server set
 * to baseUrl().
 *
 * It serves the language packages found under the root folder it is given, one folder per
 * language: root/<lang>/manifest.json ({"version": "major.minor"}) plus the package's files.
 *  - GET /sysinfo_Android-Mazec-J-P.json:
 *    {"mazec.dic": {lang: {"<major>": {"url": <package url>, "Vlang-mi": "<minor>"}}}}
 *    built at each request from the packages' manifests (folders without a readable version are
 *    left out).
 *  - GET <package url> (/dic/<lang>/<major>.<minor>.zip): a zip whose top folder is <lang>,
 *    holding manifest.json and the package's files, made at each request from the folder.
 *  - anything else: 404.
 * It listens on 127.0.0.1 at a free port (JDK com.sun.net.httpserver).
 */
package com.zenvitec.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class VendorCdnStandIn extends LocalServer {

	private static final String SYSINFO_PATH = "/sysinfo_Android-Mazec-J-P.json";
	private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"(\\d+)\\.(\\d+)[^\"]*\"");
	private static final Pattern PACKAGE_PATH = Pattern.compile("/dic/([^/]+)/(\\d+)\\.(\\d+)\\.zip");

	private final File mRoot;

	public VendorCdnStandIn(File root) {
		mRoot = root;
	}

	public void start() throws IOException {
		start("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					serve(ex);
				} finally {
					ex.close();
				}
			}
		});
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if ("GET".equals(ex.getRequestMethod())) {
			if (SYSINFO_PATH.equals(path)) {
				send(ex, 200, "application/json; charset=utf-8", sysinfo().getBytes(StandardCharsets.UTF_8));
				return;
			}
			Matcher m = PACKAGE_PATH.matcher(path);
			if (m.matches()) {
				File dir = new File(mRoot, m.group(1));
				int[] ver = version(dir);
				if (ver != null && ver[0] == Integer.parseInt(m.group(2)) && ver[1] == Integer.parseInt(m.group(3))) {
					send(ex, 200, "application/zip", zip(dir));
					return;
				}
			}
		}
		send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private String sysinfo() throws IOException {
		StringBuilder sb = new StringBuilder("{\"mazec.dic\": {");
		File[] dirs = mRoot.listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			boolean first = true;
			for (File dir : dirs) {
				int[] ver = version(dir);
				if (ver == null) {
					continue;
				}
				if (!first) {
					sb.append(", ");
				}
				first = false;
				sb.append(String.format("\"%s\": {\"%d\": {\"url\": \"%sdic/%s/%d.%d.zip\", \"Vlang-mi\": \"%d\"}}",
						dir.getName(), ver[0], baseUrl(), dir.getName(), ver[0], ver[1], ver[1]));
			}
		}
		return sb.append("}}").toString();
	}

	/** major and minor from the folder's manifest.json, null when it has none. */
	private static int[] version(File dir) throws IOException {
		File manifest = new File(dir, "manifest.json");
		if (!manifest.isFile()) {
			return null;
		}
		Matcher m = VERSION.matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
		return m.find() ? new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) } : null;
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bytes);
		add(zos, dir, dir.getName() + "/");
		zos.close();
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zos, File f, String name) throws IOException {
		if (f.isDirectory()) {
			zos.putNextEntry(new ZipEntry(name));
			zos.closeEntry();
			File[] children = f.listFiles();
			Arrays.sort(children);
			for (File c : children) {
				add(zos, c, name + c.getName() + (c.isDirectory() ? "/" : ""));
			}
		} else {
			zos.putNextEntry(new ZipEntry(name));
			zos.write(Files.readAllBytes(f.toPath()));
			zos.closeEntry();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
