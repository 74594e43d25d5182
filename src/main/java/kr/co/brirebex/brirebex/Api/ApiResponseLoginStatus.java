/*
 * Login state from the server, also stored in MainActivity.loginStatus; logYn pairs with
 * NOT_LOGGED_IN and LOGGED_IN.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiResponseLoginStatus {

    public static final int NOT_LOGGED_IN = 0;
    public static final int LOGGED_IN = 1;

    public int logYn;
    public String custName;
    public String smemID;
    public String memID;

    public ApiResponseLoginStatus(int logYn) {
        this.logYn = logYn;
    }

}
