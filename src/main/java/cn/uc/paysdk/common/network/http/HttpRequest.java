/*
 * Sends a byte body to a URL over HttpURLConnection or HttpsURLConnection and turns the outcome
 * into an HttpResponse. Callers set it up with chained setters and then call post. post checks
 * connectivity, opens a connection (through the system default proxy when one is set), writes the
 * body, reads the status and the whole response body, and disconnects. Any IOException becomes a
 * failed response rather than being thrown. The current connection and the canceled flag are
 * shared between post and shutdown, so calling shutdown during a post disconnects it and marks the
 * failure as a cancel.
 */
package cn.uc.paysdk.common.network.http;

import android.content.Context;
import android.text.TextUtils;

import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.NetWorkInfoUtil;
import cn.uc.paysdk.common.utils.SSLUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
public class HttpRequest {
    /**
     * In seconds: setTimeout multiplies by 1000, so 10 becomes 10000 ms, used for both the connect
     * and the read timeout.
     */
    private static final int DEFAULT_TIMEOUT = 10;
    private static final String DEFAULT_UA = "UC";

    private Context mContext;
    /**
     * Set by shutdown and cleared at the start of each doPost; post reads it to tell a cancel from
     * a network error.
     */
    private boolean mCanceled = false;
    /**
     * Chooses which connection class the connection is cast to; only setUrl changes it.
     */
    private boolean mIsHttps = false;
    private URLConnection mUrlConnection;
    private String mUrl;
    /**
     * Stays null until setUA receives a non-empty value.
     */
    private String mUA;
    private HashMap<String, String> mHeaders = new HashMap<String, String>();
    private int mTimeout;
    private RequestMethod mMethod;

    public enum RequestMethod {
        GET, POST
    }

    /**
     * A new request uses a 10 second timeout and POST until the setters change them.
     */
    public HttpRequest(Context ctx) {
        mContext = ctx;
        setTimeout(DEFAULT_TIMEOUT);
        setRequestMethod(RequestMethod.POST);
    }

    public HttpRequest setTimeout(int second) {
        // Zero or negative values are ignored, keeping the previous timeout.
        if (second > 0) {
            mTimeout = second * 1000;
        }
        return this;
    }

    public HttpRequest setUrl(String url) {
        // A null or empty URL is ignored, so the previous URL and its scheme flag stay.
        if (!TextUtils.isEmpty(url)) {
            mUrl = url;
            mIsHttps = mUrl.startsWith("https");
        }
        return this;
    }

    public HttpRequest setHeaderField(String key, String value) {
        // Null or empty values are dropped, so an earlier value for that key stays; a non-empty
        // value replaces it.
        if (!TextUtils.isEmpty(value)) {
            mHeaders.put(key, value);
        }
        return this;
    }

    public HttpRequest setUA(String ua) {
        if (!TextUtils.isEmpty(ua)) {
            mUA = ua;
        }
        return this;
    }

    public HttpRequest setRequestMethod(RequestMethod method) {
        mMethod = method;
        return this;
    }

    /**
     * After this, mCanceled is true and the field is null, so a second call disconnects nothing.
     */
    public void shutdown() {
        // check before marking as canceled, otherwise the connection is never closed
        boolean shouldDisconnect = canShutDown();
        mCanceled = true;
        if (shouldDisconnect) {
            if (mIsHttps) {
                ((HttpsURLConnection) mUrlConnection).disconnect();
            } else {
                ((HttpURLConnection) mUrlConnection).disconnect();
            }
        }
        mUrlConnection = null;
    }

    private boolean canShutDown() {
        return !mCanceled && null != mUrlConnection;
    }

