// Stand-in for the Kakao SDK's com.kakao.AppActionBuilder (the Kakao SDK is not available; only
// the members this app uses).
package com.kakao;

import java.util.ArrayList;
import java.util.List;

/** Collects the per-platform infos of an app button. */
public class AppActionBuilder {
    public enum DEVICE_TYPE {
        PHONE, PAD
    }

    private final List<AppActionInfo> infos = new ArrayList<AppActionInfo>();

    public AppActionBuilder addActionInfo(AppActionInfo info) {
        infos.add(info);
        return this;
    }

    public AppAction build() {
        return new AppAction(infos);
    }
}
