/*
 * Checked exception for a failed API call; it keeps the result code as a string and stores the
 * message both as the exception message and in detailMessage.
 */
package com.valtarel.sdk.network;

/**
 * API 호출 실패: 결과 코드와 상세 메시지.
 */
public class ApiException extends Exception {
    private final String code;
    private final String detailMessage;

    public ApiException(String code, String message) {
        super(message);
        this.code = code;
        this.detailMessage = message;
    }

    public String getCode() {
        return code;
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
