/*
 * Null-or-empty checks: each overload returns true for null or for a length or size of zero.
 */
package hf.http.util;

import java.util.Map;

/**判断是否为空: null 或长度为0
 * 
 */
public class Empty {

    public static boolean isEmpty(String content) {
        return content == null || content.length() <= 0;
    }

    public static boolean isEmpty(Object[] content) {
        return content == null || content.length <= 0;
    }

    public static boolean isEmpty(byte[] content) {
        return content == null || content.length <= 0;
    }

    public static boolean isEmpty(Map<?, ?> content) {
        return content == null || content.size() <= 0;
    }
}
