/*
 * Stores cache metadata for one cached file in a metadata file at path + ".0": the HTTP
 * Last-Modified value, the cached file's own modification time and its charset. The three-argument
 * constructor captures fresh values for writeTo to save. The path-only constructor reads a saved
 * metadata file back and leaves fields unset when that file is missing or malformed. The text
 * format is three fields joined by "&".
 */
package hf.http.data;

import hf.http.util.Empty;
import hf.http.util.FileUtil;
import hf.http.util.IO;

/**
 * 用于http的缓存数据
 */
public class HeaderEntry {

    private String sFilePath;

    private String sLastModified;
    /**
     * Stays -1 when the reading constructor finds no parseable time.
     */
    private long lFileLastModified = -1;
    private String sCharset;

    /**
     * @param lastModified http 头字段
     */
    public HeaderEntry(String lastModified, String charset, String path) {
        sFilePath = path + DR.ENTRY_METADATA;
        sLastModified = !Empty.isEmpty(lastModified) ? lastModified : "";
        sCharset = !Empty.isEmpty(charset) ? charset : DR.UTF_8;
        lFileLastModified = FileUtil.fileLastModify(path);
    }

    /**
     * Expects "lastModified&fileTime&charset", for example "abc&1234&UTF-8" gives "abc", 1234 and
     * "UTF-8". With fewer than three fields nothing is set, so both strings stay null and the time
     * stays -1.
     */
    public HeaderEntry(String path) {
        try {
            sFilePath = path + DR.ENTRY_METADATA;
            String msg = IO.read(sFilePath);
            if (!Empty.isEmpty(msg)) {
                String[] strings = msg.split("&");
                if (!Empty.isEmpty(strings) && strings.length > 2) {
                    sLastModified = !Empty.isEmpty(strings[0]) ? strings[0] : "";
                    if (!Empty.isEmpty(strings[1]))
                        try {
                            lFileLastModified = Long.parseLong(strings[1]);
                        } catch (NumberFormatException exc) {
                            exc.printStackTrace();
                        }
                    sCharset = !Empty.isEmpty(strings[2]) ? strings[2] : DR.UTF_8;
                }
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
    }

    public boolean writeTo() {
        if (Empty.isEmpty(sFilePath)) {
            return false;
        }

        try {
            // The fields are written in the order the reading constructor expects, so
            // Last-Modified and charset must not contain "&" for a read to give back the same
            // values.
            String msg = sLastModified + "&" + lFileLastModified + "&" + sCharset;
            return IO.write(sFilePath, msg);
        } catch (Exception ext) {
            ext.printStackTrace();
        }
        return false;
    }

    public String getLastModified() {
        return sLastModified;
    }

    public long getFileLastModified() {
        return lFileLastModified;
    }

    public String getCharset() {
        return sCharset;
    }
}
