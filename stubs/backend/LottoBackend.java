/*
 * Stand-in for the app's backend server, which can't be had here. Started with
 * `java stubs/backend/LottoBackend.java [port] [data folder]` (defaults 8642 and
 * stubs/backend/data), it listens on 127.0.0.1 only and serves from the files in the data folder:
 * the settings, the menu and the push page keys (each with the file's Last-Modified), and the push
 * calls: the product list of a device, a device's choice of products and the move of a device to
 * a new registration id. The push product calls check Basic authentication against the push
 * users in connectionpool.properties.
 */
package de.dravafen.lottoapp.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Serves an HTTP API on the loopback address: three paths return files from the data folder with a
 * Last-Modified header taken from the file, and every path under /pn/ goes to one synchronized
 * handler that keeps registered devices in memory only, keyed by registration id. A getProducts
 * call with a non-empty id registers an unknown id under the next device number, counting up from
 * 100001, and answers with the catalogue, marking the products that device has chosen. setProducts
 * replaces all of a device's choices with the given list, and updateDeviceId moves the device to
 * the id in nid. Every /pn/ path except updateDeviceId needs Basic credentials that match a push
 * user in connectionpool.properties. A device id the map does not hold gets an XML answer with
 * status="error", and an unknown path gets a 404.
 */
public class LottoBackend {

	public static final int cDEFAULT_PORT = 8642;

	/** A registered device: the number handed to it and its chosen products with their data. */
	private static class Device {
		final int iDeviceNo;
		final Map<String, String> iSubscriptions = new HashMap<String, String>();

		Device(int aDeviceNo) {
			iDeviceNo = aDeviceNo;
		}
	}

	private final File iDataDir;
	private final Map<String, Device> iDevices = new HashMap<String, Device>();
	private int iNextDeviceNo = 100001;

	private LottoBackend(File aDataDir) {
		iDataDir = aDataDir;
	}

	public static void main(String[] aArgs) throws IOException {
		int tPort = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : cDEFAULT_PORT;
		File tDataDir = new File(aArgs.length > 1 ? aArgs[1] : "stubs/backend/data");
		start(tPort, tDataDir);
		System.out.println("backend stand-in on http://127.0.0.1:" + tPort + "/, data from " + tDataDir);
	}

	/**
	 * Starts the server; returns null when the port is taken already (by an earlier start).
	 */
	public static HttpServer start(int aPort, File aDataDir) throws IOException {
		LottoBackend tBackend = new LottoBackend(aDataDir);
		HttpServer tServer;
		try {
			tServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		} catch (BindException ex) {
			return null;
		}
		tServer.createContext("/settings/connectionpool", aExchange -> tBackend.sendFile(aExchange, "connectionpool.properties"));
		tServer.createContext("/menu/menu.xml", aExchange -> tBackend.sendFile(aExchange, "menu.xml"));
		tServer.createContext("/pn/pagekeys", aExchange -> tBackend.sendFile(aExchange, "pagekeys.properties"));
		tServer.createContext("/pn/", tBackend::handlePush);
		tServer.start();
		return tServer;
	}

