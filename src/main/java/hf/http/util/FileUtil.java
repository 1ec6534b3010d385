/*
 * Small file helpers: isExists returns a File only for an existing, readable path, and
 * fileLastModify reports its modification time or 0 when isExists finds nothing.
 */
package hf.http.util;

import java.io.File;

/**文件操作
 * 
 */
public class FileUtil {
    public final static String SEPARATOR = File.separator;//文件分割

    public static File isExists(String abspath){
        try {
            if(Empty.isEmpty(abspath))  return null;
            File file = new File(abspath);
            if (file.exists()&&file.canRead()) return file;
            return null;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static long fileLastModify(String filename) {
        File file = isExists(filename);
        return file == null?0:file.lastModified();
    }
}
