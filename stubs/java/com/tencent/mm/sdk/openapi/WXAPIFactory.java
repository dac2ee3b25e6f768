/*
 * Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory), a billing service: the API it
 * makes registers the app but answers every pay request unpaid, so nothing is bought.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && id.equals(appId);
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
