/*
 * Declares how a request converts an OkHttp Response into its result T.
 */
package hf.http.request;

import okhttp3.Response;

public abstract class FRequest<T> {
	public abstract T parseResponse(Response response)throws Exception;
}
