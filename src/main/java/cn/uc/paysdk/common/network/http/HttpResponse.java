/*
 * Holds the outcome of an HttpRequest: either a server status code with body bytes, or a negative
 * local error code with a message. Only the two factories set the fields.
 */
package cn.uc.paysdk.common.network.http;

public class HttpResponse {
    /** 没有网络 **/
    public static final int NO_NETWORK = -3;

    /** 网络错误 **/
    public static final int ERR_NETWORK = -5;

    /** 取消请求 **/
    public static final int ERR_CANCEL = -11;

    /** 缺少url **/
    public static final int ERR_NO_URL = -20;

    /** 返回成功 **/
    public static final int SUCCESS = 200;

    /** 响应码 **/
    private int mRespCode;
    /** 失败原因 **/
    private String mMsg;
    /** 数据 **/
    private byte[] mRespData;

    /** 获取响应码 **/
    public int getCode() {
        return mRespCode;
    }

    /** 获取响应内容 **/
    public byte[] getData() {
        return mRespData;
    }

    /** 获取响应失败msg **/
    public String getMsg() {
        return mMsg;
    }

    /** 判断请求是否成功 **/
    public boolean isSucc() {
        // Only exactly 200 counts; 204 or any negative local error returns false.
        return SUCCESS == mRespCode;
    }

    /**
     * mMsg stays null for responses built here.
     */
    public static final HttpResponse buildResponse(int code, byte[] data) {
        final HttpResponse resp = new HttpResponse();
        resp.mRespCode = code;
        resp.mRespData = data;
        return resp;
    }

    /**
     * mRespData stays null, so callers must check before reading data.
     */
    public static final HttpResponse makeFailedResponse(int code, String msg) {
        final HttpResponse resp = new HttpResponse();
        resp.mRespCode = code;
        resp.mMsg = msg;
        return resp;
    }
}
