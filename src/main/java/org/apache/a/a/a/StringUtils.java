package org.apache.a.a.a;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * 将字节数组转换为字符串.
 */
public class StringUtils {

    /**
     * 构造一个新的字符串，通过解码指定的数组的字节。
     *
     * @param bytes 要解码的字节
     * @return 新构造的字符串，或者{@code null}如果{@code bytes}是null.
     */
    public static String newStringUtf8(final byte[] bytes) {
        // This delegates with the charset held in StandardCharsets.UTF_8; a null array yields null rather than an
        // exception.
        return newString(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 构造一个新的字符串，通过解码指定的数组的字节使用指定的字符集。
     *
     * @param bytes 待解码的字节
     * @param charset 要使用的字符集
     * @return 新构造的字符串
     */
    private static String newString(final byte[] bytes, final Charset charset) {
        // String(byte[], Charset) replaces malformed input rather than throwing, so no decoding
        // exception has to be handled.
        return bytes == null ? null : new String(bytes, charset);
    }

}
