/* Stand-in for JSR-82's RemoteDevice (BlueCove's Android build isn't served): a device in range. */
package javax.bluetooth;

import java.io.IOException;

public class RemoteDevice {
	final String m_sAddress;
	private final String m_sFriendlyName;

	RemoteDevice(String sAddress, String sFriendlyName) {
		m_sAddress = sAddress;
		m_sFriendlyName = sFriendlyName;
	}

	public String getFriendlyName(boolean alwaysAsk) throws IOException {
		return m_sFriendlyName;
	}
}
