/*
 * Stand-in for the FPS fingerprint search server and the FIO file server, which can't be had here:
 * one SOAP server on a loopback port (the JDK's HTTP server), answering every method that
 * com.nortatec.android.fps.FPS (SOAP 1.1) and com.nortatec.android.fio.FIO (SOAP 1.2) call. It has
 * no real matcher: every answer is computed from the request and a data folder (stubs/data):
 *   users.txt          user, password, state (ok, expired or warning) and message, tab separated
 *   pending-devices.txt  device ids whose registration stays pending
 *   users/<USER>/<finger position>.png     a user's enrolled prints
 *   people/<id>/data.txt, photo.png, <finger position>.png   the people a search can find
 *   files/             the files FIO serves
 * Prints arrive as WsqUtilities.compress makes them (binary PGM); a print matches an enrolled one
 * of the same size whose gray pixels differ by less than MATCH_LIMIT on average. As a web server
 * would, it answers only under its application path (APP_PATH, in any case): elsewhere, 404.
 * Run on its own: java -cp target/classes standin.FPSServer stubs/data [port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FPSServer {
	private static final String FPS_NAMESPACE = "http://nortatec.com/FPS/FPSService";
	private static final String FIO_NAMESPACE = "http://fio.example/FIO/FIOService";
	private static final int MATCH_LIMIT = 16;
	private static final String APP_PATH = "/mobileid/";

	private final File m_oDataDir;
	private final HttpServer m_oServer;
	private final Map<String, String[]> m_oUsers = new HashMap<String, String[]>();
	private final List<String> m_oPendingDevices;
	private final Map<String, Boolean> m_oDevices = new HashMap<String, Boolean>();
	// Verifications and searches: their result and how often they have been polled.
	private final Map<String, Boolean> m_oVerifications = new HashMap<String, Boolean>();
	private final Map<String, List<File>> m_oSearches = new HashMap<String, List<File>>();
	private final Map<String, Integer> m_oPolls = new HashMap<String, Integer>();
	private int m_iNextId = 1;

	public FPSServer(File oDataDir, int iPort) throws IOException {
		m_oDataDir = oDataDir;
		for (String sLine : Files.readAllLines(new File(oDataDir, "users.txt").toPath())) {
			String[] sFields = sLine.split("\t");
			if (!sLine.startsWith("#") && sFields.length >= 3) {
				m_oUsers.put(sFields[0].toUpperCase(Locale.US), Arrays.copyOfRange(sFields, 1, 4));
			}
		}
		m_oPendingDevices = Files.readAllLines(new File(oDataDir, "pending-devices.txt").toPath());
		m_oServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), iPort), 0);
		m_oServer.createContext("/", this::handle);
		m_oServer.start();
	}

	/** The FPS URL; FIO answers at the same URL with FPS/FPS.ASMX replaced by FIO/FIO.ASMX. */
	public String getURL() {
		return "http://127.0.0.1:" + m_oServer.getAddress().getPort() + APP_PATH + "fps/fps.asmx";
	}

	public void stop() {
		m_oServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FPSServer oServer = new FPSServer(new File(args[0]), (args.length > 1) ? Integer.parseInt(args[1]) : 0);
		System.out.println("FPS at " + oServer.getURL());
	}

	private void handle(HttpExchange oExchange) throws IOException {
		if (!oExchange.getRequestURI().getPath().toLowerCase(Locale.US).startsWith(APP_PATH)) {
			oExchange.sendResponseHeaders(404, -1);
			oExchange.close();
			return;
		}
		String sEnvelopeNamespace = "http://schemas.xmlsoap.org/soap/envelope/";
		int iStatus = 200;
		String sBody;
		try {
			DocumentBuilderFactory oFactory = DocumentBuilderFactory.newInstance();
			oFactory.setNamespaceAware(true);
			Element oEnvelope = oFactory.newDocumentBuilder().parse(oExchange.getRequestBody()).getDocumentElement();
			sEnvelopeNamespace = oEnvelope.getNamespaceURI();
			Element oRequest = children(children(oEnvelope).get(0)).get(0);
			Map<String, String> oParams = new HashMap<String, String>();
			for (Element oParam : children(oRequest)) {
				oParams.put(oParam.getLocalName(), oParam.getTextContent());
			}
			String sMethod = oRequest.getLocalName();
			boolean bFIO = oExchange.getRequestURI().getPath().toUpperCase(Locale.US).endsWith("/FIO/FIO.ASMX");
			String sNamespace = bFIO ? FIO_NAMESPACE : FPS_NAMESPACE;
			if (!sNamespace.equals(oRequest.getNamespaceURI())) {
				throw new IllegalArgumentException("Unknown namespace " + oRequest.getNamespaceURI());
			}
			Map<String, Object> oAnswer;
			synchronized (this) {
				oAnswer = bFIO ? fio(sMethod, oParams) : fps(sMethod, oParams);
			}
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(sMethod).append("Response xmlns=\"").append(sNamespace).append("\">");
			for (Map.Entry<String, Object> oEntry : oAnswer.entrySet()) {
				sb.append('<').append(oEntry.getKey()).append('>');
				if (oEntry.getValue() instanceof String[]) {
					for (String s : (String[]) oEntry.getValue()) {
						sb.append("<string>").append(escape(s)).append("</string>");
					}
				} else {
					sb.append(escape(String.valueOf(oEntry.getValue())));
				}
				sb.append("</").append(oEntry.getKey()).append('>');
			}
			sBody = sb.append("</").append(sMethod).append("Response>").toString();
		} catch (Exception e) {
			iStatus = 500;
			sBody = "<s:Fault><faultstring>" + escape(String.valueOf(e)) + "</faultstring></s:Fault>";
		}
		byte[] oBytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + sEnvelopeNamespace + "\"><s:Body>"
				+ sBody + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		boolean bSoap11 = sEnvelopeNamespace.equals("http://schemas.xmlsoap.org/soap/envelope/");
		oExchange.getResponseHeaders().set("Content-Type", (bSoap11 ? "text/xml" : "application/soap+xml") + "; charset=utf-8");
		oExchange.sendResponseHeaders(iStatus, oBytes.length);
		try (OutputStream oOut = oExchange.getResponseBody()) {
			oOut.write(oBytes);
		}
	}

	private static List<Element> children(Node oParent) {
		List<Element> oChildren = new ArrayList<Element>();
		for (Node n = oParent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				oChildren.add((Element) n);
			}
		}
		return oChildren;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, Object> answer(Object... oPairs) {
		Map<String, Object> oAnswer = new LinkedHashMap<String, Object>();
		for (int i = 0; i < oPairs.length; i += 2) {
			oAnswer.put((String) oPairs[i], oPairs[i + 1]);
		}
		return oAnswer;
	}

	// Counts a poll and tells whether it is the first, which answers "pending".
	private boolean firstPoll(String sId) {
		int iPolls = m_oPolls.merge(sId, 1, Integer::sum);
		return iPolls == 1;
	}

	private Map<String, Object> fps(String sMethod, Map<String, String> p) throws IOException {
		String[] oUser = m_oUsers.get(String.valueOf(p.get("UserName")).toUpperCase(Locale.US));
		boolean bPasswordOK = oUser != null && oUser[0].equals(p.get("Password"));
		switch (sMethod) {
		case "DeviceRegistrationResults": {
			Boolean bPending = m_oDevices.get(p.get("DeviceId"));
			if (bPending == null) {
				return answer("RegistrationPending", false, "Success", false, "ErrorStr", "Device not registered: " + p.get("DeviceId"));
			}
			return answer("RegistrationPending", bPending, "Success", true, "ErrorStr", "");
		}
		case "DeviceRegistration":
			m_oDevices.put(p.get("DeviceId"), m_oPendingDevices.contains(p.get("DeviceId")));
			return answer("Success", true, "ErrorStr", "");
		case "UserLogon":
			if (!bPasswordOK) {
				return answer("Warning", false, "WarningMsg", "", "Success", false, "ErrorStr", "Invalid username or password.");
			}
			if (oUser[1].equals("expired")) {
				return answer("Warning", false, "WarningMsg", "", "Success", false, "ErrorStr", oUser[2]);
			}
			boolean bWarning = oUser[1].equals("warning");
			return answer("Warning", bWarning, "WarningMsg", bWarning ? oUser[2] : "", "Success", true, "ErrorStr", "");
		case "ChangePassword":
			if (!bPasswordOK) {
				return answer("Success", false, "ErrorStr", "Invalid username or password.");
			}
			oUser[0] = p.get("NewPassword");
			oUser[1] = "ok";
			return answer("Success", true, "ErrorStr", "");
		case "UserEnrollCheck":
			return answer("Found", userPrint(p).exists(), "Success", true, "ErrorStr", "");
		case "UserVerify": {
			String sMessageId = String.valueOf(m_iNextId++);
			m_oVerifications.put(sMessageId, matches(userPrint(p), p.get("FingerWSQ")));
			return answer("MessageId", sMessageId, "Success", true, "ErrorStr", "");
		}
		case "UserVerifyCheck": {
			Boolean bVerified = m_oVerifications.get(p.get("MessageId"));
			if (bVerified == null) {
				return answer("Pending", false, "Verified", false, "Success", false, "ErrorStr", "Unknown MessageId " + p.get("MessageId"));
			}
			boolean bPending = firstPoll("M" + p.get("MessageId"));
			return answer("Pending", bPending, "Verified", !bPending && bVerified, "Success", true, "ErrorStr", "");
		}
		case "SearchWSQ": {
			List<File> oHits = new ArrayList<File>();
			File[] oPeople = new File(m_oDataDir, "people").listFiles();
			Arrays.sort(oPeople);
			for (File oPerson : oPeople) {
				if (matches(new File(oPerson, p.get("Finger1Position") + ".png"), p.get("Finger1"))
						&& matches(new File(oPerson, p.get("Finger2Position") + ".png"), p.get("Finger2"))) {
					oHits.add(oPerson);
				}
			}
			String sReferenceId = "REF" + (m_iNextId++);
			m_oSearches.put(sReferenceId, oHits);
			return answer("ReferenceId", sReferenceId, "Success", true, "ErrorStr", "");
		}
		case "SearchResults": {
			List<File> oHits = m_oSearches.get(p.get("ReferenceId"));
			if (oHits == null) {
				return answer("SearchPending", false, "NumberOfHits", 0, "Success", false, "ErrorStr", "Unknown ReferenceId " + p.get("ReferenceId"));
			}
			boolean bPending = firstPoll(p.get("ReferenceId"));
			return answer("SearchPending", bPending, "NumberOfHits", bPending ? 0 : oHits.size(), "Success", true, "ErrorStr", "");
		}
		case "SearchResultDataReturn": {
			File oPerson = hit(p);
			if (oPerson == null) {
				return answer("NumDataItems", 0, "Success", false, "ErrorStr", "No hit " + p.get("HitId") + " for " + p.get("ReferenceId"));
			}
			List<String> oPrompts = new ArrayList<String>();
			List<String> oVals = new ArrayList<String>();
			for (String sLine : Files.readAllLines(new File(oPerson, "data.txt").toPath())) {
				String[] sFields = sLine.split("\t", 2);
				oPrompts.add(sFields[0]);
				oVals.add(sFields[1].replace("\\n", "\n"));
			}
			return answer("NumDataItems", oPrompts.size(), "DataPrompts", oPrompts.toArray(new String[0]),
					"DataVals", oVals.toArray(new String[0]), "Success", true, "ErrorStr", "");
		}
		case "SearchResultThumbnailReturn": {
			File oPerson = hit(p);
			if (oPerson == null) {
				return answer("Image", "", "Success", false, "ErrorStr", "No hit " + p.get("HitId") + " for " + p.get("ReferenceId"));
			}
			File oPhoto = new File(oPerson, "photo.png");
			String sImage = oPhoto.exists() ? Base64.getEncoder().encodeToString(Files.readAllBytes(oPhoto.toPath())) : "";
			return answer("Image", sImage, "Success", true, "ErrorStr", "");
		}
		default:
			throw new IllegalArgumentException("Unknown FPS method " + sMethod);
		}
	}

	private File userPrint(Map<String, String> p) {
		return new File(new File(new File(m_oDataDir, "users"), p.get("UserName").toUpperCase(Locale.US)), p.get("FingerPosition") + ".png");
	}

	private File hit(Map<String, String> p) {
		List<File> oHits = m_oSearches.get(p.get("ReferenceId"));
		int iHitId = Integer.parseInt(p.get("HitId"));
		return (oHits == null || iHitId < 1 || iHitId > oHits.size()) ? null : oHits.get(iHitId - 1);
	}

	// FIO: X tells whether a file exists (F), R gives its bytes (C), W writes them; E names an error.
	private Map<String, Object> fio(String sMethod, Map<String, String> p) {
		File oFile = new File(new File(m_oDataDir, "files"), p.get("N"));
		try {
			switch (sMethod.replace("Local", "")) {
			case "X":
				return answer("F", oFile.isFile(), "E", "");
			case "R":
				return answer("C", Base64.getEncoder().encodeToString(Files.readAllBytes(oFile.toPath())), "E", "");
			case "W":
				Files.write(oFile.toPath(), Base64.getDecoder().decode(p.get("C")));
				return answer("E", "");
			default:
				throw new IllegalArgumentException("Unknown FIO method " + sMethod);
			}
		} catch (IOException e) {
			return answer("C", "", "E", "Cannot access " + p.get("N") + ": " + e);
		}
	}

	// A print from the phone (binary PGM, base64) against an enrolled PNG.
	private static boolean matches(File oEnrolled, String sPrint) throws IOException {
		if (!oEnrolled.isFile() || sPrint == null || sPrint.isEmpty()) {
			return false;
		}
		BufferedImage oImage = ImageIO.read(oEnrolled);
		byte[] oPGM = Base64.getDecoder().decode(sPrint.trim());
		String[] sHeader = new String(oPGM, 0, Math.min(oPGM.length, 32), StandardCharsets.US_ASCII).split("\\s+", 5);
		if (!sHeader[0].equals("P5") || Integer.parseInt(sHeader[1]) != oImage.getWidth() || Integer.parseInt(sHeader[2]) != oImage.getHeight()) {
			return false;
		}
		int iOffset = oPGM.length - oImage.getWidth() * oImage.getHeight();
		long lDifference = 0;
		for (int y = 0; y < oImage.getHeight(); y++) {
			for (int x = 0; x < oImage.getWidth(); x++) {
				int iGray = oImage.getRaster().getSample(x, y, 0);
				lDifference += Math.abs(iGray - (oPGM[iOffset + y * oImage.getWidth() + x] & 0xFF));
			}
		}
		return lDifference < (long) MATCH_LIMIT * oImage.getWidth() * oImage.getHeight();
	}
}
