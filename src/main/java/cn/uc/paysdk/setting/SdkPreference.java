/*
 * Stores the SDK's small settings in one private SharedPreferences file, opened lazily from the
 * application context held in CommonVars.context. Every accessor except getEditor opens the file
 * on first use through init. The setters and clearData are synchronized and write with commit, so
 * each write is on disk when they return. The ODEX digest entries are kept per APK path by
 * appending "." and the path to a fixed key, and clearData wipes them together with the UI,
 * project and plugin entries.
 */
package cn.uc.paysdk.setting;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.paysdk.common.CommonVars;

/**
 * SDK SharedPreferences 工具类，存取简单配置参数
 */
public class SdkPreference {

	private final static String CLASS_NAME = "SdkPreference";
	
    // SDK 管理存储配置的Preference的名称
    private final static String PREF_UCGAME_SDK_NAME = "cn.uc.paysdk.pref";
    // 采用技术localization标识，是否重置UI
    private final static String PREF_RESET_UI = "cn.uc.paysdk.resetui";
    // 采用技术localization标识，指定项目名称
    private final static String PREF_REX_PROJ = "cn.uc.paysdk.rexProj";
    // 加载的插件文件路径
    private final static String PREF_PLUGIN_FILE_PATH = "cn.uc.paysdk.plugin.file.path";

    /**
     * Shared handle for the whole process; it stays null until init finds an application context.
     */
    private static SharedPreferences _sdkPref = null;

    /**
     * Base keys for the ODEX block digests; the stored key is base + "." + apkPath, so
     * "/data/a.apk" gives "cn.uc.paysdk.dex.suffix.md5./data/a.apk", one entry per path.
     */
    private final static String PREF_ODEX_SUFFIX_MD5 = "cn.uc.paysdk.dex.suffix.md5";
    private final static String PREF_ODEX_PERFIX_MD5 = "cn.uc.paysdk.dex.perfix.md5";

    /**
     * Lazily opens the preference file; the null check is repeated here because unsynchronized
     * getters can race to this call. When there is no application context, the field stays null.
     */
    private synchronized static void init() {
        if (_sdkPref == null
              && CommonVars.context.getApplicationContext() != null)
        {
            _sdkPref = CommonVars.context.getApplicationContext()
                  .getSharedPreferences(PREF_UCGAME_SDK_NAME, Context.MODE_PRIVATE);
        }
	}

    /**
     * Unlike the other accessors this one never calls init, so it returns null until some other
     * method has opened the file.
     */
    public static SharedPreferences.Editor getEditor(){
        if(_sdkPref==null){
            return null;
        }

        return _sdkPref.edit();
    }

    public synchronized static void setPluginFilePath(String path) {
        if (_sdkPref == null) {
            init();
        }
        SharedPreferences.Editor editor = _sdkPref.edit();
        editor.putString(PREF_PLUGIN_FILE_PATH, path);
        editor.commit();
    }

	public synchronized static void setResetUI(int isResetUI) {
        if (_sdkPref == null) {
			init();
		}
        SharedPreferences.Editor editor = _sdkPref.edit();
        editor.putInt(PREF_RESET_UI, isResetUI);
		editor.commit();
	}

    /**
     * Returns 0 when the flag was never stored.
     */
    public static int getResetUI() {
        if (_sdkPref == null) {
            init();
        }
        return _sdkPref.getInt(PREF_RESET_UI, 0);
    }
    
	// 保存指定项目名称
    public synchronized static void setRexProj(String projName) {
        if (_sdkPref == null) {
			init();
		}
        SharedPreferences.Editor editor = _sdkPref.edit();
        editor.putString(PREF_REX_PROJ, projName);
		editor.commit();
	}
	
	/**
	 * Falls back to the empty string when no project name was stored.
	 */
	public static String getRexProj(){
        if (_sdkPref == null) {
            init();
        }
        return _sdkPref.getString(PREF_REX_PROJ, "");
    }

    /**
     * Returns "" when no digest was stored for this path, which SDKSecurityUtil treats as a first
     * run and answers by storing the current digest.
     */
    public static String getODexSuffixMd5(String apkPath) {
        if (_sdkPref == null) {
            init();
        }
        return _sdkPref.getString(PREF_ODEX_SUFFIX_MD5 + "." + apkPath, "");
    }

    public synchronized static void setODexSuffixMd5(String apkPath, String suffixMd5) {
        if (_sdkPref == null) {
            init();
        }
        SharedPreferences.Editor editor = _sdkPref.edit();
        editor.putString(PREF_ODEX_SUFFIX_MD5 + "." + apkPath, suffixMd5);
        editor.commit();
    }

    public static String getODexPerfixMd5(String apkPath) {
        if (_sdkPref == null) {
            init();
        }
        return _sdkPref.getString(PREF_ODEX_PERFIX_MD5 + "."+ apkPath, "");
    }

    public synchronized static void setODexPerfixMd5(String apkPath, String perfixMd5) {
        if (_sdkPref == null) {
            init();
        }
        SharedPreferences.Editor editor = _sdkPref.edit();
        editor.putString(PREF_ODEX_PERFIX_MD5 + "." + apkPath, perfixMd5);
        editor.commit();
    }

    /**
     * Removes every entry in the file, including the per-path ODEX digests, and writes the removal
     * synchronously.
     */
    public synchronized static void clearData(){
        if(_sdkPref==null){
            init();
        }

        SharedPreferences.Editor edit  = _sdkPref.edit();
        edit.clear();
        edit.commit();

    }
}
