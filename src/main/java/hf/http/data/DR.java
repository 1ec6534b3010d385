/*
 * Holds shared string constants: HTTP header names for conditional requests, the metadata file
 * suffix and the default charset name.
 */
package hf.http.data;

/**
 * data_request
 */
public class DR {
    public static final String HEAD_KEY_IF_MODIFIED_SINCE = "If-Modified-Since"; // 客户端一般会发送一个 If-Modified-Since 报头
    public static final String HEAD_KEY_LAST_MODIFIED = "Last-Modified"; // If-Modified-Since 和 Last-Modified，这两个 HTTP 首部在缓存控制中扮演一个重要的角色
    public static final String HEAD_KEY_CONTENT_TYPE = "Content-Type"; // 内容类型
    public static final String HEAD_KEY_USER_AGENT = "User-Agent"; // 浏览器身份标识
    public static final String HEAD_KEY_CHARSET = "charset"; // 编码
    public static final String HEAD_KEY_CONTENT_LENGTH = "Content-Length"; // 数据长度

    /**
     * Appended to a cache file path to name its metadata file; HeaderEntry turns "data/x" into
     * "data/x.0".
     */
    public static final String ENTRY_METADATA = ".0";

    public static final String UTF_8 = "UTF-8";
}
