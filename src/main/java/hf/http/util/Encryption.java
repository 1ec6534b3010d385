/*
 * AES in ECB mode with PKCS5 padding, keyed by the bytes of the given string; encrypt turns text
 * into an uppercase hex string of the ciphertext and decrypt reverses it. A fresh Cipher is built
 * for every call, and every failure is printed and returned as null rather than thrown.
 */
package hf.http.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**AES算法的加密与解密
 * 
 */
public class Encryption {
	final String HEX = "0123456789ABCDEF";
	final String ALGORITHM_AES = "AES";
	final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	SecretKeySpec sks;
	
	/**
	 * Key bytes come from the platform default charset; AES accepts only 16, 24 or 32 byte keys,
	 * otherwise cipher init fails and the calls return null.
	 */
	public Encryption(String key) {
		sks = new SecretKeySpec(key.getBytes(), ALGORITHM_AES);
	}
	
	private Cipher getEncrypt(){
		Cipher cipherEncrypt;
		try {
			cipherEncrypt = Cipher.getInstance(TRANSFORMATION);
			cipherEncrypt.init(Cipher.ENCRYPT_MODE, sks);
			return cipherEncrypt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private Cipher getDecrypt(){
		Cipher cipherDecrypt;
		try {
			cipherDecrypt = Cipher.getInstance(TRANSFORMATION);
			cipherDecrypt.init(Cipher.DECRYPT_MODE, sks);
			return cipherDecrypt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**加密
	 * @param content 要加密的内容
	 * @return 加密这个内容得到的结果
	 */
	public String encrypt(String content) {
		return encrypt(content,"UTF-8");
	}
	
	/**加密
	 * @param content 要加密的内容
	 * @return 加密这个内容得到的结果
	 */
	public String encrypt(String content,String charset) {
		try {
			byte[] msg = content.getBytes( Empty.isEmpty(charset)?"UTF-8":charset);
			if (isEmpty(msg)) {
				return null;
			}
			// A null cipher from a failed init throws here and ends in null; padding rounds up to
			// 16-byte blocks, so 5 bytes of text become 16 bytes, 32 hex characters.
			byte[] encode = getEncrypt().doFinal(msg);
			if (isEmpty(encode)) return null;
			return byte2Hex(encode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**解密
	 * @param hex 要解密的内容
	 * @return 解密这个内容得到的结果
	 */
	public String decrypt(String hex) {
		return decrypt(hex,"UTF-8");
	}
	
	/**解密
	 * @param hex 要解密的内容
	 * @return 解密这个内容得到的结果
	 */
	public String decrypt(String hex,String charset) {
		try {
			byte[] msg = hex2byte(hex);
			if (isEmpty(msg)) {
				return null;
			}
			byte[] decode = getDecrypt().doFinal(msg);
			if (isEmpty(decode)) return null;
			return new String(decode,Empty.isEmpty(charset)?"UTF-8":charset);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private String byte2Hex(byte[] encode) {
		return toHex(encode);
	}

	private byte[] hex2byte(String hex) {
		return toByte(hex);
	}
	
	public boolean isEmpty(byte[] content){
		if (content==null || content.length <= 0) {
			return true;
		}
		return false;
	}
	
	public boolean isEmpty(String content){
		if (content==null || content.length() <= 0) {
			return true;
		}
		return false;
	}

	public byte[] toByte(String hexString) {
		if (isEmpty(hexString))
			return null;
		// Characters are read in pairs; an odd trailing character is ignored, and a single
		// character gives length 0 and null.
		int len = hexString.length()/2;
		if(len<=0)
			return null;
		byte[] result = new byte[len];
		try {
			for (int i = 0; i < len; i++) {
				// For example "AB" parses to 171, stored as byte -85; a non-hex pair throws and
				// the whole result is null.
				result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2),16).byteValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}

	public String toHex(byte[] buf) {
		if (isEmpty(buf))
			return null;
		StringBuffer result = new StringBuffer(2*buf.length);
		for (byte b : buf) {
			appendHex(result, b);
		}
		return result.toString();
	}

	private void appendHex(StringBuffer sb, byte b) {
		// High nibble then low nibble, masked so negative bytes work: -85 gives 10 and 11, that is
		// "AB".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
	}
}
