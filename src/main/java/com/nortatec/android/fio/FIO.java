package com.nortatec.android.fio;

import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FIO {

    static private String m_sNameSpace = "http://fio.example/FIO/FIOService";
    private String m_sURL;

    private SoapObject m_oSoapResponse;

    private int m_iTimeout = 0;
    private boolean m_bRetryOnTimeout = false;
    private int m_iRetryOnTimeoutCount = 0;

    public FIO(String sURL) {
        m_iTimeout = 30000;
        m_bRetryOnTimeout = true;
        m_iRetryOnTimeoutCount = 1;
        m_sLastError = "";
        m_sURL = sURL;
    }

    // Public properties
    private String m_sLastError;

    public String LastError() {
        return m_sLastError;
    }

    public int getTimeout() {
        return m_iTimeout;
    }
    public void setTimeout(int value) {
        m_iTimeout=value;
    }

    public boolean getRetryOnTimeout() {
        return m_bRetryOnTimeout;
    }
    public void setRetryOnTimeout(boolean value) {
        m_bRetryOnTimeout=value;
    }

    public int getRetryOnTimeoutCount() {
        return m_iRetryOnTimeoutCount;
    }
    public void setRetryOnTimeoutCount(int value) {
        m_iRetryOnTimeoutCount=value;
    }

    private void AddProperty(SoapObject oRequest, String sName, Object oValue, Type oType) {
        PropertyInfo prop = new PropertyInfo();
        prop.setName(sName);
        prop.setValue(oValue);
        prop.setType(oType);
        oRequest.addProperty(prop);
    }

    private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
        int iRet;
        boolean doRetry;
        // Try first attempt
        iRet = CallWebService(sSoapAction, oRequest);
        // If we got a connect timeout error
        if (iRet != 0 && m_bRetryOnTimeout && m_sLastError.toLowerCase(Locale.getDefault()).contains("failed to connect to")
                &&
                m_sLastError.toLowerCase(Locale.getDefault()).contains("after "+m_iTimeout+"ms")) {
            // Set up to retry
            doRetry = true;
            int i=0;
            do {
                // Retry the call
                iRet = CallWebService(sSoapAction, oRequest);
                // If a failure add asterisk to error to show we are retrying
                if (iRet != 0) m_sLastError = "*" + m_sLastError;
                // keep retrying until a call succeeds or we run out of retries
                doRetry = (iRet != 0 && ++i < m_iRetryOnTimeoutCount);
            } while (doRetry);
        }
        // Return the final result
        return iRet;
    }

    private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
        int iRet;
        iRet = 0;

        SoapSerializationEnvelope oEnvelope;
        HttpTransportSE oHttpTransport;

        oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);

        try {
            oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            new MarshalBase64().register(oEnvelope);
            oEnvelope.dotNet = true;
            oEnvelope.setOutputSoapObject(oRequest);
            oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);
            oHttpTransport.call(sSoapAction, oEnvelope);
            m_oSoapResponse = (SoapObject)oEnvelope.bodyIn ;
        } catch(Exception e) {
            e.printStackTrace();
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        // If we don't have a response return error
        if (iRet == 0 && m_oSoapResponse == null) {
            m_sLastError = "Null response object returned";
            iRet = 1;
        }

        return iRet;
    }

    public int FileExists(boolean bLocal, FIOFileExistsObj oFileExistsObj) {
        int iRet;

        iRet = 0;

        String sSoapAction;
        String sMethodName;

        // Use the local variant of the service method
        if (bLocal) {
            sMethodName = "XLocal";
        } else {
            // Otherwise use the standard one
            sMethodName = "X";
        }

        sSoapAction = m_sNameSpace + "/" + sMethodName;

        try
        {
            SoapObject oSoapRequest;
            oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
            // Add values to SOAP request
            AddProperty(oSoapRequest, "N", oFileExistsObj.getFileName(), String.class);
            AddProperty(oSoapRequest, "F", false, Boolean.class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);

            // If we did not get an error response from call
            if (iRet == 0) {
                // Get returned error string
                oFileExistsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());
                // If we got an error in the response object
                if (oFileExistsObj.getErrorStr().length() > 2 && !oFileExistsObj.getErrorStr().equals("anyType{}")) {
                    // Save error string as last error
                    m_sLastError = oFileExistsObj.getErrorStr();
                    iRet = 1;
                } else {
                    // Get found value into file exists object
                    oFileExistsObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("F").toString()));
                    // We finished without error
                }
            }
        }
        catch(Exception e)
        {
            // There was an error
            // Save error message
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        // Return results
        return iRet;
    }

    public int FileRead(boolean bLocal, FIOFileReadObj oFileReadObj) {
        int iRet;
        iRet = 0;

        String sSoapAction;
        String sMethodName;

        // Use the local variant of the service method
        if (bLocal) {
            sMethodName = "RLocal";
        } else {
            // Otherwise use the standard one
            sMethodName = "R";
        }

        sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            SoapObject oSoapRequest;
            oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            // Add values to SOAP request
            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);

            // If we did not get an error response from call
            if (iRet == 0) {
                // Get returned error string
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());
                // If we got an error in the response object
                if (oFileReadObj.getErrorStr().length() > 2 && !oFileReadObj.getErrorStr().equals("anyType{}")) {
                    // Save error string
                    m_sLastError = oFileReadObj.getErrorStr();
                    iRet = 1;
                } else {
                    // If data was returned
                    String sBase64Data = m_oSoapResponse.getPropertyAsString("C");
                    if (sBase64Data != "") {
                        // Unpack the data to byte array
                        byte[] oData = Base64.decode(sBase64Data, Base64.DEFAULT);
                        oFileReadObj.setData(oData);
                    }
                    // We finished without error
                }
            }
        }
        catch(Exception e) {
            // There was an error
            // Save error message
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
         }

        // Return results
        return iRet;
    }

    public int FileWrite(boolean bLocal, FIOFileReadObj oFileReadObj) {
        int iRet;
        iRet = 0;

        String sSoapAction;
        String sMethodName;

        // Use the local variant of the service method
        if (bLocal) {
            sMethodName = "WLocal";
        } else {
            // Otherwise use the standard one
            sMethodName = "W";
        }

        sSoapAction = m_sNameSpace + "/" + sMethodName;

        try {
            SoapObject oSoapRequest;
            oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);

            // Add values to SOAP request
            AddProperty(oSoapRequest, "N", oFileReadObj.getFileName(), String.class);
            AddProperty(oSoapRequest, "C", oFileReadObj.getData(), byte[].class);
            AddProperty(oSoapRequest, "E", "", String.class);

            iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);

            // If we did not get an error response from call
            if (iRet == 0) {
                // Get returned error string
                oFileReadObj.setErrorStr(m_oSoapResponse.getPropertyAsString("E").toString());
                // If we got an error in the response object
                if (oFileReadObj.getErrorStr().length() > 2 && !oFileReadObj.getErrorStr().equals("anyType{}")) {
                    // Save error string
                    m_sLastError = oFileReadObj.getErrorStr();
                    iRet = 1;
                }
            }
        }
        catch(Exception e) {
            // There was an error
            // Save error message
            m_sLastError = "Error: " + e.getMessage();
            iRet = 1;
        }

        // Return results
        return iRet;
    }
}
