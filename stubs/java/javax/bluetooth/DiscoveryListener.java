/* Stand-in for JSR-82's DiscoveryListener (BlueCove's Android build isn't served). */
package javax.bluetooth;

/**
 * Lacks JSR-82's terminated and error response codes.
 */
public interface DiscoveryListener {
	int INQUIRY_COMPLETED = 0x00;
	int SERVICE_SEARCH_COMPLETED = 0x01;
	int SERVICE_SEARCH_NO_RECORDS = 0x04;
	int SERVICE_SEARCH_DEVICE_NOT_REACHABLE = 0x06;

	void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod);

	void inquiryCompleted(int discType);

	void serviceSearchCompleted(int transID, int respCode);

	void servicesDiscovered(int transID, ServiceRecord[] servRecord);
}
