// Stand-in for the Kakao SDK's com.kakao.KakaoLink (the Kakao SDK and KakaoTalk are not available;
// only the members this app uses).
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Sends a link message as a plain-text share (ACTION_SEND, text/plain, EXTRA_TEXT = the message). */
public class KakaoLink {
    private KakaoLink() {
    }

    public static KakaoLink getKakaoLink(Context context) throws KakaoParameterException {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    public void sendMessage(String linkMessage, Context context) throws KakaoParameterException {
        if (linkMessage == null || linkMessage.length() == 0)
            throw new KakaoParameterException("the message is empty");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, linkMessage);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
