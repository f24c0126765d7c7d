package com.nortatec.android.fps;

public class FPSSearchResultsObj {
    
    // Response //
    private String  m_sReferenceId ;    // if specified then the calling code should retrieve the info using the reference id
    private boolean m_bSearchPending ;  // true if a reference id is returned.
    private int     m_iNumberOfHits ;   // number of hits found (this the number of return items the web service will have available if requested)
    private boolean m_bSuccess ;        // true if search was able to be performed
    private String  m_sErrorStr = "" ;  // if an error occurs then success is false and this string contains an error message
    
    // Constructor //
    public FPSSearchResultsObj()
    {
        // response //
        m_sReferenceId = "";
        m_bSearchPending = false;
        m_iNumberOfHits = 0;
        m_bSuccess = false;
        m_sErrorStr = "";

    }
    
    //
    // response
    //
    
    public String getReferenceId() {
        return this.m_sReferenceId;
    }
    public void setReferenceId(String str) {
        this.m_sReferenceId = str;
    }
    
    public boolean getSearchPending() {
        return this.m_bSearchPending;
    }
    public void setSearchPending(boolean data) {
        this.m_bSearchPending = data;
    }
    
    public int getNumberOfHits() {
        return this.m_iNumberOfHits;
    }
    public void setNumberOfHits(int data) {
        this.m_iNumberOfHits = data;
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
