package hf.http.ifs;

public interface INet {
    /**判断网络是否连接
     * @return 是否连接
     */
    boolean isConnect();
}
