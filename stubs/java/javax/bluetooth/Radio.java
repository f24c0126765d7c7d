/*
 * The in-process radio of the Bluetooth stand-in (BlueCove's Android build isn't served): the
 * devices in range, paired or not, with the OBEX service each offers, and the OBEX services this
 * phone offers through Connector.open("btgoep://localhost:<uuid>;name=..."). A client session
 * opened on a service URL reaches the service's handler in memory. The VMw device stand-in puts
 * itself in range with addDevice and finds the phone's service with findLocalService.
 */
package javax.bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.io.Connection;
import javax.obex.InMemoryObex;
import javax.obex.ServerRequestHandler;

public final class Radio {
	private static final String LOCAL_ADDRESS = "000000000001";
	private static final long ACCEPT_TIMEOUT_MS = 5000;

	// One OBEX service: a remote device's handler, or this phone's current notifier.
	private static class Service implements ServiceRecord {
		final String m_sAddress;
		final UUID m_oUUID;
		final String m_sURL;
		Object m_oEnd;

		Service(String sAddress, int iChannel, UUID oUUID, Object oEnd) {
			m_sAddress = sAddress;
			m_oUUID = oUUID;
			m_sURL = "btgoep://" + sAddress + ":" + iChannel;
			m_oEnd = oEnd;
		}

		public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {
			return m_sURL;
		}
	}

	private static final List<Service> s_oServices = new ArrayList<Service>();
	private static final List<RemoteDevice> s_oDevices = new ArrayList<RemoteDevice>();
	private static final Set<RemoteDevice> s_oPaired = new LinkedHashSet<RemoteDevice>();
	private static final Set<RemoteDevice> s_oCached = new LinkedHashSet<RemoteDevice>();

	private Radio() {
	}

	/** Puts a device in range, in place of any with the same address, offering one OBEX service. */
	public static synchronized void addDevice(String sAddress, String sFriendlyName, boolean bPaired, UUID oUUID, ServerRequestHandler oHandler) {
		for (RemoteDevice oOld : new ArrayList<RemoteDevice>(s_oDevices)) {
			if (oOld.m_sAddress.equals(sAddress)) {
				s_oDevices.remove(oOld);
				s_oPaired.remove(oOld);
				s_oCached.remove(oOld);
			}
		}
		s_oServices.removeIf(s -> s.m_sAddress.equals(sAddress));
		RemoteDevice oDevice = new RemoteDevice(sAddress, sFriendlyName);
		s_oDevices.add(oDevice);
		if (bPaired) {
			s_oPaired.add(oDevice);
		}
		s_oServices.add(new Service(sAddress, 1, oUUID, oHandler));
	}

	/** Takes every device out of range and ends the services this phone offers, as a restart of the radio does. */
	public static synchronized void reset() {
		for (Service s : new ArrayList<Service>(s_oServices)) {
			if (s.m_oEnd instanceof InMemoryObex.Notifier) {
				((InMemoryObex.Notifier) s.m_oEnd).close();
			}
		}
		s_oServices.clear();
		s_oDevices.clear();
		s_oPaired.clear();
		s_oCached.clear();
	}

	/** The connection URL of the service this phone offers under the UUID, or null. */
	public static synchronized String findLocalService(UUID oUUID) {
		for (Service s : s_oServices) {
			if (s.m_sAddress.equals(LOCAL_ADDRESS) && s.m_oUUID.equals(oUUID)) {
				return s.m_sURL;
			}
		}
		return null;
	}

	static synchronized RemoteDevice[] devices(boolean bPaired) {
		return (bPaired ? s_oPaired : s_oCached).toArray(new RemoteDevice[0]);
	}

	static synchronized RemoteDevice[] inquire() {
		s_oCached.addAll(s_oDevices);
		return s_oDevices.toArray(new RemoteDevice[0]);
	}

	// null when the device is out of range.
	static synchronized ServiceRecord[] services(RemoteDevice oDevice, UUID[] oUUIDs) {
		if (!s_oDevices.contains(oDevice)) {
			return null;
		}
		List<ServiceRecord> oRecords = new ArrayList<ServiceRecord>();
		for (Service s : s_oServices) {
			if (s.m_sAddress.equals(oDevice.m_sAddress) && Arrays.stream(oUUIDs).allMatch(s.m_oUUID::equals)) {
				oRecords.add(s);
			}
		}
		return oRecords.toArray(new ServiceRecord[0]);
	}

	static synchronized ServiceRecord record(Connection oNotifier) {
		for (Service s : s_oServices) {
			if (s.m_oEnd == oNotifier) {
				return s;
			}
		}
		return null;
	}

	/** Removes the phone's service that the notifier offers (its close). */
	public static synchronized void remove(InMemoryObex.Notifier oNotifier) {
		s_oServices.removeIf(s -> s.m_oEnd == oNotifier);
	}

	private static synchronized Service find(String sURL) {
		for (Service s : s_oServices) {
			if (s.m_sURL.equals(sURL)) {
				return s;
			}
		}
		return null;
	}

	private static synchronized Connection offer(UUID oUUID) {
		InMemoryObex.Notifier oNotifier = new InMemoryObex.Notifier();
		String sURL = findLocalService(oUUID);
		if (sURL != null) {
			find(sURL).m_oEnd = oNotifier;
		} else {
			int iChannel = 1;
			for (Service s : s_oServices) {
				if (s.m_sAddress.equals(LOCAL_ADDRESS)) {
					iChannel++;
				}
			}
			s_oServices.add(new Service(LOCAL_ADDRESS, iChannel, oUUID, oNotifier));
		}
		return oNotifier;
	}

	/**
	 * "btgoep://localhost:<uuid>;..." offers a service and gives its notifier; "btgoep://<address>:
	 * <channel>" opens a client session on a service, waiting a while for a notifier to accept.
	 */
	public static Connection open(String sURL) throws IOException {
		String sTarget = sURL.split(";")[0];
		if (sTarget.startsWith("btgoep://localhost:")) {
			return offer(new UUID(sTarget.substring("btgoep://localhost:".length()), false));
		}
		long lDeadline = System.currentTimeMillis() + ACCEPT_TIMEOUT_MS;
		while (true) {
			Service oService = find(sTarget);
			if (oService == null) {
				throw new IOException("No service at " + sTarget);
			}
			Object oEnd;
			synchronized (Radio.class) {
				oEnd = oService.m_oEnd;
			}
			ServerRequestHandler oHandler = (oEnd instanceof ServerRequestHandler) ? (ServerRequestHandler) oEnd
					: ((InMemoryObex.Notifier) oEnd).take(lDeadline);
			if (oHandler != null) {
				return new InMemoryObex.Client(oHandler);
			}
			if (System.currentTimeMillis() >= lDeadline) {
				throw new IOException("Service not accepting: " + sTarget);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}
}
