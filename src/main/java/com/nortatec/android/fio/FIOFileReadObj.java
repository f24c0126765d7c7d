/*
 * Carries one file transfer for FIO.FileRead and FIO.FileWrite: the name and, for writes, the data
 * go out, while the server's error string and, on reads, decoded bytes come back.
 */
package com.nortatec.android.fio;

public class FIOFileReadObj {
    public FIOFileReadObj() {
        m_sFileName = "";
        m_sErrorStr = "";
    }

    private String m_sFileName;
    public String getFileName() {
        return m_sFileName;
    }
    public void setFileName(String string) {
        m_sFileName = string;
    }

    /**
     * Null until set, because the constructor does not initialize it.
     */
    private byte[] m_oData;
    public byte[] getData() {
        return m_oData;
    };
    public void setData(byte[] byteArray) {
        m_oData = byteArray;
    }

    private String m_sErrorStr;
    public String getErrorStr() {
        return m_sErrorStr;
    }
    public void setErrorStr(String string)
    {
        m_sErrorStr = string;
    }
}
