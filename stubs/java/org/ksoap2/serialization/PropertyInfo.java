/*
 * Stand-in for ksoap2's PropertyInfo (no registry serves ksoap2): the name, value and type of one
 * property of a SoapObject.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	private String m_sName;
	private Object m_oValue;
	private Object m_oType;

	public String getName() {
		return m_sName;
	}
	public void setName(String sName) {
		m_sName = sName;
	}

	public Object getValue() {
		return m_oValue;
	}
	public void setValue(Object oValue) {
		m_oValue = oValue;
	}

	public Object getType() {
		return m_oType;
	}
	public void setType(Object oType) {
		m_oType = oType;
	}
}
