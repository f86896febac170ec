/*
 * Sends HTTP requests through one shared OkHttp client and passes each outcome back to caller
 * callbacks on the Android main thread. Public get, post, postJson and postFile overloads build a
 * query URL, a form body, a multipart body or a JSON body, add the headers held by HeaderUtils,
 * then hand the request to one of four private call methods, chosen by callback type. Each call
 * method enqueues the request, reads the whole body on OkHttp's thread, parses it with Gson into
 * the requested class or into a type taken from the callback's generic interfaces, and posts the
 * result through the main-looper Handler. Instances come from getInstance, which also puts back
 * the fifteen-second read timeout if setTimeOut has changed it on the shared client.
 */
package com.evnelix.api.net;

import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cymero.sdk.entity.TLLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evnelix.api.net.bean.BaseBean;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NewYRequest extends BaseRequest {

    public static final String TAG = "NewYRequest";
    private static final long TIME_OUT = 15;
    /**
     * Static, so every instance and the static setTimeOut work on the same client; it is filled by
     * the first constructor call.
     */
    public static OkHttpClient okHttpClient;
    /**
     * One Gson instance parses every response in the call methods; fromJson runs on OkHttp's
     * background callback threads.
     */
    private Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Bound to the main looper so callbacks posted through it run on the UI thread rather than on
     * OkHttp's worker thread.
     */
    private Handler handler;
    public static boolean isDebug = false;

    /**
     * Runs when Loader's static field is initialised, so in normal use it runs once and sets both
     * the shared client and the handler.
     */
    protected NewYRequest() {
        if (okHttpClient == null) {
            okHttpClient = OkHttpClientHelper.INSTANCE.getClient();
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Pipeline for CallBack listeners: decode the body if asked, deliver the raw text, parse into
     * cls, then deliver the parsed object, with every delivery posted to the main thread.
     */
    private void call(Request request, final CallBack callBack, final Class<?> cls) {
        // A null listener is replaced by an empty anonymous CallBack, so the steps below can call
        // it without null checks.
        CallBack finalResponseHandler = callBack == null ? new CallBack() {
        } : callBack;
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleError(finalResponseHandler);
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // string() reads the whole body into memory and consumes it, so the body cannot be
                // read a second time later.
                String result = response.body().string();
                // Decoding happens before the status check, so error responses are also decoded
                // when the listener asks for it.
                result = handleDecode(finalResponseHandler, result);
                if (response.code() == 200) {
                    // Posted before the parsed result; both go through the same main-thread
                    // handler, so onResult always runs before onResultOk or onNull.
                    handleResultJson(result, finalResponseHandler);
                    try {
                        Object parsed = gson.fromJson(result, cls);
                        // A Gson parse failure, such as malformed JSON, lands in the catch below
                        // and is reported as a network error.
                        handleResultWithContext(parsed, finalResponseHandler);
                    } catch (Exception e) {
                        handleError(finalResponseHandler);
                        e.printStackTrace();
                    }
                } else {
                    TLLogger.Log().d(TAG, "HTTP请求错误===code:" + response.code() + "     url = " + response.request().url().toString());
                    // For a status other than 200, onHttpError gets the code and the raw response,
                    // then onNull follows, both on the main thread.
                    handler.post(() -> {
                        finalResponseHandler.onHttpError(response.code(), response);
                        finalResponseHandler.onNull();
                    });
                }
            }
        });
    }

    /**
     * Parses the result into the last type argument of the callback's generic interfaces.
     */
    private Object getTClass(String result, IHttpCallBack callBack) {
        Type type = null;
        Type[] genericInterfaces = null;
        if (callBack != null) {
            genericInterfaces = callBack.getClass().getGenericInterfaces();
        }
        if (genericInterfaces != null) {
            // Each pass overwrites type, so the last type argument of the last generic interface
            // wins; for a callback implementing IHttpCallBack<Foo>, Foo is used.
            for (Type genericInterface : genericInterfaces) {
                // If the callback class implements an interface with no type arguments, this cast
                // throws ClassCastException; the call methods parse inside try, so the request
                // ends in onFail.
                Type[] typeArguments = ((ParameterizedType) genericInterface).getActualTypeArguments();
                for (Type typeArgument : typeArguments) {
                    type = typeArgument;
                }
            }
        }
        if (type != null) {
            return new Gson().fromJson(result, type);
        }
        // With no type found, an empty string is returned; it is non-null, so the call methods
        // treat it as a success and pass "" to onSuccess.
        return "";
    }

    private String handleDecode(CallBack callBack, String result) {
        // shouldDecode is asked per response, so one listener decides whether its body is
        // AES-decoded by CryptUtil before parsing.
        if (callBack.shouldDecode()) {
            TLLogger.Log().d(TAG, "解密：" + result);
            result = CryptUtil.aesDecodeParameter(result);
        }
        return result;
    }

    /**
     * Used for transport failures and parse failures alike; onNull runs first and onNetError
     * second, both on the main thread.
     */
    private void handleError(CallBack callBack) {
        handler.post(() -> {
            callBack.onNull();
            callBack.onNetError();
        });
    }

    /**
     * Moves the parsed object onto the main thread before handleResult decides between onResultOk
     * and onNull.
     */
    private void handleResultWithContext(Object data, CallBack callBack) {
        handler.post(() -> handleResult(data, callBack));
    }

    /**
     * Uses "file" as the form field name for every attached file.
     */
    private MultipartBody buildMultipartBody(String url, HashMap<String, String> params, List<File> files) {
        return buildMultipartBody(url, params, files, "file");
    }

    private MultipartBody buildMultipartBody(String url, HashMap<String, String> params, List<File> files, String fileKey) {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        // params and files must be non-null; entrySet and size are called on them without a check.
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // The query string built here is used only for the debug log and saveRequest; the request
        // itself carries the parameters in the multipart body.
        StringBuilder stringBuilder = new StringBuilder(url);
        boolean firstLink = true;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // Entries with a null value are left out of the body but still appear in the logged
            // URL as "null".
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey().toString(), String.valueOf(entry.getValue()));
            }
            // When the URL already has a query, "&" is used from the first entry; for "a/b" with
            // {x=1, y=2} the log shows "a/b?x=1&y=2", in HashMap iteration order.
            if (url.contains("?")) {
                firstLink = false;
            }
            if (firstLink) {
                stringBuilder.append("?");
                firstLink = false;
            } else {
                stringBuilder.append("&");
            }
            stringBuilder.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue()));
        }

        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String fileType = "";
            try {
                // The content type is guessed from the local file URL; if the lookup throws,
                // fileType stays empty and the part is still added.
                URLConnection connection = file.toURL().openConnection();
                fileType = connection.getContentType();
                // reading the type opened the file: close it
                connection.getInputStream().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RequestBody fileBody = RequestBody.create(MediaType.parse(fileType), file);
            // Every file goes under the same form field, fileKey, with its own file name, so the
            // server receives them as repeated fields.
            builder.addFormDataPart(fileKey, file.getName(), fileBody);
        }
        TLLogger.Log().d(TAG, "postUrl=" + stringBuilder.toString());
        saveRequest("postUrl=" + stringBuilder.toString());
        return builder.build();
    }

    /**
     * Same logging and null-skipping rules as the multipart builder, but produces a URL-encoded
     * form body; params must be non-null.
     */
    private RequestBody buildPostFormBody(String url, HashMap<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        StringBuilder stringBuilder = new StringBuilder(url);
        boolean firstLink = true;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() != null) {
                builder.add(entry.getKey().toString(), String.valueOf(entry.getValue()));
            }
            if (url.contains("?")) {
                firstLink = false;
            }
            if (firstLink) {
                stringBuilder.append("?");
                firstLink = false;
            } else {
                stringBuilder.append("&");
            }
            stringBuilder.append(entry.getKey()).append("=").append(String.valueOf(entry.getValue()));
        }
        TLLogger.Log().d(TAG, "postUrl=" + stringBuilder.toString());
        saveRequest("postUrl=" + stringBuilder.toString());
        return builder.build();
    }

    private String buildGetUrl(String url, HashMap<String, String> params) {
        Iterator<Map.Entry<String, String>> iterator;
        // The signed copy of params is computed on every call, but the URL below uses it only for
        // app endpoints; other URLs send params unsigned.
        HashMap<String, String> signedParams = HttpMap.getMapSign(new HttpMap.Action() {
            @Override
            public void addParams(HashMap<String, String> map) {
                map.putAll(params);
            }
        });
        // app endpoints use the signed parameter map
        if (url.contains("/rt/app/")) {
            iterator = signedParams.entrySet().iterator();
        } else {
            iterator = params.entrySet().iterator();
        }

        StringBuilder stringBuilder = new StringBuilder(url);
        boolean firstLink = true;
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // Checked on each entry, so a URL that already holds "?" joins every parameter with
            // "&".
            if (url.contains("?")) {
                firstLink = false;
            }
            if (firstLink) {
                stringBuilder.append("?");
                firstLink = false;
            } else {
                stringBuilder.append("&");
            }
            // Values are percent-encoded (UTF-8); keys are appended as given. A null value shows up
            // as "null" in the query.
            stringBuilder.append(entry.getKey()).append("=").append(Uri.encode(entry.getValue()));
        }
        TLLogger.Log().d(TAG, "getUrl = " + stringBuilder.toString());
        saveRequest("getUrl = " + stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * Runs the base class's get first, then sends the query-string request through the CallBack
     * pipeline.
     */
    @Override
    public void get(String url, Class<?> cls, HashMap<String, String> params, CallBack callBack) {
        super.get(url, cls, params, callBack);
        Request request = new Request.Builder().url(buildGetUrl(url, params)).build();
        call(addHeaders(request), callBack, cls);
    }

    /**
     * Returns a new request with every header from HeaderUtils appended; with no header map the
     * request is returned unchanged apart from the rebuild.
     */
    protected Request addHeaders(Request request) {
        Request.Builder builder = request.newBuilder();
        Iterator<Map.Entry<Object, Object>> iterator = null;
        if (HeaderUtils.getHeader() != null) {
            iterator = HeaderUtils.getHeader().entrySet().iterator();
        }
        while (iterator != null && iterator.hasNext()) {
            Map.Entry<Object, Object> entry = iterator.next();
            // addHeader appends rather than replaces, so a name already on the request is sent
            // twice; keys and values must be Strings or the cast throws.
            builder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        return builder.build();
    }

    /**
     * Delivers the body text, already decoded if requested, before any parsing, so a listener can
     * read it even when parsing later fails.
     */
    protected void handleResultJson(String result, CallBack callBack) {
        handler.post(() -> {
            callBack.onResult(result);
        });
    }

    /**
     * A non-null parse goes to onResultOk; a null one, such as an empty body parsed by Gson, goes
     * to onNull.
     */
    protected void handleResult(Object data, CallBack callBack) {
        if (data != null) {
            callBack.onResultOk(data);
        } else {
            if (data != null) {
                callBack.onResultError(data);
            }
            callBack.onNull();
        }
    }

    private String saveRequest(String s) {
        return "";
    }

    /**
     * True only when external storage reports the mounted state; read-only mounts and any other
     * state give false.
     */
    public static boolean existSDCard() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * Runs the base class's post first, then sends the form request through the CallBack pipeline.
     */
    @Override
    public void post(String url, Class<?> cls, HashMap<String, String> params, CallBack callBack) {
        super.post(url, cls, params, callBack);
        Request request = new Request.Builder().url(url).post(buildPostFormBody(url, params)).build();
        call(addHeaders(request), callBack, cls);
    }

    /**
     * Convenience form that sends every file under the field name "file".
     */
    public void postFile(String url, HashMap<String, String> params, List<File> files, IHttpCallBack iHttpCallBack) {
        postFile(url, params, files, "file", iHttpCallBack);
    }

    public void postFile(String url, HashMap<String, String> params, List<File> files, String fileKey, IHttpCallBack iHttpCallBack) {
        MultipartBody multipartBody = buildMultipartBody(url, params, files, fileKey);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBody);
        Request request = requestBuilder.build();
        request = addHeaders(request);
        // cls is null, so the response type is taken from the callback's generic interfaces, and
        // no decryption is applied.
        call(request, iHttpCallBack, null, "", false);
    }

    /**
     * CallBack variant of the multipart upload; files always go under the field name "file".
     */
    @Override
    public void postFile(String url, Class<?> cls, HashMap<String, String> params, List<File> files, CallBack callBack) {
        super.postFile(url, cls, params, files, callBack);
        MultipartBody multipartBody = buildMultipartBody(url, params, files);
        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBody);
        Request request = requestBuilder.build();
        request = addHeaders(request);
        call(request, callBack, cls);
    }

    /**
     * Sent through the three-argument IHttpCallBack call, so a 401 reply clears the stored
     * headers.
     */
    @Override
    public void postJson(String url, String json, Class<?> cls, IHttpCallBack iHttpCallBack) {
        super.postJson(url, json, cls, iHttpCallBack);
        // The JSON string is sent as given, with a UTF-8 JSON content type; it is not checked or
        // re-serialised here.
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(url).post(body).build();
        TLLogger.Log().d(TAG, "postByJsonUrl = " + url);
        call(addHeaders(request), iHttpCallBack, cls);
    }

    /**
     * Same JSON request as above, but routed through the CallBack pipeline with its decode and
     * onResult steps.
     */
    @Override
    public void postJson(String url, String json, Class<?> cls, CallBack callBack) {
        RequestBody body = RequestBody.create(json, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder().url(url).post(body).build();
        TLLogger.Log().d(TAG, "postByJsonUrl = " + url);
        call(addHeaders(request), callBack, cls);
    }

    /**
     * Same flow as postJson but with a text/plain content type, for servers that expect the JSON
     * as plain text.
     */
    public void postJsonText(String url, String json, Class<?> cls, IHttpCallBack iHttpCallBack) {
        super.postJson(url, json, cls, iHttpCallBack);
        RequestBody body = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), json);
        Request request = new Request.Builder().url(url).post(body).build();
        TLLogger.Log().d(TAG, "postByJsonUrl = " + url);
        call(addHeaders(request), iHttpCallBack, cls);
    }

    /**
     * Goes through the five-argument call with decryption off; a null cls makes the callback's
     * generic type decide the parse.
     */
    public void get(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack) {
        Request request = new Request.Builder().url(buildGetUrl(url, params)).build();
        call(addHeaders(request), iHttpCallBack, cls, "", false);
    }

    /**
     * clazzName is passed through to the call method along with the request.
     */
    public void get(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack, String clazzName) {
        Request request = new Request.Builder().url(buildGetUrl(url, params)).build();
        call(addHeaders(request), iHttpCallBack, cls, clazzName, false);
    }

    /**
     * isNeedEnctypt controls whether the response body is AES-decoded before parsing.
     */
    public void post(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack, boolean isNeedEnctypt) {
        Request request = new Request.Builder().url(url).post(buildPostFormBody(url, params)).build();
        call(addHeaders(request), iHttpCallBack, cls, "", isNeedEnctypt);
    }

    public void post(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack, boolean isNeedEnctypt, String clazzName) {
        Request request = new Request.Builder().url(url).post(buildPostFormBody(url, params)).build();
        call(addHeaders(request), iHttpCallBack, cls, clazzName, isNeedEnctypt);
    }

    /**
     * Keeps decryption off and forwards clazzName.
     */
    public void post(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack, String clazzName) {
        post(url, cls, params, iHttpCallBack, false, clazzName);
    }

    public void post(String url, Class<?> cls, HashMap<String, String> params, IHttpCallBack iHttpCallBack) {
        post(url, cls, params, iHttpCallBack, false);
    }

    /**
     * Passing null as cls means the response is parsed into the callback's generic type argument.
     */
    public void post(String url, HashMap<String, String> params, IHttpCallBack iHttpCallBack) {
        post(url, null, params, iHttpCallBack, false);
    }

    /**
     * Despite the name, this sends a JSON body through postJson, with the type taken from the
     * callback.
     */
    public void post(String url, String json, IHttpCallBack iHttpCallBack) {
        postJson(url, json, null, iHttpCallBack);
    }

    /**
     * No cls is given, so the parse type comes from the callback's generic interfaces.
     */
    public void get(String url, HashMap<String, String> params, IHttpCallBack iHttpCallBack) {
        Request request = new Request.Builder().url(buildGetUrl(url, params)).build();
        call(addHeaders(request), iHttpCallBack, null, "", false);
    }

    /**
     * Raw OkHttp Callback route: no decoding, parsing or main-thread posting; the callback runs on
     * OkHttp's thread.
     */
    @Override
    public void post(String url, HashMap<String, String> params, Callback callback) {
        super.post(url, params, callback);
        Request request = new Request.Builder().url(url).post(buildPostFormBody(url, params)).build();
        call(addHeaders(request), callback);
    }

    /**
     * Passes a null Callback, so the default one in call only logs the response body.
     */
    @Override
    public void get(String url, HashMap<String, String> params) {
        super.get(url, params);
        get(url, params, (Callback) null);
    }

    /**
     * Fire-and-forget form post; the response body is only logged.
     */
    @Override
    public void post(String url, HashMap<String, String> params) {
        super.post(url, params);
        post(url, params, (Callback) null);
    }

    /**
     * IHttpCallBack pipeline with optional decryption; unlike the three-argument variant, a 401
     * status leaves the stored headers in place.
     */
    private void call(Request request, final IHttpCallBack iHttpCallBack, final Class<?> cls, String clazzName, boolean isEncrypt) {
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                TLLogger.Log().e("OkHttp", "Request failed: " + e.getMessage());
                e.printStackTrace();
                if (null != iHttpCallBack) {
                    try {
                        // If posting to the handler throws, the catch calls onFail directly, on
                        // OkHttp's thread instead of the main thread.
                        if (null != handler && null != iHttpCallBack) {
                            handler.post(() -> {
                                iHttpCallBack.onFail(call, e);
                            });
                        }
                    } catch (Exception exception) {
                        iHttpCallBack.onFail(call, e);
                    }
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String result = response.body().string();
                // Decoding runs before the status check, so error bodies are also decoded when
                // isEncrypt is true.
                if (isEncrypt) {
                    result = CryptUtil.aesDecodeParameter(result);
                }
                // Logs the full body, after decoding, on every response.
                Log.e(TAG, "is decode " + isEncrypt + " ,onResponse " + result);
                if (response.code() == 200) {
                    try {
                        Object parsed = null;
                        // A given cls wins; only without one does the callback's generic type
                        // decide the parse.
                        if (cls != null) {
                            parsed = gson.fromJson(result, cls);
                        } else {
                            parsed = getTClass(result, iHttpCallBack);
                        }
                        // Success starts as "parsed is non-null"; a YBaseBean result then
                        // overrides it with its own isSuccess flag, so a parsed bean can still
                        // fail.
                        boolean success = false;
                        if (parsed != null) {
								success = true;
						}
                        if (parsed instanceof YBaseBean) {
                            success = ((YBaseBean) parsed).isSuccess();
                        }
                        // With a null callback or handler the result is dropped without any
                        // delivery.
                        if (iHttpCallBack != null && handler != null) {
                            final boolean finalSuccess = success;
                            final Object finalParsed = parsed;
                            // Both flags are copied to final locals so the lambda can capture
                            // them; the callback then runs on the main thread.
                            handler.post(() -> {
                                if (finalSuccess) {
                                    iHttpCallBack.onSuccess(call, finalParsed);
                                } else {
                                    callBackFail(finalParsed, iHttpCallBack, call,
										new NullPointerException("result is not success"));
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != iHttpCallBack && null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iHttpCallBack.onFail(call, e);
                                }
                            });
                        }
                    }
                } else {
                    Log.e(TAG, "HTTP请求错误===code:" + response.code() + "     url = " + response.request().url().toString());
                    // A status other than 200 reports the numeric code and the HTTP reason
                    // message, not the body.
                    if (null != handler && null != iHttpCallBack) {
                        handler.post(() -> {
                            Log.e(TAG, "HTTP请求错误==aaaa=code:" + response.code() + "     url = " + response.request().url().toString());
                            iHttpCallBack.onFail(response.code(), response.message());
                        });
                    }
                }
            }
        });
    }

    /**
     * Reports one failure through up to three onFail overloads in order: the parsed object, the
     * exception, then the server code and message when the object is a BaseBean.
     */
    private static void callBackFail(Object parsed, IHttpCallBack iHttpCallBack, Call call, Exception e) {
        iHttpCallBack.onFail(call, parsed);
        iHttpCallBack.onFail(call, e);
        if (parsed != null && parsed instanceof BaseBean) {
            iHttpCallBack.onFail(((BaseBean) parsed).getCode(), ((BaseBean) parsed).getMessage());
		}
    }

    /**
     * IHttpCallBack pipeline without decryption; it matches the five-argument variant except that
     * it also clears stored headers on a 401 status.
     */
    private void call(Request request, final IHttpCallBack iHttpCallBack, final Class<?> cls) {
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                e.printStackTrace();
                if (null != iHttpCallBack) {
                    try {
                        if (null != handler && null != iHttpCallBack) {
                            handler.post(() -> {
                                iHttpCallBack.onFail(call, e);
                            });
                        }
                    } catch (Exception exception) {
                        iHttpCallBack.onFail(call, e);
                    }
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                String result = response.body().string();
                if (response.code() == 200) {
                    try {
                        Object parsed = null;
                        if (cls != null) {
                            parsed = gson.fromJson(result, cls);
                        } else {
                            parsed = getTClass(result, iHttpCallBack);
                        }
                        boolean success = false;
                        if (parsed != null) {
								success = true;
						}
                        if (parsed instanceof YBaseBean) {
                            success = ((YBaseBean) parsed).isSuccess();
                        }
                        if (iHttpCallBack != null && handler != null) {
                            final boolean finalSuccess = success;
                            final Object finalParsed = parsed;
                            handler.post(() -> {
                                if (finalSuccess) {
                                    iHttpCallBack.onSuccess(call, finalParsed);
                                } else {
                                    callBackFail(finalParsed, iHttpCallBack, call,
										new NullPointerException("result is not success"));
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != iHttpCallBack && null != handler) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    iHttpCallBack.onFail(call, e);
                                }
                            });
                        }
                    }
                } else {
                    TLLogger.Log().d(TAG, "HTTP请求错误===code:" + response.code() + "     url = " + response.request().url().toString());
                    // A 401 clears the headers held by HeaderUtils, so later requests are sent
                    // without them until they are set again.
                    if (response.code() == 401) {
                        HeaderUtils.clearHeader();
                    }
                    if (null != iHttpCallBack && null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                iHttpCallBack.onFail(response.code(), response.message());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Enqueues with the caller's raw Callback, which then runs on OkHttp's thread with no parsing
     * or main-thread posting.
     */
    private void call(Request request, Callback callback) {
        // For a null callback, this default ignores failures and only logs the response body.
        Callback finalCallback = callback == null ? new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                TLLogger.Log().d(TAG, "response ==" + result);
            }
        } : callback;
        okHttpClient.newCall(request).enqueue(finalCallback);
    }

    /**
     * Runs the base class's get first, then sends the query-string request to the raw Callback.
     */
    @Override
    public void get(String url, HashMap<String, String> params, Callback callback) {
        super.get(url, params, callback);
        Request request = new Request.Builder().url(buildGetUrl(url, params)).build();
        call(addHeaders(request), callback);
    }

    /**
     * Changes the read timeout of the shared client in place via reflection.
     */
    public static NewYRequest setTimeOut(long timeOut) {
        try {
            // Rewrites the private readTimeoutMillis field of the shared client in place, so the
            // new value applies to every caller of the shared client, not just the returned instance.
            // The value is in milliseconds: 15 becomes 15000. If the field write fails, the error
            // is printed and the timeout stays as it was.
            Field field = OkHttpClient.class.getDeclaredField("readTimeoutMillis");
            field.setAccessible(true);
            field.set(okHttpClient, (int) TimeUnit.SECONDS.toMillis(timeOut));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the singleton; if the shared client did not exist yet, the field write failed
        // and was printed, and this call creates the instance.
        return Loader.getInstance();
    }

    /**
     * Compares the shared client's read timeout with TIME_OUT in milliseconds, 15 * 1000 = 15000,
     * and writes it back when another value was set.
     */
    public static NewYRequest getInstance() {
        // On the very first call the client is still null, so no check is made; the instance
        // created below gets the client from OkHttpClientHelper.
        if (okHttpClient != null) {
            if (okHttpClient.readTimeoutMillis() != TIME_OUT * 1000) {
                setTimeOut(TIME_OUT);
            }
        }
        return Loader.getInstance();
    }

    /**
     * The holder class is initialised on the first getInstance call. Class initialisation makes
     * that creation happen once even across threads.
     */
    static class Loader {
        private static final NewYRequest instance = new NewYRequest();

        static NewYRequest getInstance() {
            return instance;
        }
    }
}
