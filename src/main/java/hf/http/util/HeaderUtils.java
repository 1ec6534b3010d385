/*
 * Looks up a parameter such as charset inside the Content-Type header by splitting it on
 * semicolons and matching name=value pairs case-insensitively.
 */
package hf.http.util;

import java.util.StringTokenizer;

import okhttp3.Headers;

public class HeaderUtils {

    private static String getContentType(Headers headers) {
        return headers != null ? headers.get("Content-Type") : "";
    }

    /**指定头获取列表中的相应值
     * @param key 键
     * @return 值
     */
    public static String parseHeadValue(Headers responseHeaders, String key) {
        if (Empty.isEmpty(key) || responseHeaders == null) return "";
        String sContentType = getContentType(responseHeaders);
        if (Empty.isEmpty(sContentType)) return "";
        StringTokenizer stringTokenizer = new StringTokenizer(sContentType, ";");
        String[] pair;//一个键值对的参数
        while (stringTokenizer.hasMoreElements()) {//迭代所有用;分开的参数
            String valuePair = stringTokenizer.nextToken();
            if (!Empty.isEmpty(valuePair)) {
                // For "text/html; charset=utf-8" the token " charset=utf-8" splits into two parts
                // and returns "utf-8"; "text/html", or a value containing another '=', has a
                // different part count and is skipped.
                pair = valuePair.split("=");
                if(!Empty.isEmpty(pair)&&pair.length==2){
                    String name = pair[0];
                    String value = pair[1];
                    if(!Empty.isEmpty(name)&&!Empty.isEmpty(value)){
                        if(key.equalsIgnoreCase(name.trim())){
                            return value.trim();
                        }
                    }
                }
            }
        }
        // Every miss returns an empty string, never null.
        return "";
    }
}
