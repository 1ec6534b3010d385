/*
 * Sends HTTP requests asynchronously through one shared OkHttp client and reports their results to
 * an INetWorkBase callback. reqBase issues a GET, postObject a multipart POST and postObjectForm a
 * URL-encoded POST. Each one first calls onStart and then checkAll. It then builds a no-store
 * request with the optional If-Modified-Since and User-Agent headers and enqueues it. Responses go
 * to handleResult, which decides success, passes the response to the request's parseResponse and
 * reports failures with ECode values.
 */
package hf.http;

import hf.http.data.DR;
import hf.http.data.ECode;
import hf.http.ifs.INetWorkBase;
import hf.http.request.BaseRequest;
import hf.http.util.Empty;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Version;

public class ReqHttp4 {

    /**
     * Built once in the constructor and shared by all three request methods, so its timeouts and
     * connection pool apply to every call.
     */
    OkHttpClient okClient;
    /**
     * Either left as passed when Empty.isEmpty reports it empty, or the caller's text with a
     * leading space, so it can be appended straight after OkHttp's default agent string.
     */
    private String sAppendUserAgent;

    public ReqHttp4(String sAppendUserAgent) {
        this.sAppendUserAgent = sAppendUserAgent;

        if (!Empty.isEmpty(this.sAppendUserAgent)) {
            // Example: "MyApp/1.0" becomes " MyApp/1.0", while " MyApp/1.0" is kept as is, so the
            // two agent parts are always separated by at least one space.
            this.sAppendUserAgent = sAppendUserAgent.startsWith(" ")
                    ? sAppendUserAgent : " " + sAppendUserAgent;
        }
        okClient = buildClient();
    }

