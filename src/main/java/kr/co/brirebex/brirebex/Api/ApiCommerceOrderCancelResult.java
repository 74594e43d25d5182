/*
 * Holds the order-cancel response that Gson builds from the server's JSON. It carries a return
 * code, the cancelled goods lines and the shipping cost, and NetworkUtil.orderCancel hands it to
 * its callback.
 */
package kr.co.brirebex.brirebex.Api;

public class ApiCommerceOrderCancelResult {

    public static final int AGREE_OK = 200;
    public static final int AGREE_FAIL = 0;

    public int returnCode;
    public OrderGoods[] orderGoods;
    public double shipcost;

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

}
