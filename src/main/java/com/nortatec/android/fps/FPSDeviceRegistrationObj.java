package com.nortatec.android.fps;

public class FPSDeviceRegistrationObj {
    
    // Request //
    private String  m_sMachine ;            // machine/pc/device name
    private String  m_sMachineType ;        // machine/pc/device type
    private String  m_sUserName ;           // user name
    private String  m_sDeviceId ;           // device id / serial number of the device, e.g. if fingerprint scanner attached then this is the scanner serial number
    private String  m_sDeviceType ;         // fingerprint scanner
    
    // Response //
    private boolean m_bSuccess ;
    private String  m_sErrorStr;         // if error occurs then this string will contain description of error
    
    
    // Constructor //
    public FPSDeviceRegistrationObj()
    {
        // request //
        m_sMachine = "";
        m_sMachineType = "";
        m_sUserName = "";
        m_sDeviceId = "";
        m_sDeviceType = "";
        // response //
        m_bSuccess = false;
        m_sErrorStr = "";

    }
    
    //
    // request //
    //
    
    public String getMachine() {
        return this.m_sMachine;
    }
    public void setMachine(String str) {
        this.m_sMachine = str;
    }

    
    public String getMachineType() {
        return this.m_sMachineType;
    }
    public void setMachineType(String str) {
        this.m_sMachineType = str;
    }

    public String getUserName() {
        return this.m_sUserName;
    }
    public void setUserName(String str) {
        this.m_sUserName = str;
    }
    
    public String getDeviceId() {
        return this.m_sDeviceId;
    }
    public void setDeviceId(String str) {
        this.m_sDeviceId = str;
    }
    
    public String getDeviceType() {
        return this.m_sDeviceType;
    }
    public void setDeviceType(String str) {
        this.m_sDeviceType = str;
    }

    
    //
    // response //
    //
    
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
