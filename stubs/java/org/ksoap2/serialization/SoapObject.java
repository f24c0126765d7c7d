/*
 * Stand-in for ksoap2's SoapObject (no registry serves ksoap2): a named element in a namespace with
 * its properties in order, for a request or a parsed response.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	private final String m_sNamespace;
	private final String m_sName;
	private final List<PropertyInfo> m_oProperties = new ArrayList<PropertyInfo>();

	public SoapObject(String sNamespace, String sName) {
		m_sNamespace = sNamespace;
		m_sName = sName;
	}

	public String getNamespace() {
		return m_sNamespace;
	}

	public String getName() {
		return m_sName;
	}

	public SoapObject addProperty(PropertyInfo oPropertyInfo) {
		m_oProperties.add(oPropertyInfo);
		return this;
	}

	public int getPropertyCount() {
		return m_oProperties.size();
	}

	public Object getProperty(String sName) {
		for (PropertyInfo oProperty : m_oProperties) {
			if (oProperty.getName().equals(sName)) {
				return oProperty.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + sName);
	}

	public String getPropertyAsString(String sName) {
		return String.valueOf(getProperty(sName));
	}

	public void getPropertyInfo(int iIndex, PropertyInfo oPropertyInfo) {
		PropertyInfo oProperty = m_oProperties.get(iIndex);
		oPropertyInfo.setName(oProperty.getName());
		oPropertyInfo.setValue(oProperty.getValue());
		oPropertyInfo.setType(oProperty.getType());
	}
}
