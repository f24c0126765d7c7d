package com.nortatec.android.fps;

public class FPSUserEnrollCheckObj {
    
    // Request //
    private String  m_sUsername;            // storeuser or sysadmin username

    
    // Response //
    private int m_iFingerPosition;          // expect a value 1-10 or 0 for no template
    private boolean m_bFound;               // true if user found with fingers
    private boolean m_bSuccess;             // true if successful execution was performed
    private String m_sErrorStr ;            // error message if an error occurs
    
    
    // Constructor //
    public FPSUserEnrollCheckObj()
    {
        // request //
        m_sUsername = "";
        // response //
        m_iFingerPosition = 0;
        m_bFound = false;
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


    
    
    //
    // response //
    //
    
    public int getFingerPosition() {
        return m_iFingerPosition;
    }
    public void setFingerPosition(int data) {
        this.m_iFingerPosition = data;
    }
    
    public boolean getFound() {
        return m_bFound;
    }
    public void setFound(boolean data) {
        this.m_bFound = data;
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
