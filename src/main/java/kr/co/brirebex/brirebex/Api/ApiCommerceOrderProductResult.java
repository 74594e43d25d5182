/*
 * Holds the order response Gson builds from JSON: a return code plus arrays of ordered goods,
 * receipt totals and payment methods, passed on by NetworkUtil.orderProduct.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiCommerceOrderProductResult {

    public static final int AGREE_OK = 200;

    public int returnCode;
    public OrderGoods[] orderGoods;
    public OrderReceipt[] orderReceipts;
    /**
     * Gson matches JSON keys to field names as spelled, so this array is filled only from a key
     * named payMehod.
     */
    public PayMethod[] payMehod;

    public class OrderGoods {
        public int dc_amt;
        public String goods_code;
        public String goods_name;
        public String l_cate_code;
        public String l_cate_name;
        public String m_cate_code;
        public String m_cate_name;
        public int order_qty;
        public String s_cate_code;
        public String s_cate_name;
        public int sale_price;
    }

    public class OrderReceipt {
        public double shipcost;
        public double totalDcAmt;
    }

    public class PayMethod {
        public String payMethod;
    }

}
