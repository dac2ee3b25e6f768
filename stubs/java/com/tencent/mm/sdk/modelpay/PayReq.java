/*
 * Stand-in for the WeChat SDK's pay request (com.tencent.mm.sdk.modelpay.PayReq), part of a billing service: it
 * carries the prepay order the platform made, and WeChat (see IWXAPI) answers it unpaid.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
