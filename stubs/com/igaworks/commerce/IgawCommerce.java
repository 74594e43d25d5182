// Stand-in for IGAWorks' IgawCommerce: the currency, payment and sharing kinds the app reports.
package com.igaworks.commerce;

public class IgawCommerce {

    public enum Currency {
        KR_KRW
    }

    public enum IgawPaymentMethod {
        CreditCard,
        BankTransfer,
        ETC
    }

    public enum IgawSharingChannel {
        KakaoTalk,
        Facebook,
        Line,
        SMS,
        copyUrl,
        ETC
    }
}
