/*
 * File reading and writing over Okio, used to cache response bodies. Each write goes to a sibling
 * temp file with a ".hf" suffix, creating parent directories first, and only a complete temp file
 * is renamed onto the target. Strings can be encrypted to hex with Encryption on write and
 * decrypted on read with the same key. saveFile writes the data and then records Last-Modified,
 * charset and path through HeaderEntry.writeTo. Errors are printed and reported as null or false.
 */
package hf.http.util;

import hf.http.data.HeaderEntry;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

/**文件操作
 * 
 */
public class IO {

    /**读取文件返回字符串
     * @param filename 文件名
     * @return 文件内容
     */
    public static String read(String filename){
        return read(filename,null,null);
    }

    /**读取文件返回字符串
     * @param filename 文件名
     * @param charset 编码类型
     * @return 文件内容
     */
    public static String read(String filename,String charset){
        return read(filename,charset,null);
    }

    /**读取文件返回字符串
     * @param filename 文件名
     * @param charset 编码类型
     * @param key 解密密钥
     * @return 文件内容
     */
    public static 	String read(String filename,String charset,String key){
        // Returns null for an empty name, a missing file or any read error.
        if(Empty.isEmpty(filename))	return null;
        BufferedSource bufferedSource = null;
        try{
            File file = new File(filename);
            bufferedSource = Okio.buffer(Okio.source(file));
            // The file is read as UTF-8 when charset is empty, and Encryption also falls back to
            // UTF-8 for an empty charset, so both sides agree.
            String msg = bufferedSource.readString(Charset.forName(Empty.isEmpty(charset)?"UTF-8":charset));
            // With a key the whole file is taken as the hex text written by write, and a failed
            // decryption yields null.
            msg = !Empty.isEmpty(key)?(new Encryption(key).decrypt(msg, charset)):msg;
            return msg;
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(bufferedSource);
        }
        return null;
    }

    /**读取文件返回byte[]
     * @param filename 文件名
     * @return	byte[] 读取的内容 为byte[]
     */
    public static byte[] readToBytes(String filename){
        if(Empty.isEmpty(filename))	return null;
        BufferedSource bufferedSource = null;
        try{
            File file = new File(filename);
            bufferedSource = Okio.buffer(Okio.source(file));
            return bufferedSource.readByteArray();
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(bufferedSource);
        }
        return null;
    }

    public static 	InputStream readToInputStream(String filename){
        if(Empty.isEmpty(filename))	return null;
        BufferedSource bufferedSource = null;
        try{
            File file = new File(filename);
            bufferedSource = Okio.buffer(Okio.source(file));
            byte[] bytes = bufferedSource.readByteArray();
            // An empty file gives null rather than an empty stream.
            if(Empty.isEmpty(bytes)) return null;
            return new ByteArrayInputStream(bytes);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(bufferedSource);
        }
        return null;
    }

    /**直接写到文件
     *
     * @param filename 文件名
     * @param msg 内容
     * @return 是否写入文件成功 true:成功
     */
    public static boolean write(String filename,String msg){
        return write(filename,msg,null);
    }

    public static boolean write(String filename,String msg,String key){
        return write(filename,msg,"UTF-8",key);
    }

    /**直接写到文件
     * @param filename 文件名
     * @param msg 字符串
     * @param charset 编码类型
     * @return 是否写入文件成功 true:成功
     */
    public static boolean write(String filename,String msg,String charset,String key){
        // A null msg is rejected; an empty charset means UTF-8 both for encryption and for the
        // bytes written.
        if (Empty.isEmpty(filename) || msg == null) return false;
        BufferedSink bufferedSink = null;
        try{
            if(!mkdirs(filename)) return false;

            String filetmp = filename + ".hf";
            File temp = new File(filetmp);
            bufferedSink = Okio.buffer(Okio.sink(temp));
            // With a key the encrypted hex string is written, which read decodes with the same
            // key; if encryption returns null this throws and the method returns false.
            bufferedSink.writeString(Empty.isEmpty(key)?msg:new Encryption(key).encrypt(msg, charset), Charset.forName(Empty.isEmpty(charset)?"UTF-8":charset));
            bufferedSink.flush();
            // Renaming only after the flush keeps a partly written file from replacing the target;
            // a failed rename leaves the temp file in place.
            return temp.renameTo(new File(filename));
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(bufferedSink);
        }
        return false;
    }

