package hf.http;

import java.io.InputStream;

import okhttp3.Headers;

/**
 * Listener types sharing IBase, so each one has onStart and onFailure(code, message) alongside its
 * own onResponse signature.
 */
public class Async {

    public interface OnPostListener extends IBase {
        void onPostOk(String paramString);
    }

    public static interface OnReqIOListener extends Async.IBase {
        void onResponse(String paramString, InputStream paramInputStream, long paramLong);
    }

    public static interface OnReqImgListener extends Async.IBase {
        void onResponse(String paramString1, String paramString2, Object paramObject);
    }


    public static interface OnReqStringListener extends Async.IBase {
        void onResponse(String paramString, Headers paramHeaders, int paramInt);
    }


    public interface IBase {
        void onStart();
        void onFailure(int paramInt, String paramString);
    }
}
