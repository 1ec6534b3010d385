/*
 * Request whose result is the save path sPath when the body was written there, otherwise null; a
 * saved path is returned unchanged on read-back.
 */
package hf.http.request;

import java.io.InputStream;

public class ImageRequest extends BaseRequest<String> {
	public ImageRequest(String sUrl, String sPath, boolean needSave) {
		super(sUrl, sPath, needSave);
	}

	@Override
	public String parseResponse(String charset, InputStream inputStream, boolean needSuccess) throws Exception {
		return needSuccess?sPath:null;
	}

	@Override
	public String parseResponse(String charset, String sPath) throws Exception {
		return sPath;
	}
}
