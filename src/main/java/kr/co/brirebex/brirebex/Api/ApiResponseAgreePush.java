/*
 * Response shape for the push-agreement call: code, message, numeric status and an empty data
 * object.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiResponseAgreePush {

    public static final int AGREE_OK = 200;
    public static final int AGREE_FAIL = 0;

    public String code;
    public String message;
    public int status;
    public AgreePushData data;

    private class AgreePushData {
    }

}