	private void sendFile(HttpExchange aExchange, String aName) throws IOException {
		File tFile = new File(iDataDir, aName);
		aExchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(tFile.lastModified()).atOffset(ZoneOffset.UTC)));
		send(aExchange, 200, Files.readAllBytes(tFile.toPath()));
	}

	private static void send(HttpExchange aExchange, int aStatus, byte[] aBody) throws IOException {
		aExchange.sendResponseHeaders(aStatus, aBody.length);
		try (OutputStream tOut = aExchange.getResponseBody()) {
			tOut.write(aBody);
		}
	}

	private Properties load(String aName) throws IOException {
		Properties tProperties = new Properties();
		try (Reader tReader = Files.newBufferedReader(new File(iDataDir, aName).toPath(), StandardCharsets.UTF_8)) {
			tProperties.load(tReader);
		}
		return tProperties;
	}

	private static Map<String, String> query(HttpExchange aExchange) {
		Map<String, String> tParams = new HashMap<String, String>();
		String tQuery = aExchange.getRequestURI().getRawQuery();
		if (tQuery != null) {
			for (String tPair : tQuery.split("&")) {
				int tIndex = tPair.indexOf('=');
				String tKey = tIndex < 0 ? tPair : tPair.substring(0, tIndex);
				String tValue = tIndex < 0 ? "" : tPair.substring(tIndex + 1);
				tParams.put(tKey, URLDecoder.decode(tValue, StandardCharsets.UTF_8));
			}
		}
		return tParams;
	}

	/** true when the Basic credentials are those of a push user in connectionpool.properties */
	private boolean isAuthorized(HttpExchange aExchange) throws IOException {
		String tHeader = aExchange.getRequestHeaders().getFirst("Authorization");
		if (tHeader == null || !tHeader.startsWith("Basic ")) {
			return false;
		}
		String tCredentials = new String(Base64.getDecoder().decode(tHeader.substring(6)), StandardCharsets.UTF_8);
		Properties tPool = load("connectionpool.properties");
		for (String tKey : tPool.stringPropertyNames()) {
			if (tKey.endsWith(".pn.pushusername")) {
				String tPassword = tPool.getProperty(tKey.replace(".pn.pushusername", ".pn.pushpassword"));
				if (tCredentials.equals(tPool.getProperty(tKey) + ":" + tPassword)) {
					return true;
				}
			}
		}
		return false;
	}

	private synchronized void handlePush(HttpExchange aExchange) throws IOException {
		String tPath = aExchange.getRequestURI().getPath();
		Map<String, String> tParams = query(aExchange);
		String tDeviceId = tParams.get("did");
		if (!tPath.equals("/pn/updateDeviceId") && !isAuthorized(aExchange)) {
			send(aExchange, 401, new byte[0]);
			return;
		}
		Device tDevice = tDeviceId == null ? null : iDevices.get(tDeviceId);
		String tBody;
		if (tPath.equals("/pn/getProducts") && tDeviceId != null && !tDeviceId.isEmpty()) {
			if (tDevice == null) {
				tDevice = new Device(iNextDeviceNo++);
				iDevices.put(tDeviceId, tDevice);
			}
			tBody = productList(tDevice);
		} else if (tDevice == null) {
			tBody = "<response status=\"error\"><errorMessage>Unbekanntes Gerät.</errorMessage></response>";
		} else if (tPath.equals("/pn/setProducts")) {
			// pl: "id;" or "id,data;" for each chosen product
			tDevice.iSubscriptions.clear();
			for (String tEntry : tParams.getOrDefault("pl", "").split(";")) {
				if (!tEntry.isEmpty()) {
					int tComma = tEntry.indexOf(',');
					tDevice.iSubscriptions.put(tComma < 0 ? tEntry : tEntry.substring(0, tComma),
							tComma < 0 ? "" : tEntry.substring(tComma + 1));
				}
			}
			tBody = ok(tDevice, "");
		} else if (tPath.equals("/pn/updateDeviceId") && tParams.get("nid") != null) {
			iDevices.remove(tDeviceId);
			iDevices.put(tParams.get("nid"), tDevice);
			tBody = ok(tDevice, "");
		} else {
			send(aExchange, 404, new byte[0]);
			return;
		}
		aExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		send(aExchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + tBody).getBytes(StandardCharsets.UTF_8));
	}

	private static String ok(Device aDevice, String aContent) {
		return "<response status=\"ok\"><deviceNo>" + aDevice.iDeviceNo + "</deviceNo>" + aContent + "</response>";
	}

	/**
	 * The catalogue: category.<digit>=<enabled|disabled>;<label> and product.<id>=<label>, a
	 * product belonging to the category of its id's first digit.
	 */
	private String productList(Device aDevice) throws IOException {
		Properties tCatalogue = load("catalogue.properties");
		Map<String, StringBuilder> tCategories = new LinkedHashMap<String, StringBuilder>();
		for (String tKey : new TreeSet<String>(tCatalogue.stringPropertyNames())) {
			if (tKey.startsWith("category.")) {
				String[] tValue = tCatalogue.getProperty(tKey).split(";", 2);
				tCategories.put(tKey.substring(9), new StringBuilder("<productCategory status=\"" + tValue[0]
						+ "\"><categoryId>" + tKey.substring(9) + "</categoryId><categoryLabel>" + escape(tValue[1])
						+ "</categoryLabel><products>"));
			}
		}
		for (String tKey : new TreeSet<String>(tCatalogue.stringPropertyNames())) {
			if (tKey.startsWith("product.")) {
				String tId = tKey.substring(8);
				StringBuilder tCategory = tCategories.get(tId.substring(0, 1));
				if (tCategory != null) {
					String tData = aDevice.iSubscriptions.get(tId);
					tCategory.append("<product isSubscribed=\"" + (tData != null) + "\"><productId>" + tId
							+ "</productId><labelText>" + escape(tCatalogue.getProperty(tKey))
							+ "</labelText><additionalData>" + escape(tData == null ? "" : tData)
							+ "</additionalData></product>");
				}
			}
		}
		StringBuilder tContent = new StringBuilder("<productCategories>");
		for (StringBuilder tCategory : tCategories.values()) {
			tContent.append(tCategory).append("</products></productCategory>");
		}
		return ok(aDevice, tContent.append("</productCategories>").toString());
	}

	private static String escape(String aText) {
		return aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
