/*
 * Two device helpers. The root check reports true for test-key builds or when a known su binary or
 * superuser package path exists. The cookie helper looks up WebView cookies by a URL's host.
 */
package kr.co.brirebex.brirebex.Api;

import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

public class CwareUtil {

    public static String TAG = "CwareUtil";

    public static boolean checkRootPermission()
    {
        // The su paths are looked up from the filesystem root.
        String extStr = "";
        String[] suPaths = new String[] {extStr + "/system/bin/su",
                extStr + "/system/xbin/su",
                extStr + "/system/app/SuperUser.apk",
                extStr + "/data/data/com.noshufou.android.su"};

        // Builds signed with test keys count as rooted at once, before any process or file check
        // runs.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }

        Process p = null;

        try {
            p = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            in.readLine();
        } catch (Throwable e) {
            // the result of "which su" is not used
        } finally {
            if (p != null) p.destroy();
        }

        boolean isRoot = false;
        // Stops at the first path that exists as a regular file; a directory at one of these paths
        // does not count.
        for(int i=0;i<suPaths.length;i++)
        {
            File f = new File(suPaths[i]);
            if(f.exists() && f.isFile()) {
                isRoot = true;
                break;
            }
        }
        return isRoot;
    }

    public static String getCookieFromAppCookieManager(String url)
    {
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager == null)
            return null;
        URL serverUrl = null;
        try {
            serverUrl = new URL(url);
        } catch (MalformedURLException e) {
            // A string that is not a valid URL yields null instead of an exception.
            return null;
        }
        // Only the host part of the URL is passed to the cookie lookup, unlike NetworkUtil's
        // method of the same name, which passes the whole URL.
        String cookieStr = cookieManager.getCookie(serverUrl.getHost());
        if(cookieStr == null)
            return null;
        return cookieStr;
    }

}
