/*
 * Runs asynchronous string, stream, image and post requests through one shared ReqHttp4 and
 * combines them with a file cache chosen by CacheMode. Each public call builds a request, gets a
 * fresh random tag and an onStart call through firstHandle, and is then validated by checkAll.
 * After that, handleCacheByMode maps the mode to an order: answer from the cache, go to the
 * network, fall back to the cache on failure, or reuse the cache on a 304. Listeners are grouped
 * per url in htIBase, and only the first listener for a url starts a network call. onSuccess or
 * onError then removes the group and notifies every member with its own tag.
 */
package hf.http;

import hf.http.data.CacheMode;
import hf.http.data.ECode;
import hf.http.data.HeaderEntry;
import hf.http.ifs.INet;
import hf.http.ifs.INetWorkBase;
import hf.http.ifs.IRequestAsync;
import hf.http.request.BaseRequest;
import hf.http.request.ImageRequest;
import hf.http.request.InputStreamRequest;
import hf.http.request.StringRequest;
import hf.http.util.Empty;
import hf.http.util.FileUtil;
import hf.http.util.IO;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class FHttpRequest {
	private final String sEncryptionKey;
	private ReqHttp4 reqHttp4;
	private INet iNet; 
	/**
	 * Maps each url to its waiting listeners, each paired with the tag it was given at the start
	 * of its call; an entry lives from the first registration until onSuccess or onError pulls it.
	 */
	private Hashtable<String, Hashtable<IRequestAsync.IBase, Object>> htIBase;
	/**
	 * These orders say what follows the cache step: ORDER_NOTHING stops, and the other three start
	 * a network call, differing in how a failure or a 304 status is handled.
	 */
	private final int
		ORDER_NOTHING = 0, //nothing
		ORDER_NETWORK = 1, //request network
		ORDER_NETWORK_FAIL_CACHE = 2, //request network fail to read cache
		ORDER_NETWORK_NOT_MODIFIED_CACHE = 3;//request network statusCode is 304  to read cache
	
	/**
	 * Double-checked locking on the volatile mThis builds a single instance; once it exists, the
	 * key, INet and user agent passed to later calls are ignored.
	 */
	public static FHttpRequest getInstance(String key,INet iNet,String sAppendUserAgent){
		if (mThis == null) {
			synchronized(FHttpRequest.class) {
				if(mThis == null){
					mThis = new FHttpRequest(key,iNet,sAppendUserAgent);
				}
			}
		}
		return mThis;
	}

	private static volatile FHttpRequest mThis = null;

	private FHttpRequest(String key,INet iNet,String sAppendUserAgent) {
		this.reqHttp4 = new ReqHttp4(sAppendUserAgent);
		this.htIBase = new Hashtable();
		this.sEncryptionKey = key;
		this.iNet = iNet;
	}

	/**
	 * 将回调暂存到hashtable
	 */
	private synchronized <T> boolean putOnReqListener(String url, IRequestAsync.IBase<T> ibase, Object tag) {
		// Returns true only when this listener is the first for the url, which tells
		// handleCacheByMode to start the network call; later callers just join the map and are
		// answered by that same response. An empty url or a null listener registers nothing and
		// returns false.
		if ((!(Empty.isEmpty(url))) && (ibase != null)) {
			boolean returnResult = false;
			Hashtable htTmp = getOnReqListenerMap(url);
			if (htTmp == null) {
				htIBase.put(url, htTmp = new Hashtable());
				returnResult = true;
			}
			htTmp.put(ibase, tag);
		 	return returnResult;
		}
		return false;
	}

	/**
	 * 获取以url为key的map
	 */
	private <T> Hashtable<IRequestAsync.IBase, Object> getOnReqListenerMap(String url) {
		return (!(Empty.isEmpty(url))) ? htIBase.get(url) : null;
	}

	/**
	 * 取出以url为key的map
	 */
	private synchronized Hashtable<IRequestAsync.IBase, Object> pullOnReqListener(String url) {
		// Removing under the same lock as putOnReqListener means a listener arriving after the
		// response opens a new map and a new request instead of joining a group already answered.
		return (!(Empty.isEmpty(url))) ? htIBase.remove(url) : null;
	}
	
	public void reqString(String url,IRequestAsync.OnReqStringListener base) {
		// No cache path is given here, so the call only passes checkAll because
		// ONLY_REQUEST_NETWORK with a non-null listener accepts an empty path.
		reqString(url, "",base,CacheMode.ONLY_REQUEST_NETWORK);
	}

	public void reqString(String url, String abspath,IRequestAsync.OnReqStringListener base) {
		// With a cache path, strings default to REQUEST_NETWORK_BY_CACHE, which always goes to the
		// network and sends the stored Last-Modified value when it is still valid.
		reqString(url, abspath,base, CacheMode.REQUEST_NETWORK_BY_CACHE);
	}

	public void reqString(String url, String abspath,IRequestAsync.OnReqStringListener base, CacheMode mode) {
		// The final flag is true for every mode except ONLY_REQUEST_NETWORK.
		StringRequest request = new StringRequest(url, abspath,this.sEncryptionKey, mode != CacheMode.ONLY_REQUEST_NETWORK);
		reqBase(request, base, mode);
	}


	public void reqIO(String url,String abspath,IRequestAsync.OnReqIOListener base, CacheMode mode) {
		InputStreamRequest request = new InputStreamRequest(url, abspath, mode != CacheMode.ONLY_REQUEST_NETWORK);
		reqBase(request, base, mode);
	}

	public void postObject(String url, IRequestAsync.OnReqStringListener onReqStringListener,Map<String, ?> aPair){
		postObject(url,null,onReqStringListener,aPair, CacheMode.ONLY_REQUEST_NETWORK);
	}
	public void postObject(String url,String abspath,IRequestAsync.OnReqStringListener onReqStringListener,Map<String, ?> aPair,CacheMode mode){
		// The random uuid query makes every post url unique, so posts never join another caller's
		// listener map.
		StringRequest request = new StringRequest(uuidUrl(url),abspath, this.sEncryptionKey,BaseRequest.METHOD_POST, mode != CacheMode.ONLY_REQUEST_NETWORK);
		request.setPostMap(aPair);
		reqBase(request, onReqStringListener, mode);
	}

	private String uuidUrl(String url) {
		return url+(url != null && url.contains("?") ? "&" : "?")+"uuid="+UUID.randomUUID();
	}

	public void postObjectForm(String url, IRequestAsync.OnReqStringListener onReqStringListener,Map<String, ?> aPair){
		postObjectForm(url, null, CacheMode.ONLY_REQUEST_NETWORK, aPair,onReqStringListener);
	}
	
	public void postObjectForm(String url, String absPath, CacheMode mode, Map<String, ?> aPair,IRequestAsync.OnReqStringListener onReqStringListener){
		StringRequest request = new StringRequest(uuidUrl(url),absPath, this.sEncryptionKey,BaseRequest.METHOD_POST_FORM, mode != CacheMode.ONLY_REQUEST_NETWORK);
		request.setPostMap(aPair);
		reqBase(request, onReqStringListener, mode);
	}
	
	public void reqImg(String url,IRequestAsync.OnReqImgListener base){
		reqImg(url, "",base,CacheMode.ONLY_REQUEST_NETWORK);
	}
	
	public void reqImg(String url,String abspath,IRequestAsync.OnReqImgListener base){
		// With a cache path, images default to NONE_CACHE_REQUEST_NETWORK, so a parsable cached
		// file answers the call and no network request follows.
		reqImg(url, abspath,base,CacheMode.NONE_CACHE_REQUEST_NETWORK);
	}

	public void reqImg(String url, String abspath,IRequestAsync.OnReqImgListener base, CacheMode mode) {
		ImageRequest imgReq = new ImageRequest(url, abspath, (mode != CacheMode.ONLY_REQUEST_NETWORK));
		reqBase(imgReq, base, mode);
	}


	private <T> void reqBase(BaseRequest<T> request, IRequestAsync.IBase<T> base, CacheMode mode) {
		// The tag is created and onStart fired before validation, so a rejected call still sees
		// onStart followed by onFailure with the same tag.
		Object tag =firstHandle(base);

		if(checkAll(request,base,mode,tag)){
			handleCacheByMode(request, base, mode, tag);
		}
	}


	private <T> void handleCacheByMode(BaseRequest<T> request, IRequestAsync.IBase<T> base, CacheMode mode, Object tag) {
		String path = request.getPath();
		try {			
			String sLastModified = "",sCharset = "UTF-8";
			int iOrder = ORDER_NOTHING;
			
			switch (mode) {
			case REQUEST_NETWORK_FAILED_READ_CACHE:
				iOrder = ORDER_NETWORK_FAIL_CACHE;
			break;

			case REQUEST_NETWORK_NOT_MODIFIED_READ_CACHE:
				iOrder = ORDER_NETWORK_NOT_MODIFIED_CACHE;
				HeaderEntry heNotModified = new HeaderEntry(path);
				// The stored Last-Modified value is handed to the request only when the header
				// entry's recorded file time equals the file's current modification time;
				// otherwise an empty string is used.
				sLastModified = heNotModified.getFileLastModified() == FileUtil.fileLastModify(path)? heNotModified.getLastModified() : "";		
				sCharset = !Empty.isEmpty(heNotModified.getCharset()) ? heNotModified.getCharset() : "UTF-8";
			break;
			case REQUEST_NETWORK_BY_CACHE:
				iOrder = ORDER_NETWORK;
				HeaderEntry heReq = new HeaderEntry(path);
				sLastModified = heReq.getFileLastModified() == FileUtil.fileLastModify(path)? heReq.getLastModified() : "";		
				sCharset = !Empty.isEmpty(heReq.getCharset()) ? heReq.getCharset() : "UTF-8";
			break;
			case NONE_CACHE_REQUEST_NETWORK:
			case ONLY_READ_CACHE:
			case CACHE_THEN_REQUEST_NETWORK:
				// Example: CACHE_THEN_REQUEST_NETWORK with a parsable file calls onResponse with
				// isCache true and still sets ORDER_NETWORK, so the listener may get a second,
				// fresh response. NONE_CACHE_REQUEST_NETWORK stops after the cached answer and
				// goes to the network only when parsing gives null.
				if(FileUtil.isExists(path) != null){
					HeaderEntry heCache = new HeaderEntry(path);
					sLastModified = heCache.getFileLastModified() == FileUtil.fileLastModify(path)? heCache.getLastModified() : "";
					sCharset = !Empty.isEmpty(heCache.getCharset()) ? heCache.getCharset(): "UTF-8";
					T rtnT = request.parseResponse(sCharset, path);	
					if (base != null){
						if(rtnT != null){
							base.onResponse(rtnT, true, tag);
						}else if(mode == CacheMode.ONLY_READ_CACHE){
							base.onFailure(ECode.ERR_CODE_FILE, "文件错误", tag);
						}
					}
					if(mode == CacheMode.NONE_CACHE_REQUEST_NETWORK){
						if(rtnT == null){
							iOrder = ORDER_NETWORK;
						}else{
							iOrder = ORDER_NOTHING;
						}
					}else if(mode == CacheMode.ONLY_READ_CACHE){
						iOrder = ORDER_NOTHING;
					}else{
						iOrder = ORDER_NETWORK;
					}
				} else if(mode == CacheMode.ONLY_READ_CACHE){
					if (base != null){
						base.onFailure(ECode.ERR_CODE_FILE, "文件错误", tag);
					}
					iOrder = ORDER_NOTHING;
				}else{
					iOrder = ORDER_NETWORK;
				}
			break;
			case ONLY_REQUEST_NETWORK:
				iOrder = ORDER_NETWORK;
			break;
			}			
			if(iOrder == ORDER_NOTHING){
				return;
			}
			// Only the first caller for the url goes further; when offline the failure path still
			// runs, so ORDER_NETWORK_FAIL_CACHE can still answer from the cache.
			if(putOnReqListener(request.getUrl(), base,tag)){
				if(isNetConnect()){
					request.setLastModified(sLastModified);	
					remainingHandle(base,request,iOrder,sCharset);
				}else{
					handleFailure(iOrder, request, ECode.ERR_CODE_NONETWORK, ECode.ERR_CODE_NONETWORK, "网络未连接误");
				}	
			}		
			
		} catch (Exception e) {
			// Any exception raised here is printed and not reported to the listener.
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the outcome in an INetWorkBase and sends the request by method: POST, form POST, or
	 * the default request. Each outcome ends in onSuccess, onError or handleFailure, which notify
	 * the whole group for the url.
	 */
	private <T> void remainingHandle(final IRequestAsync.IBase<T> base, final BaseRequest<T> request, final int iOrder,final String sCharset) {

		try {
			INetWorkBase<T> nb = new INetWorkBase<T>() {
				@Override
				public void onStart() {

				}
				@Override
				public void onResponse(T t, int code) {
					int iErr = ECode.HTTP_CODE_SUCCESS;
					boolean isCache = false;
					String sErr = "NA";
					// On a 304, only ORDER_NETWORK_NOT_MODIFIED_CACHE reads the cached file and
					// reports it with isCache true; other orders report success with whatever
					// value the network layer passed.
					if (code == 304) {
						if (iOrder == ORDER_NETWORK_NOT_MODIFIED_CACHE) {
							InputStream i = IO.readToInputStream(request.getPath());
							if (i == null) {
								iErr = ECode.ERR_CODE_FILE;
								sErr = "文件错误";
							} else {
								isCache = true;
								try {
									t = request.parseResponse(sCharset, i, true);									
									if(t == null){
										iErr = ECode.ERR_CODE_FILE;
										sErr = "文件错误";
									} 
								} catch (Exception e) {
									iErr = ECode.ERR_CODE_FILE;
									sErr = "文件错误";
								}

							}
						}else{
							iErr = ECode.HTTP_CODE_SUCCESS;
						}	
					} else {
						// A non-304 status with no parsed value is reported as ERR_CODE_IO.
						if(t == null){
							iErr = ECode.ERR_CODE_IO;
							sErr = "服务器出错";
						}	
					}
					switch(iErr){
						case ECode.HTTP_CODE_SUCCESS:
							onSuccess(request.getUrl(), t, isCache);
						break;
						default:
							onError(request.getUrl(), iErr, sErr);
						break;
					}
					
				}
				
				@Override
				public void onFailure(int code, int errorCode, String msg) {
					handleFailure(iOrder, request, code, errorCode, msg);
				}
			};
			
			switch(request.getMethod()){
			case BaseRequest.METHOD_POST:
				reqHttp4.postObject(request, nb, request.getPostMap());
				break;
			case BaseRequest.METHOD_POST_FORM:
				reqHttp4.postObjectForm(request, nb, request.getPostMap());
				break;
			default:
				reqHttp4.reqBase(request, nb);
			}
		}catch(Exception e){
			e.printStackTrace();
		}			
	}



	/**
	 * For ORDER_NETWORK_FAIL_CACHE, a parsable cached file turns the failure into a success with
	 * isCache true; otherwise the original errorCode and message go to every listener for the url.
	 */
	private <T> void handleFailure(int iOrder,BaseRequest<T> request, int code, int errorCode, String msg) {
		T t = null;
		int iErr = errorCode;
		if (iOrder == ORDER_NETWORK_FAIL_CACHE) {
			InputStream i = IO.readToInputStream(request.getPath());
			if (i != null) {					
				HeaderEntry heCache = new HeaderEntry(request.getPath());
				String sCharset = !Empty.isEmpty(heCache.getCharset()) ? heCache.getCharset(): "UTF-8";
				try {
					t = request.parseResponse(sCharset, i, true);
					if (t != null) {
						iErr = ECode.HTTP_CODE_SUCCESS;
					}
				}catch (Exception e) {}
			}
		}			
		if(iErr != ECode.HTTP_CODE_SUCCESS){
			onError(request.getUrl(), errorCode, msg);
		}else{
			onSuccess(request.getUrl(), t, true);
		} 
		
	}
	
	/**
	 * Pulls the url's group first so no later response can reach it again, then calls onResponse
	 * on each listener with its own tag.
	 */
	private <T> void onSuccess(String url, T t, boolean isCache) {
		Hashtable htIBase = pullOnReqListener(url);
		if (!(Empty.isEmpty(htIBase))) {
			Iterator iter = htIBase.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<IRequestAsync.IBase<T>, Object> entrys = (Map.Entry) iter.next();
				IRequestAsync.IBase<T> base = entrys.getKey();		
				if (base != null) {
					base.onResponse(t, isCache, entrys.getValue());
				}
			}
			htIBase.clear();
		}
	}
	
	/**
	 * Mirrors onSuccess for failures, passing each listener the same code and message along with
	 * its own tag.
	 */
	private void onError(String url,int errorCode, String msg) {
		Hashtable htIBase = pullOnReqListener(url);
		if (!(Empty.isEmpty(htIBase))) {
			Iterator iter = htIBase.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<IRequestAsync.IBase, Object> entrys = (Map.Entry) iter.next();
				IRequestAsync.IBase base = entrys.getKey();
				if (base != null) {
					base.onFailure(errorCode,msg, entrys.getValue());
				}
			}
			htIBase.clear();
		}
		
	}

	/**
	 * Fails when the request or url is missing, or when the path is empty unless the mode is
	 * ONLY_REQUEST_NETWORK and a listener exists. A failed check reports ERR_CODE_PARAMS to the
	 * listener if there is one.
	 */
	private <T> boolean checkAll(BaseRequest<T> request,IRequestAsync.IBase<T> base,CacheMode mode,Object tag){
		boolean checkResult = true;	
		if (request == null 
			|| Empty.isEmpty(request.getUrl()) 
			|| (Empty.isEmpty(request.getPath())&& (base == null || mode != CacheMode.ONLY_REQUEST_NETWORK))) {
			checkResult = false;
		}
		if ((!checkResult) && (base != null)) {
			base.onFailure(ECode.ERR_CODE_PARAMS, "参数错误", tag);
		}
		return checkResult;
	}
	
	private <T> void onStart(IRequestAsync.IBase<T> base, Object tag) {
		if (base != null)
			base.onStart(tag);
	}
	
	private <T> Object firstHandle(IRequestAsync.IBase<T> base){
		UUID uuid = initTag();
		onStart(base, uuid);
		return uuid;
	}

	private UUID initTag() {
		return UUID.randomUUID();
	}

	private boolean isNetConnect(){
		// Without an INet, every call is treated as connected.
		return this.iNet != null ? this.iNet.isConnect() : true;
	}


}
