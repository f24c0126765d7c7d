package com.nortatec.android.fps;

public class FPSDeviceRegistrationResultsObj {
    
    // Response //
    private String m_sDeviceId ;            // will be empty if errors occur
    private boolean m_bRegistrationPending ; // may be set true if require an activation process by a user
    private boolean m_bSuccess ;
    private String  m_sErrorStr;         // if error occurs then this string will contain description of error
    
    
    // Constructor //
    public FPSDeviceRegistrationResultsObj()
    {
        // response //
        m_sDeviceId = "";
        m_bRegistrationPending = false;
        m_bSuccess = false;
        m_sErrorStr = "";
    }
    
    //
    // response //
    //

    public String getDeviceId() {
        return this.m_sDeviceId;
    }
    public void setDeviceId(String str) {
        this.m_sDeviceId = str;
    }
    
    public boolean getRegistrationPending() {
        return this.m_bRegistrationPending;
    }
    public void setRegistrationPending(boolean data) {
        this.m_bRegistrationPending = data;
    }
    
    public boolean getSuccess() {
        return this.m_bSuccess;
    }
    public void setSuccess(boolean data) {
        this.m_bSuccess = data;
    }
    
    public String getErrorStr() {
        return this.m_sErrorStr;
    }
    public void setErrorStr(String data) {
        this.m_sErrorStr = data;
    }
    
 
}
