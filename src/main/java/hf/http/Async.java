/*
 * Declares the callbacks for asynchronous requests. Every listener extends IBase, so each one gets
 * onStart and onFailure, plus its own onResponse shape for posts, streams, images, or strings with
 * headers and status.
 */
package hf.http;

import java.io.InputStream;

import okhttp3.Headers;

public class Async {

    public interface OnPostListener extends IBase {
        void onPostOk(String response);
    }

    public static interface OnReqIOListener extends Async.IBase {
        void onResponse(String url, InputStream inputStream, long length);
    }

    public static interface OnReqImgListener extends Async.IBase {
        void onResponse(String url, String path, Object tag);
    }


    public static interface OnReqStringListener extends Async.IBase {
        void onResponse(String response, Headers headers, int code);
    }


    public interface IBase {
        void onStart();
        void onFailure(int errorCode, String msg);
    }
}
