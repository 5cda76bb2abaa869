/* Stand-in for the pay payment module that the full product ships as a jar: its dispatcher keeps what register gives it. */
package cn.uc.paysdk.stub;

import android.content.Context;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;

import java.util.Map;

public class PayModule implements IDispatcher {
    private static final PayModule INSTANCE = new PayModule();
    public Context context;
    public String version;
    public SdkListener listener;
    public Map<Commands, IDispatcher> dispatchers;

    public static IDispatcher getInstance() {
        return INSTANCE;
    }

    @Override
    public void register(Context ctx, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers) {
        this.context = ctx;
        this.version = version;
        this.listener = listener;
        this.dispatchers = dispatchers;
    }
}
