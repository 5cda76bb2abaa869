/*
 * Helpers for the pay SDK's startup and payment entry. On a replace-install, the version in the
 * packaged assets entry.xml is copied to a temp file and read into CommonVars.SDK_VERSION. That
 * version is then compared with the entry.xml already extracted under the files dir to decide
 * whether the extracted SDK folder and native library are removed. The other helpers check free
 * storage, validate required Intent extras, and turn an "&"-joined key=value order string into
 * Intent extras.
 */
package cn.uc.paysdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.text.TextUtils;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.StreamUtil;
import cn.uc.paysdk.common.utils.FileUtil;
import cn.uc.paysdk.common.utils.NativeApi;
import cn.uc.paysdk.common.utils.VersionUtil;
import cn.uc.paysdk.dex.JarEntryParser;
import cn.uc.paysdk.log.Logger;
import cn.uc.paysdk.upgrade.SDKUpgradeCtrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class Utils {

    private static final String TAG = "Utils";

    //PNG路径
    private static final String IMAGE_PATH = "images/pay.png";

    private Utils() {
    }

    // 覆盖安装时检查版本，如果原始版本更新则删除旧文件
    public static void handleReplaceInstall(Context context) {
        // This must run first: the comparison below reads CommonVars.SDK_VERSION, which this call
        // may replace with the packaged version.
        updateSdkVersion(context);
        //配置文件路径
        String filesSDKFolder = context.getFilesDir().getAbsolutePath() + File.separator + "UCPaySDK";
        String appXml = filesSDKFolder + File.separator + "jars" + File.separator + "entry.xml";

        //PNG路径
        String imageUrl = context.getFilesDir().getAbsolutePath() + File.separator + IMAGE_PATH;
        File image = new File(imageUrl);
        // The cached image is removed on every call, whatever the version outcome.
        if(image.exists())
            image.delete();

        String appDataVer = SDKUpgradeCtrl.getEntryVersion(appXml);
        // When the extracted entry.xml yields no version, only the native library is deleted and
        // the SDK folder is left in place.
        if (TextUtils.isEmpty(appDataVer)) {
            String path = NativeApi.getSoFullPath(context);
            SDKUpgradeCtrl.delete(path);
        } else {
            // A positive compare result removes both the extracted folder and the native library.
            // A zero or negative result leaves both untouched.
            if (VersionUtil.versionCompare(CommonVars.SDK_VERSION, appDataVer) > 0) {
                SDKUpgradeCtrl.delete(filesSDKFolder);
                String path = NativeApi.getSoFullPath(context);
                SDKUpgradeCtrl.delete(path);
            }
        }
    }

    // 更新当前sdk插件版本号为原始版本号
    private static void updateSdkVersion(Context context) {
        try {
            String assetsTempXmlPath = context.getFilesDir().getAbsolutePath() + File.separator + "AssetsTemp"
                    + File.separator + "entry.xml";
            // If the copy fails, SDK_VERSION keeps its previous value. The temp file is still
            // deleted in either case, and any exception from parsing is caught and only logged.
            if (releaseXml(context, assetsTempXmlPath)) {
                JarEntryParser parser = new JarEntryParser();
                parser.parser(assetsTempXmlPath);
                String originPluginVer = parser.getVE();
                if (!TextUtils.isEmpty(originPluginVer)) {
                    CommonVars.SDK_VERSION = originPluginVer;
                }
            }
            FileUtil.delete(assetsTempXmlPath);
        } catch (Exception e) {
            SDKLog.e("updateSdkVersion", "读取原始版本失败");
        }
    }

    // 释放Assets目录entry.xml文件
    private static boolean releaseXml(Context context, String xmlPath) {
        SDKLog.d("releaseAssetsTempXml", "==releaseAssetsTempXml==");
        // More than 1 MB must be free in the files dir before the asset is copied.
        if (isAppDataDirLeftSpaceEnough(context, 1)) {
            InputStream input = null;
            FileOutputStream output = null;
            byte[] buffer = new byte[1024];
            try {
                String jarAssetPath = "UCPaySDK" + File.separator + "jars";
                input = context.getAssets().open(jarAssetPath + File.separator + "entry.xml");
                File outputFile = new File(xmlPath);
                // Parent folders are created, and any stale copy is removed so the copy starts
                // from an empty file.
                if (!outputFile.getParentFile().exists()) {
                    outputFile.getParentFile().mkdirs();
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                outputFile.createNewFile();
                output = new FileOutputStream(outputFile);
                int size = 0;
                // The asset is copied in 1 KB chunks until read returns -1 at end of stream.
                while ((size = input.read(buffer)) > 0) {
                    output.write(buffer, 0, size);
                }
                input.close();
                output.close();
                // True is returned only after the full copy. I/O and runtime failures record
                // "init.module_xml_parse_error" and fall through to return false.
                return true;
            } catch (IOException e) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                SDKLog.e("releaseAssetsTempXml", "读取Assets目录entry.xml配置文件失败!");
            } catch (RuntimeException ex) {
                Logger.markError("init", "init.module_xml_parse_error", CommonVars.GAME_ID);
                ex.printStackTrace();
            } finally {
                StreamUtil.close(input);
                StreamUtil.close(output);
            }
        } else {
            Logger.markError("init", "init.module_no_space", CommonVars.GAME_ID);
            SDKLog.w("releaseAssetsTempXml", "内存不足，读取Assets目录entry.xml配置文件失败!");
        }
        return false;
    }

    /**
     * 检测指定数据目录是否有足够的存储空间
     * 
     * @param sizeMb 所需空间（MB）
     */
    public static boolean isAppDataDirLeftSpaceEnough(Context context, int sizeMb) {
        boolean ishasSpace = false;
        // The comparison is strict, so exactly sizeMb MB free counts as not enough.
        if (getDataDirLeftSpace(context) > sizeMb) {
            ishasSpace = true;
        }
        return ishasSpace;
    }

    /**
     * 获得手机数据目录剩余的存储空间（MB）
     */
    private static double getDataDirLeftSpace(Context context) {
        String path = context.getFilesDir().getPath();
        StatFs statFs = new StatFs(path);
        long blockSize = statFs.getBlockSize();
        long blocks = statFs.getAvailableBlocks();
        // Available bytes are converted to MB as a double. For example, 512 available blocks of
        // 4096 bytes gives 2097152 / 1048576 = 2.0.
        return (blocks * blockSize) / 1048576.00;
    }

    /**
     * 检查接收到的参数是否为空
     * 
     * @param list format： param key, param name, log code
     * @return param name
     */
    public static String checkInvalidParams(Intent intent, String code, List<String> list) {

        // The list is read as flat triples of key, name and reason. Integer division drops a
        // trailing partial triple, so a list of size 7 checks only 2 keys.
        for (int i = 0; i < list.size() / 3; i++) {
            String key = list.get(i * 3);
            String name = list.get(i * 3 + 1);
            String reason = list.get(i * 3 + 2);

            // A missing extra and an empty one are reported with the same reason. The name of the
            // first failing triple, in list order, is returned, and null means every key passed.
            if (!intent.hasExtra(key)) {
                Logger.markFail(code, reason, "");
                return name;
            }
            String value = intent.getStringExtra(key);
            if (TextUtils.isEmpty(value)) {
                Logger.markFail(code, reason, "");
                return name;
            }
            
            SDKLog.d(TAG, "检查参数是否为空->key:" + key + " name:" + name);
        }
        return null;
    }

    public static void translateJSPayInfo(String orderInfo, Intent intent) {
        if (TextUtils.isEmpty(orderInfo)) {
            return;
        }
        // Empty segments, such as the one between "&&", are skipped.
        String[] keyValues = orderInfo.split("\\&");
        for (String pair : keyValues) {
            if (!TextUtils.isEmpty(pair)) {
                translateCodeIntent(pair, intent);
            }
        }
    }

    private static void translateCodeIntent(String pair, Intent intent) {
        // Only pairs that split into exactly two parts are used. "k=a=b" gives three parts and is
        // ignored. Keys match case-insensitively and some are renamed, for example order_id to
        // cp_order_id. Unknown keys are ignored.
        String[] key_val = pair.split("\\=");
        if (key_val.length == 2) {
            if (key_val[0].equalsIgnoreCase("game_id")) {
                intent.putExtra("game_id", key_val[1]);
            } else if (key_val[0].equalsIgnoreCase("order_id")) {
                intent.putExtra("cp_order_id", key_val[1]);
            } else if (key_val[0].equalsIgnoreCase("user_id")) {
                intent.putExtra("user_id", key_val[1]);
            } else if (key_val[0].equalsIgnoreCase("prd_name")) {
                try {
                    // Only the product name is URL-decoded, so "Gold%20Pack" is stored as "Gold
                    // Pack".
                    intent.putExtra("product_name", URLDecoder.decode(key_val[1], "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    // Not valid percent-encoding, such as a bare '%': the name is kept as sent.
                    intent.putExtra("product_name", key_val[1]);
                }
            } else if (key_val[0].equalsIgnoreCase("order_amt")) {
                intent.putExtra("order_amount", key_val[1]);
            } else if (key_val[0].equalsIgnoreCase("notify_url")) {
                intent.putExtra("notify_url", key_val[1]);
            } else if (key_val[0].equalsIgnoreCase("attach_info")) {
                intent.putExtra("attach_info", key_val[1]);
            }
        }
    }

}