    /**直接写到文件
     * @param filename 文件名
     * @param inputStream 要写的数据流
     * @return 是否写入文件成功 true:成功
     */
    public static boolean write(String filename,InputStream inputStream,long size){
        if (Empty.isEmpty(filename) || inputStream==null) return false;
        BufferedSource bufferedSource = null;
        Sink sink = null;
        try{
            if(!mkdirs(filename)) return false;
            String filetmp = filename + ".hf";
            File temp = new File(filetmp);
            bufferedSource = Okio.buffer(Okio.source(inputStream));
            // The sink is closed right away so temp.length() below sees every byte.
            bufferedSource.readAll(sink = Okio.sink(temp));
            sink.close();
            // With a known size the lengths must match, e.g. 1024 expected but 1000 written
            // returns false; with size 0 or less any non-empty file is accepted.
            if(size > 0 && size == temp.length() || (size <= 0 && temp.length() > 0)){
                return temp.renameTo(new File(filename));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            try {
                // The caller's stream is closed here whether or not the write succeeded.
                inputStream.close();
            }catch (Exception e){}
            closeQuietly(bufferedSource);
            closeQuietly(sink);
        }
        return false;
    }

    /**直接写到文件
     *
     * @param filename 文件名
     * @param responseBody 要写的内容
     * @return 是否写入成功 true:成功
     */
    public static boolean write(String filename,byte[] responseBody){
        if (Empty.isEmpty(filename) || Empty.isEmpty(responseBody)) return false;
        BufferedSink bufferedSink = null;
        try{
            if(!mkdirs(filename)) return false;
            String filetmp = filename + ".hf";
            File temp = new File(filetmp);
            bufferedSink = Okio.buffer(Okio.sink(temp));
            bufferedSink.write(responseBody);
            bufferedSink.flush();
            // Only a file whose length equals the array length is moved into place.
            if(responseBody.length ==temp.length()){
                return temp.renameTo(new File(filename));
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally{
            closeQuietly(bufferedSink);
        }
        return false;
    }

    private static boolean mkdirs(String filename) {
        // A name without a separator needs no directory; otherwise the parent path is created when
        // missing, and false means it could not be.
        if (filename.lastIndexOf(FileUtil.SEPARATOR) < 0) return true;
        File dirfile = new File(filename.substring(0, filename.lastIndexOf(FileUtil.SEPARATOR)));
        if((!dirfile.exists())&&(!dirfile.mkdirs())) return false;
        return true;
    }

    /**
     * Close errors are printed and swallowed so cleanup in finally blocks never throws.
     */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**文件最后修改时间
     * @param filename 文件名
     * @return 最后修改时间，文件不存在或不可读时为0
     */
    public static long fileLastModify(String filename) {
        File file = isExists(filename);
        return file == null?0:file.lastModified();
    }

    public static File isExists(String filename){
        try {
            if(Empty.isEmpty(filename))	return null;
            File file = new File(filename);
            if (file.exists()&&file.canRead()) return file;
            return null;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**保存到文件
     * @param inputStream 要保存的数据流
     * @return 是否保存成功
     */
    public static boolean saveFile(String sPath,InputStream inputStream, long length, String sLastModified, String sCharset) {
        // Metadata is written only after the data write succeeded; this overload also needs a
        // non-null stream and passes length on as the expected size.
        if(inputStream != null && (!Empty.isEmpty(sPath)) && write(sPath, inputStream, length)){//可以写
            HeaderEntry headerEntry =  new HeaderEntry(sLastModified, sCharset, sPath);
            headerEntry.writeTo();
            return true;
        }
        return false;
    }

    /**保存字符串到文件
     * @param message 要保存的字符串
     * @return 是否保存成功
     */
    public static boolean saveFile(String sPath,String message, String sLastModified, String sCharset) {
        // Unlike write, an empty message is refused; the string is saved without a key, so any
        // encryption must already be applied by the caller.
        if ((!Empty.isEmpty(message)) && (!Empty.isEmpty(sPath)) && write(sPath, message, sCharset, null)) {//可以写
            HeaderEntry headerEntry =  new HeaderEntry(sLastModified,sCharset,sPath);
            headerEntry.writeTo();
            return true;
        }
        return false;
    }
}
