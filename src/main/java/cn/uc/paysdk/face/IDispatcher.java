/*
 * Contract each module implements: register hands it the context, version, listener and full
 * dispatcher map.
 */
package cn.uc.paysdk.face;

import android.content.Context;

import cn.uc.paysdk.SdkListener;

import java.util.Map;

public interface IDispatcher {
    void register(Context ctx, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers);
}
