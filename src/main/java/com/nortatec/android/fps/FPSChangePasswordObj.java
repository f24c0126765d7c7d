package com.nortatec.android.fps;

public class FPSChangePasswordObj {
    
    // Request //
    private String  m_sUsername;        // storeuser or sysadmin username
    private String  m_sPassword;        // old password
    private String  m_sNewPassword;     // new password
    
    // Response //
    private boolean m_bSuccess ;        // true if the request succeeded
    private String  m_sErrorStr;        // if error occurs then this string will contain description of error
    
    
    // Constructor //
    public FPSChangePasswordObj()
    {
        // request //
        m_sUsername = "";
        m_sPassword = "";
        m_sNewPassword = "";
        // response //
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

    public String getNewPassword() {
        return m_sNewPassword;
    }
    public void setNewPassword(String str) {
        this.m_sNewPassword = str;
    }
 
    
    //
    // response //
    //
    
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
