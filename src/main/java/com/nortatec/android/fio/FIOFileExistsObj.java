/*
 * Carries one file-exists query: the caller sets the name, then FIO.FileExists stores the server's
 * error string and, if that string shows no error, the found flag.
 */
package com.nortatec.android.fio;

public class FIOFileExistsObj {
    public FIOFileExistsObj() {
        m_sFileName = "";
        m_bFound = false;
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
     * Stays false after a server error, because the found value is read only when no error came
     * back.
     */
    private boolean m_bFound;
    public boolean getFound() {
        return m_bFound;
    }
    public void setFound(boolean b) {
        m_bFound = b;
    }
    private String m_sErrorStr;
    public String getErrorStr()
    {
        return m_sErrorStr;
    }
    public void setErrorStr(String string)
    {
        m_sErrorStr = string;
    }

}
