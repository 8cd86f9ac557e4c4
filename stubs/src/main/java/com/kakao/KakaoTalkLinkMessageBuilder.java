// Stand-in for the Kakao SDK's com.kakao.KakaoTalkLinkMessageBuilder (the Kakao SDK is not
// available; only the members this app uses).
package com.kakao;

/**
 * Builds the text of a KakaoTalk link message: the text, then a line "<button label>: <Android
 * execute parameters>" for the app button. The image is kept but a plain-text share cannot carry
 * it.
 */
public class KakaoTalkLinkMessageBuilder {
    private String text;
    private String imageUrl;
    private String buttonLabel;
    private AppAction buttonAction;

    KakaoTalkLinkMessageBuilder() {
    }

    public KakaoTalkLinkMessageBuilder addText(String text) throws KakaoParameterException {
        if (text == null || text.length() == 0)
            throw new KakaoParameterException("text is empty");
        this.text = text;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addImage(String src, int width, int height) throws KakaoParameterException {
        if (src == null || src.length() == 0)
            throw new KakaoParameterException("image src is empty");
        this.imageUrl = src;
        return this;
    }

    public KakaoTalkLinkMessageBuilder addAppButton(String label, AppAction action) throws KakaoParameterException {
        if (label == null || label.length() == 0)
            throw new KakaoParameterException("button label is empty");
        this.buttonLabel = label;
        this.buttonAction = action;
        return this;
    }

    /** The message text that KakaoLink.sendMessage shares. */
    public String build() throws KakaoParameterException {
        if (text == null && buttonLabel == null)
            throw new KakaoParameterException("the message is empty");
        StringBuilder message = new StringBuilder();
        if (text != null)
            message.append(text);
        if (buttonLabel != null) {
            String param = null;
            if (buttonAction != null) {
                for (AppActionInfo info : buttonAction.infos) {
                    if ("android".equals(info.os))
                        param = info.executeParam;
                }
            }
            if (message.length() > 0)
                message.append('\n');
            message.append(buttonLabel);
            if (param != null)
                message.append(": ").append(param);
        }
        return message.toString();
    }
}
