/*
 * Starts optional carrier payment SDKs through reflection and native loading, so the app keeps
 * running when a carrier library is not packaged. initUnicom gets the Unicom singleton and calls
 * its initSDK with a dynamic proxy listener, and initNJ loads a native library. initMM probes
 * which MM helper class is present and calls the matching install method. The public init methods
 * catch failures and only log them, except initMM318, which throws to its caller.
 */
package cn.uc.paysdk.utils;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 各运营商相关初始化相关工具类
 */
public class ISPHelper {

    private static final String TAG = "ISPHelper";

    private ISPHelper() {
    }

    /**
     * 联通支付初始化
     * 
     * @param application    application实例
     */
    public static void initUnicom(Application application) {
        try {

            SDKLog.d(TAG, "联通初始化开始 ...");

            String clzName = "com.unicom.dcLoader.Utils";
            Class<?> clz = Class.forName(clzName);
            String fName = "getInstances";
            Method f = clz.getMethod(fName);
            if (f == null) {
                SDKLog.d(TAG, 5000, "找不到单例入口函数!");
                return;
            }
            
            // getInstances is called with the class as receiver, which Method.invoke ignores when
            // the method is static.
            Object uHelper = f.invoke(clz);
            if (uHelper == null) {
                SDKLog.d(TAG, 5001, "初始单例失败!");
                return;
            }

            fName = "initSDK";
            String pClzName = "com.unicom.dcLoader.Utils$UnipayPayResultListener";
            Class<?> innerClz = Class.forName(pClzName);
            // initSDK is looked up with the listener interface loaded by Class.forName above, so
            // the proxy built below implements exactly that interface type.
            f = uHelper.getClass().getMethod(fName, Context.class, innerClz);
            if (f == null) {
                SDKLog.d(TAG, 5002, "找不到initSDK函数!");
                return;
            }
            
            Class<?>[] intfArr = new Class<?>[] { innerClz };
            // The proxy is defined in the listener interface's own class loader so that initSDK
            // accepts it as an argument.
            Object o = Proxy.newProxyInstance(innerClz.getClassLoader(),
                    intfArr, new ProxyOnUnipayPayResultListener());
            
            f.invoke(uHelper, application, o);
            
            SDKLog.d(TAG, "联通初始化结束 ...");
        } catch (Throwable tt) {
            // Any failure, including a missing Unicom class or an exception thrown by initSDK,
            // ends here with code 5003 and initialization is skipped.
            SDKLog.d(TAG, 5003, "registerEnvironment函数调用失败!");
        }
    }

    /**
     * 定义联通接口回调类，所有回调均忽略
     */
    private static class ProxyOnUnipayPayResultListener implements
            InvocationHandler
    {

        @Override
        public Object invoke(Object proxy, Method m, Object[] args)
                throws Throwable
        {
            return null;
        }
    }

    /**
     * 初始化移动基地
     */
    public static void initNJ() {
        SDKLog.d(TAG,"移动基地初始化开始 ...");
        try {
            // loadLibrary resolves the name to libmegjb.so in the app's native library path; a
            // missing library only logs code 5004.
            System.loadLibrary("megjb");
        } catch (Throwable tt) {
            SDKLog.d(TAG, 5004, "加载南京基地libmegjb.so失败!");
        }
        SDKLog.d(TAG,"移动基地初始化结束 ...");
    }

    /**
     * MM深度定制初始化
     * 
     * @param application
     */
    public static void initMM(Application application) {
        SDKLog.d(TAG,"MM初始化开始 ...");
        // Starts as 3.1.9 and is downgraded as the class probes below fail.
        String version = "3.1.9";
        try {
            String clzName = "com.secneo.mmb.Helper";
            Class<?> helperClz = null;
            // The inner try lets a missing 3.1.8.2 helper fall through to the 3.1.8 catch below.
            try {
                try {
                    // 3.1.9和3.1.8.2之前的接口有些不同
                    helperClz = Class.forName(clzName);
                } catch (ClassNotFoundException nfe) {
                    // 3.1.8.2版本初始化
                    clzName = "com.secneo.wrapper.Helper";
                    helperClz = Class.forName(clzName);
                    version = "3.1.8.2";
                }
            } catch (Exception e) {
                // 更低版本3.1.8em等版本，没有明确的包名区别标识
                initMM318(application);
                version = "3.1.8";
            }

            // Skipped for 3.1.8 because initMM318 has already run in the catch above.
            if (!version.equals("3.1.8")) {
                // 有明确的包名区别标识的版本中都是调用helper的install方法
                try {
                    String fName = "install";
                    Method f = helperClz.getMethod(fName, Application.class);
                    // A NoSuchMethodException from getMethod sends the call on to initMM318; other
                    // failures, such as the invoked install throwing, reach the outer catch.
                    f.invoke(helperClz, application);
                } catch (NoSuchMethodException nfe) {
                    // 3.1.8之前版本的install方法多了一个参数
                    initMM318(application);
                }
            }

        } catch (Throwable tt) {
            SDKLog.d(TAG,"application 初始化mm失败");
            // 存在移动基地，但是不存在移动MM包的情况，直接忽略异常
        }
        SDKLog.d(TAG,"MM初始化结束 ...");
    }

    /**
     * 3.1.8版本的MM初始化
     * 
     * @param application
     * @throws Exception
     */
    public static void initMM318(Application application) throws Exception {
        String clzName = "com.secneo.sdkp.DexHelper";
        Class<?> helperClz = Class.forName(clzName);
        Method f;
        String fName = "install";
        // Failures here propagate to the caller; the second argument names the protected jar that
        // DexHelper is asked to install.
        f = helperClz.getMethod(fName, Application.class, String.class);
        if (f != null) {
            f.invoke(helperClz, application, "mmbilling.3.1.8.jar.protected.jar");
        } else {
            SDKLog.d(TAG,"DexHelper.install反射调用失败!");
        }
    }

}
