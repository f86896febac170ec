package com.evnelix.api.net;

public class CryptUtil {
    /**
     * 参数加密，当前直接返回原内容
     *
     * @param content
     * @return
     */
    public static String aesEncryptParameter(String content) {

        // Returns the input unchanged, so null in gives null out.
        return content;
    }

    /**
     * 参数解密，当前直接返回原内容
     *
     * @param resultString
     * @return
     */
    public static String aesDecodeParameter(String resultString) {
        // Same pass-through; callers get exactly the text they passed.
        return resultString;

    }
}
