package hf.http.data;

/**
 * error_code
 */
public class ECode {

    /**
     * {@value}
     */
    public static final int HTTP_CODE_SUCCESS = 200;
    /**
     * 参数错误
     * {@value}
     */
    public static final int ERR_CODE_PARAMS = -1;
    /**
     * 网络请求出错，服务器出错
     * {@value}
     */
    public static final int ERR_CODE_IO = -2;
    /**
     * 文件处理错误
     * {@value}
     */
    public static final int ERR_CODE_FILE = -3;
    /**
     * 网络连接错误
     * {@value}
     */
    public static final int ERR_CODE_NONETWORK = -4;

}
