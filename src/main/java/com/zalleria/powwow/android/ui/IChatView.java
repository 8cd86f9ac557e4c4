/*
 * Lets a chat view respond to a click on its message list.
 */
package com.zalleria.powwow.android.ui;

import android.view.View;

public interface IChatView {
    void onClickChatMsgList(View view);
}
