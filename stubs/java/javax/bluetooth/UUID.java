/*
 * Stand-in for JSR-82's UUID (BlueCove's Android build isn't served): a 128-bit UUID; a short one
 * lies on the Bluetooth base UUID. toString gives it in hexadecimal without leading zeros.
 */
package javax.bluetooth;

import java.math.BigInteger;

public class UUID {
	private static final BigInteger BASE = new BigInteger("0000000000001000800000805F9B34FB", 16);
	private final BigInteger m_oValue;

	public UUID(long uuidValue) {
		m_oValue = BASE.or(BigInteger.valueOf(uuidValue).shiftLeft(96));
	}

	public UUID(String uuidValue, boolean shortUUID) {
		BigInteger oValue = new BigInteger(uuidValue, 16);
		m_oValue = shortUUID ? BASE.or(oValue.shiftLeft(96)) : oValue;
	}

	@Override
	public String toString() {
		return m_oValue.toString(16).toUpperCase();
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof UUID) && ((UUID) o).m_oValue.equals(m_oValue);
	}

	@Override
	public int hashCode() {
		return m_oValue.hashCode();
	}
}
