/* Stand-in for JSR-82's LocalDevice (BlueCove's Android build isn't served): this phone's radio. */
package javax.bluetooth;

import javax.microedition.io.Connection;

public class LocalDevice {
	private static final LocalDevice s_oLocalDevice = new LocalDevice();
	private final DiscoveryAgent m_oDiscoveryAgent = new DiscoveryAgent();

	public static LocalDevice getLocalDevice() throws BluetoothStateException {
		return s_oLocalDevice;
	}

	public DiscoveryAgent getDiscoveryAgent() {
		return m_oDiscoveryAgent;
	}

	public ServiceRecord getRecord(Connection notifier) {
		return Radio.record(notifier);
	}
}
