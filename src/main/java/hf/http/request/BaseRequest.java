/*
 * Turns an OkHttp response into a typed result, optionally saving the body to sPath first.
 * parseResponse(Response) collects content length, Last-Modified and charset, lets handleSave
 * write the body, then calls the subclass's stream-based parseResponse. Because saving consumes
 * the body, that call gets a null stream whenever needSave is set, so subclasses answer from the
 * save result or from values kept while saving.
 */
package hf.http.request;

import hf.http.util.Empty;
import hf.http.util.HeaderUtils;
import hf.http.util.IO;

import java.io.InputStream;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**具体的执行请求
 * 
 */
public abstract class BaseRequest<T> extends FRequest<T> {
	public static final int METHOD_GET = 0;
	public static  final  int METHOD_POST = 1;
	public static  final  int METHOD_POST_FORM = 2;
	String sPath;//保存地址
	String sUrl;//url
	boolean needSave;//是否保存数据
	int iMethod = METHOD_GET;
	String sLastModified;
	Map<String, ?> postMap;

	public BaseRequest(String sUrl, String sPath, boolean needSave) {
		this(sUrl, sPath, METHOD_GET, needSave);
	}

	public BaseRequest(String sUrl,String sPath,int method,boolean needSave) {
		this.sUrl = sUrl;
		this.sPath = sPath;
		this.needSave = needSave;
		this.iMethod = method;
	}

	/**
	 * Called with a null stream when needSave is true, since handleSave has already consumed it;
	 * needSuccess reports whether saving succeeded.
	 */
	public abstract T parseResponse(String charset,InputStream inputStream,boolean needSuccess)throws Exception;

	public abstract T parseResponse(String charset,String sPath)throws Exception;
	
	/**
	 * Subclasses may override this to save in another form; its result becomes needSuccess.
	 */
	public boolean handleSave(InputStream inputStream,long length,String charset,String lastModified)throws Exception{
		return writeToFile(inputStream,length,lastModified,charset);
	}

	@Override
	public T parseResponse(Response response) throws Exception {
		boolean needSuccess = false;//保存流是否完成
		InputStream inputStream = null;
		long contentLength = 0;
		Headers headers;
		ResponseBody body;
		String charset = null;
		if(response==null) return null;
		try {
			body = response.body();
			if(body == null) return null;
			inputStream = body.byteStream();
			if(inputStream == null) return null;
			headers = response.headers();
			contentLength = body.contentLength();
			sLastModified = headers!=null?headers.get("Last-Modified"):"";
			charset = HeaderUtils.parseHeadValue(headers,"charset");
			// Any missing value triggers one retry against the network response headers, which
			// OkHttp leaves null when the response came only from cache.
			if((contentLength<=0||Empty.isEmpty(sLastModified)||Empty.isEmpty(charset))){
				headers = response.networkResponse() != null ? response.networkResponse().headers() : null;
				if (headers != null) {
					if (contentLength <= 0) {
						String sTemp = headers.get("Content-Length");
						if (!Empty.isEmpty(sTemp)){
							try {
								contentLength = Long.parseLong(sTemp);
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}
					if (Empty.isEmpty(sLastModified)) {
						sLastModified = headers.get("Last-Modified");
					}
					if(Empty.isEmpty(charset)){
						charset = HeaderUtils.parseHeadValue(headers,"charset");
						// UTF-8 is only defaulted here, so with no network headers charset may
						// stay empty.
						charset = Empty.isEmpty(charset) ? "UTF-8" : charset;
					}
				}
			}
			// A 304 is never saved, so needSuccess is false; e.g. needSave true with code 200
			// writes to sPath and needSuccess is the write result.
			needSuccess = needSave ? (response.code() != 304 ? handleSave(inputStream, contentLength, charset, sLastModified) : false) : false;
			return parseResponse(charset, needSave ? null : inputStream, needSuccess);
		} catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public void setLastModified(String lastModified) {
		this.sLastModified = lastModified;
	}
	
	public void setPostMap(Map<String, ?> postMap) {
		this.postMap = postMap;
	}
	
	public String getLastModified() {
		return sLastModified;
	}

	public String getUrl() {
		return sUrl;
	}

	public String getPath() {
		return sPath;
	}

	public int getMethod() {
		return iMethod;
	}

	public Map<String, ?> getPostMap() {
		return postMap;
	}

	private boolean writeToFile(InputStream inputStream,long size,String sLastModified,String sCharset) {
		return IO.saveFile(sPath,inputStream,size,sLastModified,sCharset);
	}
}
