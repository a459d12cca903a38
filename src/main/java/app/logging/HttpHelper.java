package app.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import k.a0;
import k.d0;
import k.e0;
import k.e_2;
import k.f_2;
import k.g0;
import k.j0.c_2;
import k.s;
import k.t;
import k.v;
import k.x;
import k.z;

import org.json.JSONObject;

/**
 * Static helpers around one shared client. Requests are enqueued and report through the callback
 * passed in.
 */
public class HttpHelper {

    public static interface DownloadCallback {
        public void onProgress(int progress);

        public void onSuccess(String filePath);

        public void onFailure();
    }

    /**
     * Built once in the static block below; every method here sends through it.
     */
    public static x okHttpClient;

    static {
        x.b builder = new x.b();
        builder.a(30L, TimeUnit.SECONDS);
        long interval = 5L;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        builder.B = c_2.a("interval", interval, timeUnit);
        long timeout = 180L;
        builder.z = c_2.a("timeout", timeout, timeUnit);
        builder.A = c_2.a("timeout", timeout, timeUnit);
        x build = new x(builder);
        okHttpClient = build;
    }

    // json
    public static final v jsonMediaType = v.b("application/json; charset=utf-8");
    // 制定发送表单请求
    public static final v formMediaType = v.b("multipart/form-data");


    /**
     * GET 请求时把 data 拼接到 url 上，其他请求以 json 方式 post
     */
    public static void request(String method, Map<String, String> header, JSONObject data, String url, int timeout, f_2 callback) {

        x.b timeoutBuilder = new x.b(okHttpClient); //创建副本（之后未被使用）
        timeoutBuilder.a(timeout, TimeUnit.SECONDS);
        new x(timeoutBuilder);

        // The match is case-sensitive. Only "GET" takes the query-string path; anything else, even
        // "get", is posted as JSON.
        if ("GET".equals(method)) {
            // header and data must be non-null; both are dereferenced for logging before any
            // check.
            LogUtils.log("get请求，url = " + url + ", header = " + header.keySet().toString() + ", data = " + data.toString());
            Map<String, String> map = JsonUtils.INSTANCE.toMap(data);

            t httpUrl = null;
            try {
                httpUrl = t.c(url);
            } catch (IllegalArgumentException ignored) {
            }

            // An unparsable URL is only logged, and the callback is never invoked.
            if (httpUrl == null) {
                LogUtils.logError("url is illegal!!!", (Throwable) null, false, 6);
            } else {
                t.a urlBuilder = httpUrl.f();
                // Assumes toMap returns a HashMap; any other Map type throws ClassCastException
                // here.
                HashMap<String, String> params = (HashMap<String, String>) map;
                for (String key : params.keySet()) {
                    urlBuilder.a(key, params.get(key));
                }

                t requestUrl = urlBuilder.a();

                a0.a requestBuilder = new a0.a();
                // 设置header
                s headers = s.a(header);
                requestBuilder.a(requestUrl);
                requestBuilder.a(headers);
                // A GET request carries no body.
                requestBuilder.a(method, (d0) null);

                a0 request = requestBuilder.a();

                z call = (z) okHttpClient.a(request);
                call.a(callback);
            }
        } else {
            postJson(header, data, url, callback);
        }
    }

    /**
     * 异步post调用，传入json
     */
    public static void postJson(Map<String, String> header, JSONObject data, String url, f_2 callback) {
        LogUtils.log("post请求，url = " + url + ", header = " + header.keySet().toString() + ", data = " + data.toString());
        // The whole JSONObject becomes the body; nothing is added to the URL.
        d0 requestBody = d0.a(jsonMediaType, data.toString());
        a0.a requestBuilder = new a0.a();
        // 设置header
        s headers = s.a(header);
        requestBuilder.a(headers);
        requestBuilder.a("POST", requestBody);
        requestBuilder.a(url);
        a0 request = requestBuilder.a();
        z call = (z) okHttpClient.a(request);
        call.a(callback);
    }

    /**
     * 上传图片信息，请求体由调用方传入
     */
    public static void uploadFile(final Context context, String url, Map<String, String> header, d0 requestBody, f_2 responseCallback) {
        LogUtils.log("headers = " + header.keySet().toString() + " \n upload url = " + url);
        // Any exception while building or enqueuing is reported to the callback as an IOException
        // and shown as a toast.
        try {
            a0.a requestBuilder = new a0.a();
            s headers = s.a(header);
            requestBuilder.a(headers);
            requestBuilder.a("POST", requestBody);
            requestBuilder.a(url);
            a0 request = requestBuilder.a();
            z call = (z) okHttpClient.a(request);
            call.a(responseCallback);
        } catch (Exception e) {
            String errorMessage = "上传照片失败，e.message = " + e.getMessage() + ", e = " + e;
            LogUtils.logError(errorMessage, (Throwable) null, false, 6);
            e.printStackTrace();
            // The callback gets null in place of a call, so implementations must not rely on it.
            responseCallback.a(null, new IOException(e.getMessage()));
            String msg = "请求失败：" + e.getMessage();
            f.h.a.a.p1.b.b(new ToastAction(context, msg));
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
            // mkdirs() also returns false when the directory already exists. createNewFile() then
            // returns false and the existing path is used. It throws only when the path cannot be
            // created.
            if (!dirFile.mkdirs()) {
                dirFile.createNewFile();
            }
            dirPath = dirFile.getAbsolutePath();
        } catch (IOException ee) {
            f.h.a.a.p1.b.b(new ToastAction(context, "创建pdf文件失败"));
            ee.printStackTrace();
            return;
        }

        // Everything after the last slash: x/y/report.pdf gives report.pdf. A URL with no slash is
        // used whole.
        final String fileName = url.substring(url.lastIndexOf("/") + 1);
        File destFile = new File(dirPath, fileName);
        a0.a requestBuilder = new a0.a();
        requestBuilder.a(url);
        a0 request = requestBuilder.a();
        e_2 call = okHttpClient.a(request);
        final File finalDestFile = destFile;
        ((z) call).a(new f_2() {
            @Override
            public void a(e_2 call, IOException e) {
                e.printStackTrace();
                listener.onFailure();
            }

            @Override
            public void a(e_2 call, e0 response) {
                g0 body = response.g;
                //用来下载的输入流
                InputStream in = null;
                //用来存储文件的输出流
                FileOutputStream out = null;
                // A missing body counts as failure, and the destination file is never created.
                if (body == null) {
                    //下载资源为空，失败
                    listener.onFailure();
                    return;
                }

                byte[] b = new byte[2048];//缓冲大小
                int length;
                try {
                    in = body.c().C();
                    long fileSize = response.g.a();

                    long fileUploadSize = 0;
                    out = new FileOutputStream(finalDestFile);

                    while ((length = in.read(b)) != -1) {
                        out.write(b, 0, length);
                        fileUploadSize += length;
                        // Percent of fileSize, reported after each read of at most 2048 bytes.
                        // Example: 1024 of 4096 bytes gives 25.
                        final int progress = (int) ((fileUploadSize * 1.0f / fileSize) * 100);
                        listener.onProgress(progress);
                    }
                    out.flush();
                    // onSuccess runs after flush() but before the streams are closed in finally.
                    listener.onSuccess(dirPath + File.separator + fileName);

                } catch (Exception ee) {
                    ee.printStackTrace();
                    listener.onFailure();
                } finally {
                    // Close errors are only printed; they never cause a second listener call.
                    try {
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