    /**
     * Returns NO_NETWORK (-3) with no active network, and otherwise the result of doPost, mapping
     * any IOException to ERR_CANCEL (-11) or ERR_NETWORK (-5).
     */
    public HttpResponse post(byte[] data, String cntType) {
        HttpResponse response = null;
        boolean isNetWorkOk = NetWorkInfoUtil.isActiveNetworkAvailable(mContext);
        if (isNetWorkOk) {
            try {
                response = doPost(data, cntType);
            } catch (IOException e) {
                // For example, if shutdown disconnects while the body is being read, the read
                // throws and mCanceled is true, so the result is -11 rather than -5.
                if (mCanceled) {
                    response = HttpResponse.makeFailedResponse(HttpResponse.ERR_CANCEL, "取消请求");
                } else {
                    response = HttpResponse.makeFailedResponse(HttpResponse.ERR_NETWORK, "网络异常");
                }
            }
        } else {
            response = HttpResponse.makeFailedResponse(HttpResponse.NO_NETWORK, "没有网络");
        }
        return response;
    }

    /**
     * Opens a new connection on each call, and a new call starts uncanceled. Custom headers are
     * applied after Content-Type and User-Agent, so a header with the same name in mHeaders
     * replaces them. The connection is used through a local reference, since shutdown on another
     * thread clears the field.
     */
    private HttpResponse doPost(final byte[] data, String cntType) throws IOException {
        HttpResponse resp;
        if (!TextUtils.isEmpty(mUrl)) {
            // Without this reset, a shutdown from an earlier request would label this request's
            // failures as canceled.
            mCanceled = false;
            URL url = new URL(mUrl);
            Proxy proxy = getProxy();
            final URLConnection conn;
            if (proxy != null) {
                conn = url.openConnection(proxy);
            } else {
                conn = url.openConnection();
            }
            mUrlConnection = conn;
            if (mIsHttps) {
                ((HttpsURLConnection) conn).setRequestMethod(mMethod.name());
                SSLUtils.setCertificate((HttpsURLConnection) conn);
            } else {
                ((HttpURLConnection) conn).setRequestMethod(mMethod.name());
            }
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            // Needed before getOutputStream in call can be used to send the body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", cntType);
            conn.setRequestProperty("User-Agent", mUA);
            Iterator<Map.Entry<String, String>> iter = mHeaders.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String key = entry.getKey();
                String val = entry.getValue();
                conn.setRequestProperty(key, val);
            }
            resp = call(conn, data);
            // Disconnects after a completed exchange; this also sets mCanceled, which the next
            // doPost resets.
            shutdown();
        } else {
            // No connection is opened; the result carries ERR_NO_URL (-20).
            resp = HttpResponse.makeFailedResponse(HttpResponse.ERR_NO_URL, "请求地址为空");
        }
        return resp;
    }

    /**
     * Writes and closes the body before asking for the status, because getResponseCode is what
     * waits for the server's reply. For statuses of 400 and above, HttpURLConnection's
     * getInputStream throws, so post reports those as ERR_NETWORK rather than as a response with
     * that code.
     */
    private HttpResponse call(final URLConnection conn, final byte[] data) throws IOException {
        DataOutputStream ops;
        int respCode;
        ops = new DataOutputStream(conn.getOutputStream());
        ops.write(data);
        ops.flush();
        ops.close();
        if (mIsHttps) {
            respCode = ((HttpsURLConnection) conn).getResponseCode();
        } else {
            respCode = ((HttpURLConnection) conn).getResponseCode();
        }
        byte[] respData = buildRespBody(conn.getInputStream());
        return HttpResponse.buildResponse(respCode, respData);
    }

    /**
     * Copies the stream in chunks of at most 1024 bytes until read returns -1, so an empty body
     * gives a zero-length array.
     */
    private byte[] buildRespBody(InputStream in) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count;
        while ((count = in.read(data, 0, 1024)) != -1) {
            output.write(data, 0, count);
        }
        data = output.toByteArray();
        StreamUtil.close(output);
        return data;
    }

    /**
     * 获取使用网关方式时的代理
     */
    private Proxy getProxy() {
        Proxy proxy = null;
        String proxyHost = android.net.Proxy.getDefaultHost();
        int proxyPort = android.net.Proxy.getDefaultPort();
        // A null host or a port of -1 means no system proxy is set, so null is returned and doPost
        // opens a direct connection.
        if (null != proxyHost && -1 != proxyPort) {
            SocketAddress socketAddress = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.HTTP, socketAddress);
        }
        return proxy;
    }
}
