/*
 * Applies an SDK update that has been unpacked into a temp folder under the app's files directory,
 * swapping it in place of the installed UCPaySDK folder when its entry.xml declares a newer
 * version. Versions are read from each folder's jars/entry.xml through JarEntryParser, and
 * CommonVars.SDK_VERSION is raised when a compared version is newer. checkDownloaded does the work
 * at most once per process once the static flag is set, deletes the temp folder on every exit, and
 * clears SdkPreference after a successful swap.
 */
package cn.uc.paysdk.upgrade;

import android.app.Activity;
import android.text.TextUtils;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.utils.VersionUtil;
import cn.uc.paysdk.dex.JarEntryParser;
import cn.uc.paysdk.setting.SdkPreference;
import cn.uc.paysdk.utils.SDKLog;

import java.io.File;

public class SDKUpgradeCtrl {
    private static final String TAG = "SDKUpgradeCtrl";// log输出TAG
    /**
     * Static, so it is shared across instances; only a run that reaches the end of the try sets
     * it, while the early returns leave it false so a later call checks again.
     */
    private static boolean isCheckUpgrade=false;         //是否已经执行检查升级操作

    private static final String ucpaysdk="ucpaysdk";

    public static final String ASSETS_UCPAYSDK="UCPaySDK";//assets文件中，默认sdk文件夹名
    private static final String TEMP_FOLDER="temp";//缓存temp文件夹名
    public static final String JARS_FOLDER_NAME="jars";//jars文件夹名
    public static final String ENTRY_XML="entry.xml";//entry配置文件名

    private final String mTempFolder;//缓存文件夹路径
    private final String mTempSDKFolder;//缓存sdk文件夹路径
    private final String mTempEntryXmlPath;//缓存sdk配置文件路径
    private final String mFilesSDKFolder;//files sdk路径
    private final String mFilesEntryXmlPath;//files sdk配置文件


    /**
     * With a files directory of /data/x/files, the temp entry is
     * /data/x/files/ucpaysdk/temp/UCPaySDK/jars/entry.xml and the installed one is
     * /data/x/files/UCPaySDK/jars/entry.xml.
     */
    public SDKUpgradeCtrl(Activity activity){
        //初始化文件路径
        mTempFolder = activity.getApplicationContext().getFilesDir()+File.separator+ucpaysdk+File.separator+TEMP_FOLDER;
        mTempSDKFolder=mTempFolder+File.separator+ASSETS_UCPAYSDK;
        mTempEntryXmlPath=
                mTempSDKFolder+File.separator+JARS_FOLDER_NAME+File.separator+ENTRY_XML;

        mFilesSDKFolder=activity.getApplicationContext().getFilesDir().getAbsolutePath()+File.separator+ASSETS_UCPAYSDK;
        mFilesEntryXmlPath=mFilesSDKFolder+File.separator+JARS_FOLDER_NAME+File.separator+ENTRY_XML;
    }
    /**
     * 检查SDK是更新，如果有更新重新加载文件夹
     */
    public void checkDownloaded(){
        try {

            if(isCheckUpgrade){
                SDKLog.d(TAG, "已经检查升级信息!不需要再检查!");
                return;
            }


            // An empty result means there is no installed SDK folder or its entry.xml could not be
            // parsed; SDK_VERSION is then kept as it is.
            final String curVersion = getEntryVersion(mFilesEntryXmlPath);

            if (!TextUtils.isEmpty(curVersion)){
                if(VersionUtil.versionCompare(curVersion, CommonVars.SDK_VERSION) > 0) {
                    CommonVars.SDK_VERSION=curVersion;
                }
            }

            // No temp folder means nothing was downloaded; the finally block still runs but finds
            // nothing to delete.
            File tempSDKCtrlFolder = new File(mTempFolder);
            if (!tempSDKCtrlFolder.exists())
            {
                SDKLog.d(TAG, "jar文件夹不存在, 不需要做文件夹替换操作");
                return;
            }
            String newVersion = getEntryVersion(mTempEntryXmlPath);
            SDKLog.d(TAG, "检查版本, 当前版本号:" + curVersion + ",新版本号:" + newVersion);
            if (!TextUtils.isEmpty(newVersion))
            {

                    // Only a strictly newer temp version is installed; an equal or older one is
                    // simply deleted by the finally block.
                    if (VersionUtil.versionCompare(newVersion, curVersion) > 0)
                    {
                        SDKLog.d(TAG, "新版本号，大于当前版本号，执行文件夹重命名操作");

                        // The old folder is moved into the temp folder first because renameTo
                        // cannot replace a non-empty directory. It is moved back if the rename
                        // fails, and otherwise the finally block deletes it with the temp folder.
                        File backup = new File(mTempFolder, "old");
                        new File(mFilesSDKFolder).renameTo(backup);
                        File tempSDKFolder = new File(mTempSDKFolder);
                        boolean rnFolder = tempSDKFolder.renameTo(new File(mFilesSDKFolder));
                        SDKLog.d(TAG, "重命名文件夹" + (rnFolder ? "成功" : "失败") + " src:" + mTempSDKFolder + "  dest" + mFilesSDKFolder);
                        if (!rnFolder) {
                            backup.renameTo(new File(mFilesSDKFolder));
                            return;
                        }

                        // Clearing drops all stored settings, including the ODEX digests keyed by
                        // APK path, so SDKSecurityUtil stores fresh digests on its next check
                        // against the new files.
                        SdkPreference.clearData();

                        CommonVars.SDK_VERSION = newVersion;

                    }
            }
            isCheckUpgrade=true;

        } catch (Exception e){
            // On any failure the flag is reset so the next call retries, and the temp folder is
            // still deleted by finally.
            SDKLog.e(TAG, 5026,"检查升级失败!" + e.getMessage());
            isCheckUpgrade=false;
        }finally {
            // Runs on every path, including the early returns, so a rejected download is discarded
            // and the backup "old" folder inside the temp folder goes with it.
            delete(mTempFolder);
        }
    }

    /**
     * Returns the version from entry.xml, or "" when the file is missing or parsing throws
     * anything.
     */
    public static String getEntryVersion(String entryXmlPath)
    {
        String entryVersion = "";
        File entryXml = new File(entryXmlPath);
        if(!entryXml.exists()) {
            return "";
        }
        final JarEntryParser parser = new JarEntryParser();
        try{
            parser.parser(entryXmlPath);
            entryVersion = parser.getVE();
        } catch (Throwable e) {
            e.printStackTrace();
            SDKLog.e(TAG, 5027,"xml parse失败：" + entryXmlPath + " error:" + e.getMessage());
            entryVersion = "";
        }
        return entryVersion;
    }

    /**
     * Deletes depth first, since File.delete removes a directory only when it is empty; errors are
     * printed and swallowed, so a partial delete can remain.
     */
    public static void delete(String dir) {
        try {
            if (TextUtils.isEmpty(dir)) {
                return;
            }
            File file = new File(dir);
            if (file == null || !file.exists()) {
                return;
            }

            if (file.isDirectory()) {
                File[] list = file.listFiles();
                if (list != null && list.length > 0) {
                    for (int i = 0; i < list.length; i++) {
                        delete(list[i].toString());
                    }
                }
            }
            file.delete();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件夹中sdk版本信息
     */
    public String getVersion() {
        // Prefers the installed folder's version and falls back to CommonVars.SDK_VERSION when
        // entry.xml is absent or unreadable.
        String version = getEntryVersion(mFilesEntryXmlPath);
        if (TextUtils.isEmpty(version)) {
            version = CommonVars.SDK_VERSION;
        }
        return version;
    }
}
