/*
 * Builds one statistics record for a shell action and passes it to Logger.record under the "shell"
 * category, tagged with the current game id. Every one of the six parameters always produces its
 * own key a1 to a6, so the record shape stays fixed whatever is passed.
 */
package cn.uc.paysdk.utils;

import android.text.TextUtils;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.log.Logger;

/**
 * ucshell统计
 */
public class StatLog {
    public static final String TAG = "StatLog";

    /**
     * The method is synchronized on the class, so concurrent callers each build and record their
     * string in turn. Null and empty params both give an empty value, so action("x", "p", null,
     * null, null, null, null) records "a1=p&a2=&a3=&a4=&a5=&a6=".
     */
    public static synchronized void action(String action, String param1, String param2, String param3,
            String param4, String param5, String param6) {

        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(param1)) {
            sb.append("a1=");
            sb.append(param1);
        } else {
            sb.append("a1=");
            sb.append("");
        }

        if (!TextUtils.isEmpty(param2)) {
            sb.append("&a2=");
            sb.append(param2);
        } else {
            sb.append("&a2=");
            sb.append("");
        }

        if (!TextUtils.isEmpty(param3)) {
            sb.append("&a3=");
            sb.append(param3);
        } else {
            sb.append("&a3=");
            sb.append("");
        }

        if (!TextUtils.isEmpty(param4)) {
            sb.append("&a4=");
            sb.append(param4);
        } else {
            sb.append("&a4=");
            sb.append("");
        }

        if (!TextUtils.isEmpty(param5)) {
            sb.append("&a5=");
            sb.append(param5);
        } else {
            sb.append("&a5=");
            sb.append("");
        }

        if (!TextUtils.isEmpty(param6)) {
            sb.append("&a6=");
            sb.append(param6);
        } else {
            sb.append("&a6=");
            sb.append("");
        }

        // When CommonVars.GAME_ID is null or empty, the literal "-9999" is recorded in its place,
        // so every record carries a non-empty game id.
        String gameID = CommonVars.GAME_ID;
        if (TextUtils.isEmpty(gameID)) {
            gameID = "-9999";
        }

        Logger.record(TAG, "shell", action, sb.toString(), false, gameID);
    }
}
