package com.nortatec.android.fps;

public class FPSUserVerifyAndCheckObj {
    
    // Request //
    private String  m_sUsername;            // storeuser or sysadmin username
    private byte[]  m_oFinger;              // fingerprint data bytes
    
    // Response //
    private int m_iFingerPosition;          // expect a value 1-10 or 0 for no template
    private boolean m_bVerified;            // true if user verified
    private String m_sErrorStr ;          // error message if an error occurs
    
    
    // Constructor //
    public FPSUserVerifyAndCheckObj()
    {
        // request //
        m_sUsername = "";
        m_oFinger = null;
        // response //
        m_iFingerPosition = 0;
        m_bVerified = false;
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

    
    public int getFingerPosition() {
        return m_iFingerPosition;
    }
    public void setFingerPosition(int data) {
        this.m_iFingerPosition = data;
    }


    public byte[] getFinger() {
        return m_oFinger;
    }
    public void setFinger(byte[] data) {
        this.m_oFinger = data;
    }

    
    //
    // response //
    //
    
    public boolean getVerified() {
        return m_bVerified;
    }
    public void setVerified(boolean data) {
        this.m_bVerified = data;
    }
    
    public String getErrorStr() {
        return m_sErrorStr;
    }
    public void setErrorStr(String data) {
        this.m_sErrorStr = data;
    }
    
    
}
