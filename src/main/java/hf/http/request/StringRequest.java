/*
 * Text request: when saving, handleSave reads the whole body into message and writes it to sPath,
 * encrypted to hex with sEncryptionKey when a key is set, and parseResponse then returns message.
 * Without saving the body is read straight from the stream; reading a saved file back decrypts
 * with the same key.
 */
package hf.http.request;

import hf.http.util.Empty;
import hf.http.util.Encryption;
import hf.http.util.IO;
import hf.http.util.StrUtil;

import java.io.InputStream;

public class StringRequest extends BaseRequest<String> {
	private String message;
	private String sEncryptionKey;
	
	public StringRequest(String sUrl, String sPath, String key,boolean needSave) {
		this(sUrl,sPath,key,METHOD_GET,needSave);
	}
	
	public StringRequest(String sUrl, String sPath, String key,int method,boolean needSave) {
		super(sUrl, sPath,method,needSave);
		this.sEncryptionKey = key;
	}

	@Override
	public String parseResponse(String charset, InputStream inputStream, boolean needSuccess) throws Exception {
		return inputStream == null?message:(!Empty.isEmpty(sEncryptionKey)&&needSave?new Encryption(sEncryptionKey).decrypt(StrUtil.getString(inputStream,charset), charset):StrUtil.getString(inputStream,charset));
	}
	

	@Override
	public boolean handleSave(InputStream inputStream, long length,String charset,String lastModified) {
		// message is only assigned here, so on a 304 it keeps any earlier value, null on first
		// use.
		message = StrUtil.getString(inputStream,charset);
		return IO.saveFile(sPath,Empty.isEmpty(sEncryptionKey)?message:new Encryption(sEncryptionKey).encrypt(message, charset),lastModified,charset);
	}

	@Override
	public String parseResponse(String charset, String sPath) throws Exception {
		if (!Empty.isEmpty(sPath)){
			return IO.read(sPath,charset,sEncryptionKey);
		}
		return null;
	}
}
