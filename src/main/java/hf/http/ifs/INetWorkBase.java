package hf.http.ifs;

public interface INetWorkBase<T> {
    /**开始方法
     */
    void onStart();

    /**回调
     * @param obj 返回的数据
     * @param resCode 返回码
     */
    void onResponse(T obj, int resCode);

    /**错误回调
     * @param resCode 返回码
     * @param errorCode 错误码
     * @param message 错误信息
     */
    void onFailure(int resCode, int errorCode, String message);
}
