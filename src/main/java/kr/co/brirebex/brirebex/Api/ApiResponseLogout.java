/*
 * Logout result whose logoutYn field pairs with LOGOUT_SUCCESS and LOGOUT_FAIL.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiResponseLogout {

    public static final int LOGOUT_SUCCESS = 1;
    public static final int LOGOUT_FAIL = 0;

    public int logoutYn;

}
