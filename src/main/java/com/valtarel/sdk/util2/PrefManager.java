/*
 * Wraps the SharedPreferences file pref_pms, opened in multi-process mode, with typed getters and
 * setters. One Editor is created per instance and reused; every put commits synchronously right
 * after staging its value. Getters catch exceptions and return a sentinel instead.
 */
package com.valtarel.sdk.util2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefManager {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    @SuppressLint("CommitPrefEdits")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PrefManager(Context a_oContext){
        prefs = a_oContext.getSharedPreferences("pref_pms", Context.MODE_MULTI_PROCESS);
        editor = prefs.edit();
    }

    public String getString(String a_sKey){
        String sResult = "";
        try{
            // Returns "" when the key is missing.
            sResult = prefs.getString(a_sKey, "");
        }catch (Exception e){
            e.printStackTrace();
        }
        return sResult;
    }

    public void putDouble(String a_sKey,double a_dValue){
        // Doubles are stored as their string form and parsed back by getDouble.
        try { editor.putString(a_sKey,""+a_dValue); } catch (Exception e){ e.printStackTrace(); }
        editor.commit();
    }

    public void putInt(String a_sKey,int a_iValue){
        try { editor.putInt(a_sKey,a_iValue); } catch (Exception e){ e.printStackTrace(); }
        editor.commit();
    }

    public void putLong(String a_sKey,long a_lValue){
        try { editor.putLong(a_sKey,a_lValue); } catch (Exception e){ e.printStackTrace(); }
        editor.commit();
    }

    public void putString(String a_sKey,String a_sValue){
        try { editor.putString(a_sKey,a_sValue); } catch (Exception e){ e.printStackTrace(); }
        editor.commit();
    }

    public int getInt(String a_sKey){
        int iResult = -1;
        try{
            // Returns -1 when the key is missing or when an exception, such as a stored value of
            // another type, is caught.
            iResult = prefs.getInt(a_sKey, -1);
        }catch (Exception e){
            e.printStackTrace();
        }
        return iResult;
    }


    public Long getLong(String a_sKey){
        Long lResult = -1L;
        try{
            lResult = prefs.getLong(a_sKey, -1L);
        }catch (Exception e){
            e.printStackTrace();
        }
        return lResult;
    }


    public double getDouble(String a_sKey){
        double dResult = -1.0;
        try{
            // A missing key reads as "0" and so yields 0.0, while a value that fails to parse
            // yields -1.0.
            String sResult = prefs.getString(a_sKey, "0");
            dResult = Double.parseDouble(sResult);
        }catch (Exception e){
            e.printStackTrace();
        }
        return dResult;
    }
}
