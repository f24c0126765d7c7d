/*
 * Stores the app's settings in a private SharedPreferences file, with one typed getter and put
 * method per key. The constructor opens the file and creates one Editor that every put method
 * reuses. Each put writes a single value and commits it straight away, so the value is saved
 * before the call returns. Getters return a default when the key has never been stored: an empty
 * string, false, 14 for the text blob size, or 0 for the previous hit count.
 */
package com.nortatec.android.fingerlookupvmw;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    /**
     * The file name is the class's simple name, "AppPreferences", so renaming the class would open
     * a different, empty file.
     */
    private static final String APP_PREFS = AppPreferences.class.getSimpleName();

    /**
     * Changing any key string leaves values already saved under the old string unreachable.
     */
    public static final String KEY_DEVICEID = "DeviceId";
    public static final String KEY_DEVICETYPE = "DeviceType";
    public static final String KEY_MACHINE = "Machine";
    public static final String KEY_MACHINETYPE = "MachineType";
    public static final String KEY_URL = "URL";
    public static final String KEY_REGISTRATIONCHECKED = "RegistrationChecked";
    public static final String KEY_AUTOSENDPRINTS = "AutoSendPrints";
    public static final String KEY_TEXTBLOBSIZE = "TextBlobSize";
    public static final String KEY_PREVREFERENCEID = "PrevReferenceId";
    public static final String KEY_PREVNUMBEROFHITS = "PrevNumberOfHits";

    private SharedPreferences m_oSharedPreferences;
    /**
     * One editor serves every put method; each put commits on its own, so writes are never
     * batched.
     */
    private SharedPreferences.Editor m_oEditor;

    public AppPreferences(Context context) {
        this.m_oSharedPreferences = context.getSharedPreferences( APP_PREFS, Context.MODE_PRIVATE);
        this.m_oEditor = m_oSharedPreferences.edit();
    }

    public String getDeviceId() {
       return m_oSharedPreferences.getString(KEY_DEVICEID, "");
    }
    public void putDeviceId(String value) { 
       m_oEditor.putString(KEY_DEVICEID, value);
       m_oEditor.commit();
    }

    public String getDeviceType() {
       return m_oSharedPreferences.getString(KEY_DEVICETYPE, "");
    }
    public void putDeviceType(String value) { 
       m_oEditor.putString(KEY_DEVICETYPE, value);
       m_oEditor.commit();
    }

    public String getMachine() {
       return m_oSharedPreferences.getString(KEY_MACHINE, "");
    }
    public void putMachine(String value) { 
       m_oEditor.putString(KEY_MACHINE, value);
       m_oEditor.commit();
    }

    public String getMachineType() {
       return m_oSharedPreferences.getString(KEY_MACHINETYPE, "");
    }
    public void putMachineType(String value) { 
       m_oEditor.putString(KEY_MACHINETYPE, value);
       m_oEditor.commit();
    }

    public String getURL() {
       return m_oSharedPreferences.getString(KEY_URL, "");
    }
    public void putURL(String value) { 
       m_oEditor.putString(KEY_URL, value);
       m_oEditor.commit();
    }

    /**
     * Boolean wrappers unbox on the way in, so putRegistrationChecked(null) throws a
     * NullPointerException.
     */
    public Boolean getRegistrationChecked() {
       return m_oSharedPreferences.getBoolean(KEY_REGISTRATIONCHECKED, false);
    }
    public void putRegistrationChecked(Boolean value) { 
       m_oEditor.putBoolean(KEY_REGISTRATIONCHECKED, value);
       m_oEditor.commit();
    }

    public Boolean getAutoSendPrints() {
       return m_oSharedPreferences.getBoolean(KEY_AUTOSENDPRINTS, false);
    }
    public void putAutoSendPrints(Boolean value) { 
       m_oEditor.putBoolean(KEY_AUTOSENDPRINTS, value);
       m_oEditor.commit();
    }

    /**
     * Returns 14 until a size has been stored.
     */
    public float getTextBlobSize() {
        return m_oSharedPreferences.getFloat(KEY_TEXTBLOBSIZE, 14F);
     }
     public void putTextBlobSize(float value) { 
        m_oEditor.putFloat(KEY_TEXTBLOBSIZE, value);
        m_oEditor.commit();
     }
     public String getPrevReferenceId() {
        return m_oSharedPreferences.getString(KEY_PREVREFERENCEID, "");
     }
     public void putPrevReferenceId(String value) { 
        m_oEditor.putString(KEY_PREVREFERENCEID, value);
        m_oEditor.commit();
     }
     /**
      * Returns 0 until a previous search has been stored.
      */
     public int getPrevNumberOfHits() {
        return m_oSharedPreferences.getInt(KEY_PREVNUMBEROFHITS, 0);
     }
     public void putPrevNumberOfHits(int value) { 
        m_oEditor.putInt(KEY_PREVNUMBEROFHITS, value);
        m_oEditor.commit();
     }

}
