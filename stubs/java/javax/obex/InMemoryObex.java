/*
 * The OBEX sessions of the Bluetooth stand-in (BlueCove's Android build isn't served), in memory:
 * a client's connect, put and disconnect call the service's ServerRequestHandler with the headers
 * and the body; a notifier's acceptAndOpen waits for one client, or for its close.
 */
package javax.obex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.bluetooth.Radio;
import javax.microedition.io.Connection;

public final class InMemoryObex {
	private InMemoryObex() {
	}

	static class Headers implements HeaderSet {
		final Map<Integer, Object> m_oHeaders = new HashMap<Integer, Object>();

		public Object getHeader(int headerID) {
			return m_oHeaders.get(headerID);
		}

		public void setHeader(int headerID, Object headerValue) {
			m_oHeaders.put(headerID, headerValue);
		}
	}

	// A put: the sender's side delivers its headers and body to the handler on close.
	static class Put implements Operation {
		private ServerRequestHandler m_oHandler;
		private final Headers m_oHeaders = new Headers();
		private final ByteArrayOutputStream m_oBody = new ByteArrayOutputStream();
		private byte[] m_oReceived;

		Put(ServerRequestHandler oHandler, HeaderSet oHeaders) {
			m_oHandler = oHandler;
			m_oHeaders.m_oHeaders.putAll(((Headers) oHeaders).m_oHeaders);
		}

		public HeaderSet getReceivedHeaders() {
			return m_oHeaders;
		}

		public void sendHeaders(HeaderSet headers) {
			m_oHeaders.m_oHeaders.putAll(((Headers) headers).m_oHeaders);
		}

		public InputStream openInputStream() {
			return new ByteArrayInputStream(m_oReceived);
		}

		public DataOutputStream openDataOutputStream() {
			return new DataOutputStream(m_oBody);
		}

		public void close() throws IOException {
			if (m_oHandler == null) {
				return;
			}
			ServerRequestHandler oHandler = m_oHandler;
			m_oHandler = null;
			Put oReceived = new Put(null, m_oHeaders);
			oReceived.m_oReceived = m_oBody.toByteArray();
			int iCode = oHandler.onPut(oReceived);
			if (iCode != ResponseCodes.OBEX_HTTP_OK) {
				throw new IOException("OBEX put refused: 0x" + Integer.toHexString(iCode));
			}
		}
	}

	public static class Client implements ClientSession {
		private final ServerRequestHandler m_oHandler;

		public Client(ServerRequestHandler oHandler) {
			m_oHandler = oHandler;
		}

		public HeaderSet createHeaderSet() {
			return new Headers();
		}

		public HeaderSet connect(HeaderSet headers) throws IOException {
			HeaderSet oReply = new Headers();
			int iCode = m_oHandler.onConnect((headers == null) ? new Headers() : headers, oReply);
			if (iCode != ResponseCodes.OBEX_HTTP_OK) {
				throw new IOException("OBEX connect refused: 0x" + Integer.toHexString(iCode));
			}
			return oReply;
		}

		public Operation put(HeaderSet headers) {
			return new Put(m_oHandler, headers);
		}

		public HeaderSet disconnect(HeaderSet headers) {
			HeaderSet oReply = new Headers();
			m_oHandler.onDisconnect((headers == null) ? new Headers() : headers, oReply);
			return oReply;
		}

		public void close() {
		}
	}

	public static class Notifier implements SessionNotifier {
		private ServerRequestHandler m_oHandler;
		private boolean m_bTaken = false;
		private boolean m_bClosed = false;

		// Each call accepts the next client, as a JSR-82 notifier does.
		public synchronized Connection acceptAndOpen(ServerRequestHandler handler) throws IOException {
			m_oHandler = handler;
			m_bTaken = false;
			notifyAll();
			while (!m_bTaken && !m_bClosed) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (!m_bTaken) {
				throw new IOException("Notifier closed");
			}
			return new Client(handler);
		}

		// The accepting handler for one client, or null once closed, taken, or past the deadline.
		public synchronized ServerRequestHandler take(long lDeadline) throws IOException {
			long lWait;
			while (m_oHandler == null && !m_bClosed && (lWait = lDeadline - System.currentTimeMillis()) > 0) {
				try {
					wait(lWait);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (m_oHandler == null || m_bClosed || m_bTaken) {
				return null;
			}
			m_bTaken = true;
			notifyAll();
			return m_oHandler;
		}

		public void close() {
			synchronized (this) {
				m_bClosed = true;
				notifyAll();
			}
			Radio.remove(this);
		}
	}
}
