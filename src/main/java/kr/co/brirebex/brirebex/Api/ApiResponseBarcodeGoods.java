/*
 * Product found for a scanned barcode: a numeric code, a message, and the goods code, name and
 * page URL.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiResponseBarcodeGoods {

    public static final int INIT_OK = 200;
    public static final int INIT_FAIL = 0;

    public int code;
    public String message;
    public String barcodeNo;
    public String goodsCode;
    public String goodsUrl;
    public String goodsName;
    public String goodsdtCode;

}
