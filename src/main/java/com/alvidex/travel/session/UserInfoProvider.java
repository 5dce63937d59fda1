/*
 * Keeps the current user in a static cache backed by the private "user" SharedPreferences file.
 * instance() loads the user lazily on first use, and saveOrUpdateUserInfo() writes the file and
 * replaces the cache.
 */
package com.alvidex.travel.session;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

/**
 * 存放用户信息
 */
public class UserInfoProvider {

    /**
     * Default that getLong returns when no id is stored, so a saved id of -1 would also read back
     * as no user.
     */
    private static final long USER_ID_OF_NOT_EXIST = -1;
    private static UserInfo instance;

    /**
     * 获取之前保存用户信息对象
     */
    public static UserInfo instance(Context context){
        if(instance != null){
            return instance;
        }
        // A null result is not cached, so later calls read the preferences again.
        return instance = readFromFile(context);
    }

    /**
     * 保存用户信息 到本地
     * @param activity
     * @param info
     */
    public static void saveOrUpdateUserInfo(ContextWrapper activity, UserInfo info) {
        SharedPreferences mySharedPreferences = activity.getSharedPreferences("user", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // getUserId is unboxed here, so info must carry a non-null id.
        editor.putLong("userId", info.getUserId());
        editor.putString("password", info.getPassword());
        editor.putString("userName", info.getUserName());
        // apply writes asynchronously, and the cache update below makes the new user visible
        // immediately.
        editor.apply();
        instance = info;
    }

    private static UserInfo readFromFile(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("user", Activity.MODE_PRIVATE);
        long userId = preferences.getLong("userId", USER_ID_OF_NOT_EXIST);
        if(USER_ID_OF_NOT_EXIST == userId){
            return null;
        }
        UserInfo info = new UserInfo();
        info.setUserId(userId);
        info.setPassword(preferences.getString("password", ""));
        info.setUserName(preferences.getString("userName", ""));
        return info;
    }
}
