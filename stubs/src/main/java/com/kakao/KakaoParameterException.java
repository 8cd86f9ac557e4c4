// Stand-in for the Kakao SDK's com.kakao.KakaoParameterException (the Kakao SDK is not available;
// only the members this app uses).
package com.kakao;

/** A KakaoLink message part was missing or empty. */
public class KakaoParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public KakaoParameterException(String message) {
        super(message);
    }
}
