/*
 * Wraps a SOAP web service in one client object. Each public call method builds a SoapObject
 * request from the fields of a parameter object and sends it through CallWebServiceWithRetry,
 * which calls CallWebService. It then copies the response fields back into that same object.
 * Results come back as int codes, 0 for success and 1 for any failure, and the reason is left in
 * m_sLastError for LastError(). CallWebService stores the last response body in m_oSoapResponse,
 * and the callers read it straight after each call. UserVerifyAndCheck and doDeviceRegistration
 * chain several service calls: a submit followed by polling, and a check, register, recheck
 * sequence.
 */
package com.nortatec.android.fps;

import android.os.SystemClock;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class FPS {
	/**
	 * Serves as the XML namespace of every request element and as the prefix of each SOAP action,
	 * which is built as namespace + "/" + method name.
	 */
	private static String m_sNameSpace = "http://nortatec.com/FPS/FPSService";
	private String m_sURL;
	/**
	 * Milliseconds. Passed to HttpTransportSE on every call, and also embedded in the text that
	 * CallWebServiceWithRetry looks for to recognise a connect timeout.
	 */
	private int m_iTimeout = 30000;
	private boolean m_bRetryOnTimeout = true;
	/**
	 * Number of extra attempts after a connect timeout. The retry loop is a do-while, so 0 or a
	 * negative value still gives one retry.
	 */
	private int m_iRetryOnTimeoutCount = 1;
	/**
	 * Body of the most recent call. Each call overwrites it, so a caller must finish reading it
	 * before the next call on the same instance. If the transport throws, the previous body stays
	 * here.
	 */
	private SoapObject m_oSoapResponse;
	/**
	 * Set on every failure path and never cleared on success, so it only describes the latest call
	 * when that call returned nonzero.
	 */
	private String m_sLastError = "";

	public String LastError() {
		return m_sLastError;
	}
	
	public int getTimeout() {
		return m_iTimeout;
	}
	public void setTimeout(int value) {
		this.m_iTimeout = value;
	}
	
	public boolean getRetryOnTimeout() {
		return m_bRetryOnTimeout;
	}
	public void setRetryOnTimeout(boolean value) {
		this.m_bRetryOnTimeout = value;
	}

	public int getRetryOnTimeoutCount() {
		return m_iRetryOnTimeoutCount;
	}
	public void setRetryOnTimeoutCount(int value) {
		this.m_iRetryOnTimeoutCount = value;
	}

	/**
	 * sURL is the endpoint handed to a new HttpTransportSE on each call; nothing connects until a
	 * service method runs.
	 */
	public FPS(String sURL) {
		m_sURL = sURL;
	}
	
	/**
	 * The Type tells ksoap2 how to serialise the value; byte[] values depend on the MarshalBase64
	 * registration made in CallWebService.
	 */
	private void AddProperty(SoapObject oRequest, String sName, Object oValue, Type oType) {
			PropertyInfo prop = new PropertyInfo();
			prop.setName(sName);
			prop.setValue(oValue);
			prop.setType(oType);
			oRequest.addProperty(prop);
	}
	/**
	 * Makes one call. Only when it fails, retrying is enabled and the error text reads like a
	 * connect failure after exactly m_iTimeout ms does it call again. Any other failure, such as a
	 * server fault or a null body, is returned at once.
	 */
	private int CallWebServiceWithRetry(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
		int iRet;
		iRet = CallWebService(sSoapAction, oRequest);
		if (iRet!=0) {
			if (m_bRetryOnTimeout) {
				//message is like "Failed to connect to /<host>:<port> after 30000ms"
				if (m_sLastError.toLowerCase(Locale.getDefault()).contains("failed to connect to") &&
						m_sLastError.toLowerCase(Locale.getDefault()).contains("after " + m_iTimeout + "ms")) {

					//retry
		    		int i=0;
		    		// Only the first failure's text is tested. Later failures are retried whatever
		    		// their cause until the count runs out, so a count of 1 allows at most 2 calls
		    		// in all and a count of 3 at most 4.
		    		do {
		    			iRet = CallWebService(sSoapAction, oRequest);
		    			if (iRet!=0) {
		    				// CallWebService has just replaced m_sLastError, so the final message
		    				// carries a single leading '*' showing it came from a retry.
		    				m_sLastError = "*" + m_sLastError;
		    			}
		            	i++;
		    		} while (iRet != 0 && i < m_iRetryOnTimeoutCount);
				}
			}
		}
		return iRet;
	}
	/**
	 * Sends the request as a SOAP 1.1 envelope and returns 0 only when a non-null body arrives.
	 * Every exception, including timeouts, XML parse errors and a failed cast, becomes return 1,
	 * so the declared throws never reach callers.
	 */
	private int CallWebService(String sSoapAction, SoapObject oRequest) throws IOException, XmlPullParserException {
		try {
			SoapSerializationEnvelope oEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			new MarshalBase64().register(oEnvelope); //Added so SOAP will handle Base64 strings
			// dotNet mode changes how ksoap2 writes element namespaces and types; the request
			// properties are encoded under this setting.
			oEnvelope.dotNet = true;
			oEnvelope.setOutputSoapObject(oRequest);
			// A new transport per call, so a changed timeout or retry setting applies from the
			// next call on.
			HttpTransportSE oHttpTransport = new HttpTransportSE(m_sURL, m_iTimeout);
			oHttpTransport.call(sSoapAction, oEnvelope);
			// A body that is not a SoapObject makes this cast throw ClassCastException, which the
			// catch below turns into return 1.
			m_oSoapResponse = (SoapObject) oEnvelope.bodyIn;
			if (m_oSoapResponse==null) {
				m_sLastError = "Null response object returned";
				return 1;
			} else {
				return 0;
			}
		}catch (Exception e) {
			// Uses toString so the exception class name is kept. The public methods use getMessage
			// instead, which can yield "Error: null".
			m_sLastError = "Error: " + e.toString();
			return 1;
		}		
	}
	/**
	 * Reads the nested SoapObject named sProperty and returns its first iNumItems children as
	 * text, so the array length always equals iNumItems; 0 gives an empty array. iNumItems must
	 * not exceed the number of children; an error here surfaces through the caller's catch as
	 * return 1.
	 */
	private String[] ParseReturnStringArray(String sProperty, int iNumItems) {
		SoapObject oSoapObjectLl = (SoapObject) m_oSoapResponse.getProperty(sProperty);
		ArrayList<String> oArrString = new ArrayList<String>();
		for (int i = 0; i < iNumItems; i++) {
			PropertyInfo oPropertyInfo = new PropertyInfo();
			oSoapObjectLl.getPropertyInfo(i, oPropertyInfo);
			// Entries whose property type is anything other than SoapPrimitive, such as nested
			// objects, become "" so positions stay aligned between parallel arrays.
			if (oPropertyInfo.getType()==SoapPrimitive.class) { 
				oArrString.add(oPropertyInfo.getValue().toString());
			} else {
				oArrString.add("");
			}
		}
		String sArrString[] = oArrString.toArray(new String[oArrString.size()]);
		return sArrString;
	}
	//Web Service Functions
	public int DeviceRegistration (FPSDeviceRegistrationObj oDeviceRegistrationObj) {
		// Returns 1 when the server answers with Success false, after copying Success and ErrorStr
		// into the object. Transport failures keep the message CallWebService set; the other
		// single-call methods below follow the same pattern.
		int iRet;
		String sMethodName = "DeviceRegistration";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "Machine", oDeviceRegistrationObj.getMachine(), String.class);
			AddProperty(oSoapRequest, "MachineType", oDeviceRegistrationObj.getMachineType(), String.class);
			AddProperty(oSoapRequest, "UserName", oDeviceRegistrationObj.getUserName(), String.class);
			AddProperty(oSoapRequest, "DeviceId", oDeviceRegistrationObj.getDeviceId(), String.class);
			AddProperty(oSoapRequest, "DeviceType", oDeviceRegistrationObj.getDeviceType(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				// Boolean.valueOf yields true only for "true" in any case, so any other text
				// counts as a server failure.
				oDeviceRegistrationObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oDeviceRegistrationObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oDeviceRegistrationObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on registration: " + oDeviceRegistrationObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Fills RegistrationPending before testing Success, so the object carries the server's pending
	 * flag even when the method returns 1.
	 */
	public int DeviceRegistrationResults (FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj) {
		int iRet;
		String sMethodName = "DeviceRegistrationResults";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "DeviceId", oDeviceRegistrationResultsObj.getDeviceId(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oDeviceRegistrationResultsObj.setRegistrationPending(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("RegistrationPending").toString()));
				oDeviceRegistrationResultsObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oDeviceRegistrationResultsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oDeviceRegistrationResultsObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on registration check: " + oDeviceRegistrationResultsObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Warning and WarningMsg are filled on success too, so a 0 return can still carry a warning
	 * the caller should show.
	 */
	public int UserLogon (FPSUserLogonObj oUserLogonObj) {
		int iRet;
		String sMethodName = "UserLogon";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "UserName", oUserLogonObj.getUsername(), String.class);
			AddProperty(oSoapRequest, "Password", oUserLogonObj.getPassword(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oUserLogonObj.setWarning(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Warning").toString()));
				oUserLogonObj.setWarningMsg(m_oSoapResponse.getPropertyAsString("WarningMsg").toString());
				oUserLogonObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oUserLogonObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oUserLogonObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on logon: " + oUserLogonObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Sends the current and new password together; the result is read only from Success and
	 * ErrorStr.
	 */
	public int ChangePassword (FPSChangePasswordObj oChangePasswordObj) {
		int iRet;
		String sMethodName = "ChangePassword";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "UserName", oChangePasswordObj.getUsername(), String.class);
			AddProperty(oSoapRequest, "Password", oChangePasswordObj.getPassword(), String.class);
			AddProperty(oSoapRequest, "NewPassword", oChangePasswordObj.getNewPassword(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oChangePasswordObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oChangePasswordObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oChangePasswordObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on change password: " + oChangePasswordObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * A 0 return means the query succeeded; whether an enrollment exists for that finger position
	 * is in Found.
	 */
	public int UserEnrollCheck (FPSUserEnrollCheckObj oUserEnrollCheckObj) {
		int iRet;
		String sMethodName = "UserEnrollCheck";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "UserName", oUserEnrollCheckObj.getUsername(), String.class);
			AddProperty(oSoapRequest, "FingerPosition", oUserEnrollCheckObj.getFingerPosition(), Integer.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oUserEnrollCheckObj.setFound(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Found").toString()));
				oUserEnrollCheckObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oUserEnrollCheckObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oUserEnrollCheckObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on user enroll check: " + oUserEnrollCheckObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Submits a finger image with UserVerify, then polls UserVerifyCheck with the returned
	 * MessageId until the server stops reporting pending. A 0 return means verification finished,
	 * not that it matched; the outcome is in the object's Verified flag.
	 */
	public int UserVerifyAndCheck (FPSUserVerifyAndCheckObj oUserVerifyAndCheckObj) {
		int iRet;
		String sMethodNameVerify = "UserVerify";
		String sMethodNameCheck = "UserVerifyCheck";
		String sSoapActionVerify = m_sNameSpace + "/" + sMethodNameVerify;
		String sSoapActionCheck = m_sNameSpace + "/" + sMethodNameCheck;
		
		try {
			SoapObject oSoapRequestVerify = new SoapObject(m_sNameSpace, sMethodNameVerify);
			AddProperty(oSoapRequestVerify, "UserName", oUserVerifyAndCheckObj.getUsername(), String.class);
			AddProperty(oSoapRequestVerify, "FingerPosition", oUserVerifyAndCheckObj.getFingerPosition(), Integer.class);
			// Raw byte[] image data, written into the envelope as Base64 by MarshalBase64.
			AddProperty(oSoapRequestVerify, "FingerWSQ", oUserVerifyAndCheckObj.getFinger(), byte[].class);
			
			iRet = CallWebServiceWithRetry(sSoapActionVerify, oSoapRequestVerify);
			if (iRet==0) {
				// Ties each later check to this submission. Non-numeric text throws
				// NumberFormatException, which is caught and returned as 1.
				int iMessageId = Integer.valueOf(m_oSoapResponse.getPropertyAsString("MessageId").toString());
				boolean bSuccess = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString());
				String sErrorStr = m_oSoapResponse.getPropertyAsString("ErrorStr").toString();
				
				if (bSuccess) {
					int i = 0;
					boolean bPending = true;

					//call check repeatedly until pending is false
					do {
						// Tested at the top so that a non-pending answer from the previous round
						// exits with 0 before another sleep.
						if (!bPending) {
							return 0;
						}
						// With 120 rounds this gives about 60 s of waiting, plus the time of each
						// call, which can itself include a timeout and retries.
						SystemClock.sleep(500);
		        		
		        		SoapObject oSoapRequestCheck = new SoapObject(m_sNameSpace, sMethodNameCheck);
						AddProperty(oSoapRequestCheck, "MessageId", iMessageId, Integer.class);
						iRet = CallWebServiceWithRetry(sSoapActionCheck, oSoapRequestCheck);
						if (iRet==0) {
							bPending = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Pending").toString());
							// Overwritten every round, so the caller sees the value from the
							// answer that ended the polling.
							oUserVerifyAndCheckObj.setVerified(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Verified").toString()));
							bSuccess = Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString());
							sErrorStr = m_oSoapResponse.getPropertyAsString("ErrorStr").toString();
							if (!bSuccess) {
								m_sLastError = "Server error on user verify/check: " + sErrorStr;
								return 1;
							}
						} else {
							return iRet;
						}
					} while (++i < 120 || !bPending); //~60 second timeout; a last answer that is no longer pending counts
					// Reached only after 120 checks that all still reported pending.
					m_sLastError = "Timeout waiting for User finger verification.";
					return 1;
				} else {
					m_sLastError = "Server error on user verify: " + sErrorStr;
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Starts a search from two finger images with their positions. The ReferenceId it returns is
	 * the key that SearchResults and the two result-return methods take.
	 */
	public int SearchWSQ (FPSSearchObj oSearchObj) {
		int iRet;
		String sMethodName = "SearchWSQ";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "Finger1", oSearchObj.getFinger1(), byte[].class);
			AddProperty(oSoapRequest, "Finger1Position", oSearchObj.getFinger1Position(), Integer.class);
			AddProperty(oSoapRequest, "Finger2", oSearchObj.getFinger2(), byte[].class);
			AddProperty(oSoapRequest, "Finger2Position", oSearchObj.getFinger2Position(), Integer.class);
			AddProperty(oSoapRequest, "Machine", oSearchObj.getMachine(), String.class);
			AddProperty(oSoapRequest, "Device", oSearchObj.getDevice(), String.class);
			AddProperty(oSoapRequest, "UserName", oSearchObj.getUserName(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oSearchObj.setReferenceId(m_oSoapResponse.getPropertyAsString("ReferenceId").toString());
				oSearchObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oSearchObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				if (oSearchObj.getSuccess()) {
					return 0;
				} else {
					m_sLastError = "Server error on search: " + oSearchObj.getErrorStr();
					return 1;
				}
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Returns 0 whenever the call itself succeeds, even if Success is false, and then leaves
	 * m_sLastError untouched. The caller must read Success, SearchPending and NumberOfHits from
	 * the object.
	 */
	public int SearchResults (FPSSearchResultsObj oSearchResultsObj) {
		int iRet;
		String sMethodName = "SearchResults";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "ReferenceId", oSearchResultsObj.getReferenceId(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oSearchResultsObj.setSearchPending(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("SearchPending").toString()));
				oSearchResultsObj.setNumberOfHits(Integer.valueOf(m_oSoapResponse.getPropertyAsString("NumberOfHits").toString()));
				oSearchResultsObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oSearchResultsObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());

				return 0;
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Fetches the data prompts and values for one hit as two parallel string arrays. Both are
	 * sized by NumDataItems, so prompt i belongs with value i.
	 */
	public int SearchResultDataReturn (FPSSearchResultDataReturnObj oSearchResultDataReturnObj) {
		int iRet;
		String sMethodName = "SearchResultDataReturn";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "ReferenceId", oSearchResultDataReturnObj.getReferenceId(), String.class);
			AddProperty(oSoapRequest, "HitId", oSearchResultDataReturnObj.getHitId(), Integer.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oSearchResultDataReturnObj.setNumDataItems(Integer.valueOf(m_oSoapResponse.getPropertyAsString("NumDataItems").toString()));
				oSearchResultDataReturnObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oSearchResultDataReturnObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				
				if (oSearchResultDataReturnObj.getSuccess()) {
					// NumDataItems is stored first because it bounds both parses; for example, 3
					// items give two arrays of length 3.
					String sArrString[] = ParseReturnStringArray("DataPrompts", oSearchResultDataReturnObj.getNumDataItems());
					oSearchResultDataReturnObj.setDataPrompts(sArrString);
							
					sArrString = ParseReturnStringArray("DataVals", oSearchResultDataReturnObj.getNumDataItems());
					oSearchResultDataReturnObj.setDataVals(sArrString);
				} else {
					m_sLastError = "Server error returning data: " + oSearchResultDataReturnObj.getErrorStr();
					return 1;
				}
				return 0;
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}
	/**
	 * Fetches one hit's image as Base64 text and stores the decoded bytes. When the server sends
	 * an empty string, the object's image is left as it was and 0 is still returned.
	 */
	public int SearchResultThumbnailReturn (FPSSearchResultThumbnailReturnObj oSearchResultThumbnailReturnObj) {
		int iRet;
		String sMethodName = "SearchResultThumbnailReturn";
		String sSoapAction = m_sNameSpace + "/" + sMethodName;
		
		try {
			SoapObject oSoapRequest = new SoapObject(m_sNameSpace, sMethodName);
			AddProperty(oSoapRequest, "ReferenceId", oSearchResultThumbnailReturnObj.getReferenceId(), String.class);
			AddProperty(oSoapRequest, "HitId", oSearchResultThumbnailReturnObj.getHitId(), String.class);
			
			iRet = CallWebServiceWithRetry(sSoapAction, oSoapRequest);
			if (iRet==0) {
				oSearchResultThumbnailReturnObj.setSuccess(Boolean.valueOf(m_oSoapResponse.getPropertyAsString("Success").toString()));
				oSearchResultThumbnailReturnObj.setErrorStr(m_oSoapResponse.getPropertyAsString("ErrorStr").toString());
				
				if (oSearchResultThumbnailReturnObj.getSuccess()) {
					String sBase64Image = m_oSoapResponse.getPropertyAsString("Image");
					//Some fingers are blank, don't throw an error.
					if (!"".equals(sBase64Image)) {
						// Malformed Base64 throws IllegalArgumentException, which the catch below
						// turns into return 1.
						byte[] oImage = Base64.decode(sBase64Image, Base64.DEFAULT);
						oSearchResultThumbnailReturnObj.setImage(oImage);
					}
				} else {
					m_sLastError = "Server error returning image: " + oSearchResultThumbnailReturnObj.getErrorStr();
					return 1;
				}
				return 0;
			} else {
				return iRet;
			}
		}catch (Exception e) {
			m_sLastError = "Error: " + e.getMessage();
			return 1;
		}		
	}

	//Convenience methods
	public int doDeviceRegistration(String sMachine, String sMachineType, String sDeviceId, String sDeviceType, String sUsername) {
		// Returns 0 only when the device is registered and the server no longer reports it
		// pending. It checks first and registers only if that check fails, even when the failure
		// was a transport error. After registering it checks again.
		int iRet = 1;
		boolean bRegistered = false;
		
		try {
	        //Step 1 - check registration
	
	        FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();
	        oDeviceRegistrationResultsObj.setDeviceId(sDeviceId);
	        // A successful check with Success true counts as registered here; whether approval is
	        // still pending is decided after the steps below.
	        if (DeviceRegistrationResults(oDeviceRegistrationResultsObj) == 0) {
	        	bRegistered = true;
	        }
	
	        if (!bRegistered) {
		        //Step 2 - register the device if not already registered
	        	FPSDeviceRegistrationObj oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
	        	oDeviceRegistrationObj.setMachine(sMachine);
	        	oDeviceRegistrationObj.setMachineType(sMachineType);
	        	oDeviceRegistrationObj.setUserName(sUsername);
	        	oDeviceRegistrationObj.setDeviceId(sDeviceId);
	        	oDeviceRegistrationObj.setDeviceType(sDeviceType);
	        	
	        	// On failure the message from DeviceRegistration gets a "DeviceReg Error: " prefix
	        	// and the method returns without a second check.
	        	iRet = DeviceRegistration(oDeviceRegistrationObj);
		        if (iRet!=0) {
		        	m_sLastError = "DeviceReg Error: " + m_sLastError;
		        	return iRet;
		        } else {
			        //Step 3 - check again
			        if (DeviceRegistrationResults(oDeviceRegistrationResultsObj)==0) {
			        	bRegistered = true;
			        }
		        }
	        }
	        // The same results object was reused for the second check, so this holds the pending
	        // flag from the latest check whose call succeeded. It is read only on the registered
	        // branch.
	        boolean bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
	
	        // Outcome table: check fails twice gives 1 with the unknown-error text; registered but
	        // pending gives 1 with the pending text; registered and not pending gives 0.
	        if (!bRegistered) {
	        	m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + System.getProperty("line.separator")  
		        		+ "Machine: " + sMachine + System.getProperty("line.separator") 
		        		+ "DeviceId: " + sDeviceId + System.getProperty("line.separator");
			    return 1;
	        } else {
	        	if (bRegistrationPending) {
					m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." 
							+ System.getProperty("line.separator") 
							+ "Machine: " + sMachine + System.getProperty("line.separator") 
							+ "DeviceId: " + sDeviceId + System.getProperty("line.separator");
		    		return 1;
	        	} else {
	        		return 0;
	        	}
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	m_sLastError = "Error (doRegistration): " + e.getMessage();
        	return 1;
        }
        
	}
	
	
}
