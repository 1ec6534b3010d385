package hf.http.ifs;

public class IRequestAsync {
	public interface IBase<T> {
		/**开始方法
		 * @param tag 执动请求set进来的tag
		 */
		public void onStart(Object tag);

		/**请求响应回调
		 * @param obj 返回的数据
		 * @param ifCache 是否为缓存,true:为缓存
		 * @param tag 执动请求set进来的tag
		 */
		public void onResponse(T obj, boolean ifCache, Object tag);

		/**错误回调
		 * @param errorCode 错误码
		 * @param msg 错误信息
		 * @param tag 执动请求set进来的tag
		 */
		public void onFailure(int errorCode, String msg, Object tag);
	}

	public interface OnReqStringListener extends IBase<String> {

	}

	public interface OnReqIOListener extends IBase<String> {

	}

	public interface OnReqImgListener extends IBase<String> {

	}
}
