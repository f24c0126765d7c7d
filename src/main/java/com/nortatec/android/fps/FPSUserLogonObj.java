package com.nortatec.android.fps;

public class FPSUserLogonObj {
    
    // Request //
    private String  m_sUsername;        // storeuser or sysadmin username
    private String  m_sPassword;        // password hash
    
    // Response //
    private boolean m_bWarning;         // possible warning of some type (e.g. password expired)
    private String  m_sWarningMsg;      // if warning is true then this contains an editable message
    private boolean m_bSuccess ;        // if user access is allowed then the result is true
    private String  m_sErrorStr;        // if error occurs then this string will contain description of error
    
    
    // Constructor //
    public FPSUserLogonObj()
    {
        // request //
        m_sUsername = "";
        m_sPassword = "";
        // response //
        m_bWarning = false;
        m_sWarningMsg = "";
        m_bSuccess = false;
        m_sErrorStr = "";
    }
    
    //
    // request //
    //
    
    public String getUsername() {
        return m_sUsername;
    }
    public void setUsername(String data) {
        this.m_sUsername = data;
    }
    
    public String getPassword() {
        return m_sPassword;
    }
    public void setPassword(String data) {
        this.m_sPassword = data;
    }

    
    //
    // response //
    //
    
    public boolean getWarning() {
        return m_bWarning;
    }
    public void setWarning(boolean data) {
        this.m_bWarning = data;
    }
    
    public String getWarningMsg() {
        return m_sWarningMsg;
    }
    public void setWarningMsg(String data) {
        this.m_sWarningMsg = data;
    }
    
    public boolean getSuccess() {
        return m_bSuccess;
    }
    public void setSuccess(boolean data) {
        this.m_bSuccess = data;
    }
    
    public String getErrorStr() {
        return m_sErrorStr;
    }
    public void setErrorStr(String data) {
        this.m_sErrorStr = data;
    }
    
    
 
    
    
    
    
}
