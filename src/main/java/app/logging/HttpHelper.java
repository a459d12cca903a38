/*
 * Static OkHttp helper for asynchronous JSON requests, uploads and file downloads, all built on
 * one client set up in the static block. request makes a copy of that client with a caller-chosen
 * connect timeout. It sends GET data as query parameters and sends every other method as a JSON
 * POST through postJson. Results arrive through the OkHttp Callback, or through DownloadCallback
 * for downloads. When a request cannot be built, the callback gets a placeholder call, and upload
 * and directory failures also post a toast.
 */
package app.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.util.MainThread;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class HttpHelper {

    public static interface DownloadCallback {
        public void onProgress(int progress);

        public void onSuccess(String filePath);

        public void onFailure();
    }

    /**
     * Shared client: 30 s connect, 180 s read and write timeouts, and a 5 s ping interval, which
     * OkHttp applies only to HTTP/2 and web socket connections.
     */
    public static OkHttpClient okHttpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30L, TimeUnit.SECONDS);
        long interval = 5L;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.pingInterval(interval, timeUnit);
        long timeout = 180L;
        builder.readTimeout(timeout, timeUnit);
        builder.writeTimeout(timeout, timeUnit);
        OkHttpClient build = builder.build();
        okHttpClient = build;
    }

    // json
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    // 制定发送表单请求
    public static final MediaType formMediaType = MediaType.parse("multipart/form-data");


    /**
     * GET 请求时把 data 拼接到 url 上，其他请求以 json 方式 post
     */
    public static void request(String method, Map<String, String> header, JSONObject data, String url, int timeout, Callback callback) {

        // newBuilder shares the base client's connection pool and dispatcher, and only the connect
        // timeout changes; timeout is in seconds, so 10 gives a 10 s limit and 0 means no limit.
        OkHttpClient.Builder timeoutBuilder = okHttpClient.newBuilder();
        timeoutBuilder.connectTimeout(timeout, TimeUnit.SECONDS);
        OkHttpClient client = timeoutBuilder.build();

        if ("GET".equals(method)) {
            // Only header names are logged, not their values.
            XsLogger.INSTANCE.log("get请求，url = " + url + ", header = " + header.keySet().toString() + ", data = " + data.toString());
            // JsonUtils flattens data into string pairs that become query parameters.
            Map<String, String> map = JsonUtils.INSTANCE.toMap(data);

            HttpUrl httpUrl = HttpUrl.parse(url);

            // An unparsable URL is logged and reported to the callback as a failure.
            if (httpUrl == null) {
                XsLogger.INSTANCE.logError("url is illegal!!!", "XsWebViewPlugin", true);
                // The placeholder call is never enqueued, so nothing is sent to localhost; it only
                // fills the Call argument.
                Call unsent = client.newCall(new Request.Builder().url("http://localhost/").build());
                callback.onFailure(unsent, new IOException("url is illegal!!!"));
            } else {
                HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
                // The cast needs toMap to return a HashMap; any other Map type throws
                // ClassCastException here.
                HashMap<String, String> params = (HashMap<String, String>) map;
                for (String key : params.keySet()) {
                    urlBuilder.addQueryParameter(key, params.get(key));
                }

                HttpUrl requestUrl = urlBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                // 设置header
                Headers headers = Headers.of(header);
                requestBuilder.url(requestUrl);
                requestBuilder.headers(headers);
                // GET needs a null body, because OkHttp rejects a request body for that method.
                requestBuilder.method(method, null);

                Request request = requestBuilder.build();

                Call call = client.newCall(request);
                call.enqueue(callback);
            }
        } else {
            // Any method other than GET, such as PUT or DELETE, goes out as a POST with a JSON
            // body on the timeout-adjusted client.
            postJson(client, header, data, url, callback);
        }
    }

    /**
     * 异步post调用，传入json
     */
    public static void postJson(Map<String, String> header, JSONObject data, String url, Callback callback) {
        // Uses the shared client, so the default 30 s connect timeout applies.
        postJson(okHttpClient, header, data, url, callback);
    }

    private static void postJson(OkHttpClient client, Map<String, String> header, JSONObject data, String url, Callback callback) {
        XsLogger.INSTANCE.log("post请求，url = " + url + ", header = " + header.keySet().toString() + ", data = " + data.toString());
        // The body is the JSON text of data, sent with the utf-8 JSON media type.
        RequestBody requestBody = RequestBody.create(jsonMediaType, data.toString());
        Request.Builder requestBuilder = new Request.Builder();
        // 设置header
        Headers headers = Headers.of(header);
        requestBuilder.headers(headers);
        requestBuilder.method("POST", requestBody);
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * 上传图片信息，请求体由调用方传入
     */
    public static void uploadFile(final Context context, String url, Map<String, String> header, RequestBody requestBody, Callback responseCallback) {
        XsLogger.INSTANCE.log("headers = " + header.keySet().toString() + " \n upload url = " + url);
        // Headers.of and url throw on malformed header entries or an invalid address, and those
        // exceptions reach the catch below.
        try {
            Request.Builder requestBuilder = new Request.Builder();
            Headers headers = Headers.of(header);
            requestBuilder.headers(headers);
            requestBuilder.method("POST", requestBody);
            requestBuilder.url(url);
            Request request = requestBuilder.build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(responseCallback);
        } catch (Exception e) {
            String errorMessage = "上传照片失败，e.message = " + e.getMessage() + ", e = " + e;
            XsLogger.INSTANCE.logError(errorMessage, "XsWebViewPlugin", true);
            e.printStackTrace();
            // The request could not be built, so the callback gets an unsent call in its place.
            Call unsent = okHttpClient.newCall(new Request.Builder().url("http://localhost/").build());
            responseCallback.onFailure(unsent, new IOException(e.getMessage()));
            String msg = "请求失败：" + e.getMessage();
            MainThread.runOnMainThread(new ToastAction(context, msg));
        }
    }

    /**
     * 下载文件
     */
    public static void downloadFile(final Context context, final String url, final String outputPath, final DownloadCallback listener) {

        //创建存储路径
        final String dirPath;
        try {
            File dirFile = new File(outputPath);
            // mkdirs returns false when the directory already exists or cannot be made;
            // createNewFile then returns false for an existing path or throws IOException, which
            // is handled below.
            if (!dirFile.mkdirs()) {
                dirFile.createNewFile();
            }
            dirPath = dirFile.getAbsolutePath();
        } catch (IOException ee) {
            // This ends the download before any request is made, and the listener is not called.
            MainThread.runOnMainThread(new ToastAction(context, "创建pdf文件失败"));
            ee.printStackTrace();
            return;
        }

        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        File destFile = new File(dirPath, fileName);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        Request request = requestBuilder.build();
        Call call = okHttpClient.newCall(request);
        final File finalDestFile = destFile;
        // OkHttp runs these callbacks on its own worker threads, so the listener's methods are not
        // called on the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                listener.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                //用来下载的输入流
                InputStream in = null;
                //用来存储文件的输出流
                FileOutputStream out = null;
                // A missing body or an error status counts as failure, and the destination file is
                // never created.
                if (body == null || !response.isSuccessful()) {
                    //下载资源为空或请求失败，失败
                    response.close();
                    listener.onFailure();
                    return;
                }

                byte[] b = new byte[2048];//缓冲大小
                int length;
                try {
                    in = body.byteStream();
                    // contentLength is -1 when the server sends no length, and then no progress is
                    // reported.
                    long fileSize = body.contentLength();

                    long fileUploadSize = 0;
                    // Opening the stream creates the destination file or truncates an existing
                    // one.
                    out = new FileOutputStream(finalDestFile);

                    while ((length = in.read(b)) != -1) {
                        out.write(b, 0, length);
                        fileUploadSize += length;
                        // Percent of fileSize, reported after each read of at most 2048 bytes.
                        // Example: 1024 of 4096 bytes gives 25. An unknown or zero length reports none.
                        if (fileSize > 0) {
                            final int progress = (int) ((fileUploadSize * 1.0f / fileSize) * 100);
                            listener.onProgress(progress);
                        }
                    }
                    out.flush();
                    // The reported path joins dirPath and fileName, so it names the same file as
                    // finalDestFile.
                    listener.onSuccess(dirPath + File.separator + fileName);

                } catch (Exception ee) {
                    ee.printStackTrace();
                    // An error after some bytes were written leaves that partial file on disk.
                    listener.onFailure();
                } finally {
                    try {
                        // Closing the body's byte stream also releases the response.
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
