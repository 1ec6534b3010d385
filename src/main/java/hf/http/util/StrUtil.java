/*
 * Reads a whole stream into a String.
 */
package hf.http.util;

import java.io.InputStream;
import java.nio.charset.Charset;

import okio.BufferedSource;
import okio.Okio;

/**字符串操作
 * 
 */
public class StrUtil {

    /**读取整个流返回字符串，读完关闭流
     * @param inputStream 数据流
     * @param charset 编码类型，为空时用UTF-8
     * @return 流的内容，出错时为null
     */
    public static String getString(InputStream inputStream, String charset) {
        if (inputStream == null) return null;
        BufferedSource bufferedSource = null;
        try {
            bufferedSource = Okio.buffer(Okio.source(inputStream));
            // A null or empty charset falls back to UTF-8. An unknown charset name throws inside
            // the try, so the result is null.
            return bufferedSource.readString(Charset.forName(Empty.isEmpty(charset) ? "UTF-8" : charset));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure. bufferedSource is still null if wrapping the stream
            // threw.
            IO.closeQuietly(bufferedSource);
        }
        return null;
    }
}
