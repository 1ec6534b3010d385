/*
 * Yields sPath when the body was saved and an empty string instead of null when it was not;
 * reading back just returns the given path.
 */
package hf.http.request;

import java.io.InputStream;

public class InputStreamRequest extends BaseRequest<String> {
	public InputStreamRequest(String sUrl, String sPath, boolean needSave) {
		super(sUrl, sPath,needSave);
	}

	@Override
	public String parseResponse(String charset, InputStream inputStream, boolean needSuccess) throws Exception {
		return needSuccess?sPath:"";
	}

	@Override
	public String parseResponse(String charset, String sPath) throws Exception {
		return sPath;
	}
}
