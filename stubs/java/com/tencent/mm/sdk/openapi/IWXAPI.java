/*
 * Stand-in for the WeChat SDK's app interface (com.tencent.mm.sdk.openapi.IWXAPI), a billing service: there is no
 * WeChat app to hand a payment to, so every pay request is answered unpaid and nothing is bought.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {
    /** Registers the app id with WeChat; true when it is the id the API was made for. */
    boolean registerApp(String appId);

    /** Hands a pay request to WeChat; false: it is not paid. */
    boolean sendReq(PayReq req);
}
