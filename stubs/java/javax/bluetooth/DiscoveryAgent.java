/*
 * Stand-in for JSR-82's DiscoveryAgent (BlueCove's Android build isn't served): the devices the
 * radio knows, an inquiry, and a service search, whose results reach the listener from another
 * thread as JSR-82 delivers them.
 */
package javax.bluetooth;

public class DiscoveryAgent {
	public static final int CACHED = 0x00;
	public static final int PREKNOWN = 0x01;
	public static final int GIAC = 0x9E8B33;

	private int m_iTransID = 0;

	DiscoveryAgent() {
	}

	// As in JSR-82, null when no device meets the option.
	public RemoteDevice[] retrieveDevices(int option) {
		RemoteDevice[] oDevices = Radio.devices(option == PREKNOWN);
		return (oDevices.length == 0) ? null : oDevices;
	}

	public boolean startInquiry(int accessCode, final DiscoveryListener listener) throws BluetoothStateException {
		new Thread(new Runnable() {
			public void run() {
				for (RemoteDevice oDevice : Radio.inquire()) {
					listener.deviceDiscovered(oDevice, new DeviceClass());
				}
				listener.inquiryCompleted(DiscoveryListener.INQUIRY_COMPLETED);
			}
		}).start();
		return true;
	}

	public synchronized int searchServices(int[] attrSet, final UUID[] uuidSet, final RemoteDevice btDev, final DiscoveryListener discListener) throws BluetoothStateException {
		final int iTransID = ++m_iTransID;
		new Thread(new Runnable() {
			public void run() {
				ServiceRecord[] oRecords = Radio.services(btDev, uuidSet);
				if (oRecords == null) {
					discListener.serviceSearchCompleted(iTransID, DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE);
				} else if (oRecords.length == 0) {
					discListener.serviceSearchCompleted(iTransID, DiscoveryListener.SERVICE_SEARCH_NO_RECORDS);
				} else {
					discListener.servicesDiscovered(iTransID, oRecords);
					discListener.serviceSearchCompleted(iTransID, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
				}
			}
		}).start();
		return iTransID;
	}
}
