// Stand-in for the Kakao SDK's com.kakao.AppActionInfo (the Kakao SDK is not available), made by
// AppActionInfoBuilder.build().
package com.kakao;

/** How the app button opens the app on one platform. */
public class AppActionInfo {
    final String os;
    final AppActionBuilder.DEVICE_TYPE deviceType;
    final String executeParam;
    final String marketParam;

    AppActionInfo(String os, AppActionBuilder.DEVICE_TYPE deviceType, String executeParam, String marketParam) {
        this.os = os;
        this.deviceType = deviceType;
        this.executeParam = executeParam;
        this.marketParam = marketParam;
    }
}
