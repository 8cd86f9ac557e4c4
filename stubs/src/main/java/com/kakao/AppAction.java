// Stand-in for the Kakao SDK's com.kakao.AppAction (the Kakao SDK is not available), made by
// AppActionBuilder.build().
package com.kakao;

import java.util.ArrayList;
import java.util.List;

/** The app button's action for each platform. */
public class AppAction {
    final List<AppActionInfo> infos;

    AppAction(List<AppActionInfo> infos) {
        this.infos = new ArrayList<AppActionInfo>(infos);
    }
}