    private OkHttpClient buildClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // TLS uses the platform's default certificate validation
        builder.connectTimeout(10, TimeUnit.SECONDS);
        // Connecting must finish within 10 seconds, while writing the body and reading the
        // response may each stall up to 30 seconds per I/O operation.
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        return builder.build();
    }

    public boolean verify1(String host, X509Certificate certificate) {
        Log.i("verify host:" + host + " certificate:" + certificate.toString());
        return true;
    }

    /**
     * Uses header(), not addHeader(), so any earlier User-Agent on the builder is replaced. With
     * no suffix no header is set here, and OkHttp supplies its own default agent.
     */
    private Request.Builder getRequestBuilder(Request.Builder reqBuilder) {
        if (!Empty.isEmpty(sAppendUserAgent)) {
            reqBuilder.header("User-Agent", Version.userAgent() + sAppendUserAgent);
        }
        return reqBuilder;
    }

    /**
     * With no callback there is nowhere to report, so it returns false silently. A null request or
     * empty URL is reported as ERR_CODE_PARAMS with a fixed message. A true result means both base
     * and request are non-null, and the callers rely on this when they call base without checks.
     */
    private <T> boolean checkAll(BaseRequest<T> request, INetWorkBase<T> base) {
        if (base == null) {
            return false;
        }
        if (request == null || Empty.isEmpty(request.getUrl())) {
            base.onFailure(ECode.ERR_CODE_PARAMS, ECode.ERR_CODE_PARAMS, "\u53c2\u6570\u9519\u8bef");
            return false;
        }
        return true;
    }

    /**
     * Runs before validation, so onStart fires even for requests that checkAll then rejects.
     */
    private <T> void onStart(INetWorkBase<T> base) {
        if (base != null) {
            base.onStart();
        }
    }

    /**
     * Sends a GET, the Request.Builder default method, and reports the result through base on
     * OkHttp's background thread, not on the caller's thread.
     */
    public <T> void reqBase(final BaseRequest<T> request, final INetWorkBase<T> base) {
        onStart(base);
        if (!checkAll(request, base)) {
            return;
        }
        try {
            CacheControl.Builder builder = new CacheControl.Builder();
            // no-store is sent in the Cache-Control header. Freshness is handled instead through
            // If-Modified-Since and the 304 path in handleResult.
            builder = builder.noStore();
            Request.Builder reqBuilder = new Request.Builder();
            // A stored Last-Modified value is echoed back so the server can answer 304, which
            // handleResult still treats as success and passes to parseResponse.
            if (!Empty.isEmpty(request.getLastModified())) {
                reqBuilder.addHeader(DR.HEAD_KEY_IF_MODIFIED_SINCE, request.getLastModified());
            }
            Request requestHttp = getRequestBuilder(reqBuilder)
                    .cacheControl(builder.build())
                    .url(request.getUrl())
                    .build();
            Call call = okClient.newCall(requestHttp);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException ioe) {
                    // Only transport failures such as DNS, connect, timeout or cancel arrive here,
                    // never HTTP error statuses. Both codes are ERR_CODE_IO, and the message is
                    // the exception text when one is present.
                    base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, ioe != null ?
                            (ioe.toString()) : "\u670d\u52a1\u5668\u51fa\u9519");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    handleResult(request, base, response);
                }
            });
        } catch (Exception exc) {
            // Reached when building the request throws, for example when Request.Builder.url
            // rejects a malformed URL with IllegalArgumentException; nothing is enqueued in that
            // case.
            exc.printStackTrace();
            base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, "\u670d\u52a1\u5668\u51fa\u9519");
        }
    }

    /**
     * Posts map as multipart/form-data. File values become file parts named after the file with
     * type application/octet-stream, and every other value is sent through toString().
     */
    public <T> void postObject(final BaseRequest<T> request, final INetWorkBase<T> base,
                               Map<String, ?> map) {
        onStart(base);
        if (!checkAll(request, base)) {
            return;
        }

        try {
            MultipartBody.Builder multBody = new MultipartBody.Builder();
            multBody.setType(MultipartBody.FORM);
            // A null or empty map yields no parts, and MultipartBody.Builder.build() then throws
            // IllegalStateException, which the catch below reports as ERR_CODE_IO.
            if (map != null) {
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    Object obj = entry.getValue();
                    if (obj instanceof File) {
                        File file = (File) obj;
                        RequestBody fileBody = RequestBody.create(
                                MediaType.parse("application/octet-stream"), file);
                        multBody.addFormDataPart(entry.getKey(), file.getName(), fileBody);
                    } else {
                        // A null value makes toString() throw here, and the catch reports it as
                        // ERR_CODE_IO without sending anything.
                        multBody.addFormDataPart(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            Request.Builder reqBuilder = new Request.Builder();
            if (!Empty.isEmpty(request.getLastModified())) {
                reqBuilder.addHeader(DR.HEAD_KEY_IF_MODIFIED_SINCE, request.getLastModified());
            }
            Request requestHttp = getRequestBuilder(reqBuilder)
                    .url(request.getUrl())
                    .cacheControl(new CacheControl.Builder().noStore().build())
                    .post(multBody.build())
                    .build();

            Call call = okClient.newCall(requestHttp);

            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException ioe) {
                    base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, ioe != null ?
                            (ioe.toString()) : "\u670d\u52a1\u5668\u51fa\u9519");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    handleResult(request, base, response);
                }
            });
        } catch (Exception exc) {
            exc.printStackTrace();
            base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, "\u670d\u52a1\u5668\u51fa\u9519");
        }
    }

    /**
     * Posts map as application/x-www-form-urlencoded. Unlike postObject, a null map is rejected up
     * front with ERR_CODE_PARAMS, while an empty map still posts an empty form.
     */
    public <T> void postObjectForm(final BaseRequest<T> request, final INetWorkBase<T> base,
                                   Map<String, ?> map) {
        onStart(base);
        if (!checkAll(request, base)) {
            return;
        }
        try {
            if (map != null) {
                FormBody.Builder formBody = new FormBody.Builder();
                for (Map.Entry<String, ?> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object obj = entry.getValue();
                    // A null value is turned into an empty string so the check below drops it. For
                    // example, {"a":"1","b":null,"":"x"} posts only a=1.
                    String value = "";
                    if (obj != null) {
                        value = obj.toString();
                    }
                    if (!Empty.isEmpty(key) && !Empty.isEmpty(value)) {
                        formBody.add(key, value);
                    }
                }

                Request.Builder reqBuilder = new Request.Builder();
                if (!Empty.isEmpty(request.getLastModified())) {
                    reqBuilder.addHeader(DR.HEAD_KEY_IF_MODIFIED_SINCE, request.getLastModified());
                }
                Request requestHttp = getRequestBuilder(reqBuilder)
                        .url(request.getUrl())
                        .cacheControl(new CacheControl.Builder().noStore().build())
                        .post(formBody.build())
                        .build();
                Call call = okClient.newCall(requestHttp);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException ioe) {
                        base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, ioe != null ?
                                (ioe.toString()) : "\u670d\u52a1\u5668\u51fa\u9519");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        handleResult(request, base, response);
                    }
                });
            } else {
                base.onFailure(ECode.ERR_CODE_PARAMS, ECode.ERR_CODE_PARAMS, "\u53c2\u6570\u9519\u8bef");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, "\u670d\u52a1\u5668\u51fa\u9519");
        }
    }

    /**
     * A response counts as a success when it has a 2xx status with a body, or a 304 status even
     * though isSuccessful covers only 200–299. A 200 with a body gives onResponse(parsed, 200) and
     * a 304 gives onResponse(parsed, 304), while a 404 gives onFailure(404, ERR_CODE_IO, fixed
     * message).
     */
    private <T> void handleResult(BaseRequest<T> request, INetWorkBase<T> base, Response response) {
        boolean bSuccess;
        if (response != null) {
            Log.i("Http " + response.code());
            if (response.isSuccessful()) {
                bSuccess = response.body() != null;
            } else {
                // not_modified 304, 仍需解析数据
                bSuccess = response.code() == 304;
            }
        } else {
            Log.i("Http response null");
            bSuccess = false;
        }
        if (bSuccess) {
            try {
                // parseResponse receives the open response, and this path does not close it. Any
                // exception from parsing, or from onResponse itself, is reported as ERR_CODE_IO.
                base.onResponse(request.parseResponse(response), response.code());
            } catch (Exception exc) {
                exc.printStackTrace();
                base.onFailure(ECode.ERR_CODE_IO, ECode.ERR_CODE_IO, "\u670d\u52a1\u5668\u51fa\u9519");
            }
        } else {
            if (response != null) {
                // Closed only on the failure path, so the connection is released before the
                // failure is reported.
                response.close();
            }
            // The HTTP status goes in the first argument so callers can tell a 404 from a 500. It
            // falls back to ERR_CODE_IO only when response is null.
            base.onFailure(response != null ? response.code() : ECode.ERR_CODE_IO,
                    ECode.ERR_CODE_IO, "\u670d\u52a1\u5668\u51fa\u9519");
        }
    }
}
