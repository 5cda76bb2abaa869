/*
 * Lazily creates one shared SdkListener; the synchronized getter stops concurrent first calls from
 * making two.
 */
package cn.uc.paysdk;

public class SdkListener {
    private static SdkListener sListener = null;

    public static synchronized SdkListener getSdkListener() {
        if (sListener == null) {
            sListener = new SdkListener();
        }
        return sListener;
    }
}
