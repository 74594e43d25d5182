/*
 * Device registration response with code, message and numeric status.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiResponseInitDevice {

    public static final int INIT_OK = 200;
    public static final int INIT_FAIL = 0;

    public String code;
    public String message;
    public int status;

}
