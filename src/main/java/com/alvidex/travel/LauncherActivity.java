/*
 * Entry screen that first makes sure a fixed set of runtime permissions is granted. It then tries
 * to log in silently with the stored credentials and routes either to the navigation screen or to
 * the login screen. onCreate calls requestPermission. If nothing is missing it calls launch
 * directly; otherwise launch runs from onRequestPermissionsResult once every requested permission
 * comes back granted. launch reads UserInfoProvider and, with no stored user, goes straight to
 * login; otherwise it sends an asynchronous login request, and each outcome starts exactly one
 * next activity and finishes this one.
 */
package com.alvidex.travel;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfo;
import com.alvidex.travel.session.UserInfoProvider;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {

    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Set the first time the permission check runs, so any later call to requestPermission skips
     * the check and returns true.
     */
    private boolean isPermissionRequested;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        // A false result means the system permission dialog is showing, and launch waits for
        // onRequestPermissionsResult instead.
        if (requestPermission()) {
            launch();
        }
    }

    /**
     * Returns true when launching may go ahead now, and false when missing permissions were just
     * requested with request code 1. Example: if only CAMERA is denied, the list holds that one
     * name, the dialog opens and false is returned.
     */
    private boolean requestPermission() {
        if (!isPermissionRequested) {
            isPermissionRequested = true;
            ArrayList<String> permissionsList = new ArrayList<>();
            String[] permissions = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    // 进入到这里代表没有权限.
                    permissionsList.add(perm);
                }
            }

            if (!permissionsList.isEmpty()) {
                // Only the missing permissions are requested; the code 1 must match the case
                // handled in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissionsList.toArray(new String[permissionsList.size()]), 1);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for any other request code are ignored.
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, is treated as an
                // error and closes the activity.
                if (grantResults.length > 0) {
                    for (int result : grantResults) {
                        // A single denial shows the toast and finishes, so launch runs only when
                        // every requested permission was granted.
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, "必须同意所有权限才能使用旅行规划大师", Toast.LENGTH_LONG).show();
                            finish();
                            return;
                        }
                    }

                    launch();
                } else {
                    Toast.makeText(this, "发生未知错误", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    private void launch() {
        // A null user means no credentials are stored, so no network call is made.
        UserInfo userInfo = UserInfoProvider.instance(this);
        if (userInfo != null) {
            UserService.LoginReq loginReq = new UserService.LoginReq();
            loginReq.setKeyword(userInfo.getUserName());
            loginReq.setPassword(userInfo.getPassword());
            UserService userService = RetrofitUtil.get().create(UserService.class);
            // The callbacks run after onCreate has returned, and each branch ends by starting
            // another activity and finishing this one.
            userService.login(loginReq).enqueue(new Callback<ResponseWrapper<UserService.LoginResponse>>() {
                @Override
                public void onResponse(Call<ResponseWrapper<UserService.LoginResponse>> call,
                        Response<ResponseWrapper<UserService.LoginResponse>> response) {
                    ResponseWrapper<UserService.LoginResponse> resp = response.body();
                    // A null body, as with a non-2xx HTTP status, and a wrapper that reports
                    // failure both lead to the login screen.
                    if (resp != null && resp.isSuccess()) {
                        UserService.LoginResponse loginResponse = resp.getData();
                        // The server handled the call but rejected the stored credentials, so the
                        // user has to log in by hand.
                        if (!loginResponse.getLoginSuccess()) {
                            Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                            LauncherActivity.this.startActivity(loginIntent);
                            LauncherActivity.this.finish();
                            return;
                        }

                        Intent nav = new Intent(LauncherActivity.this, NavigationActivity.class);
                        LauncherActivity.this.startActivity(nav);
                        LauncherActivity.this.finish();
                    } else {
                        Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                        LauncherActivity.this.startActivity(loginIntent);
                        LauncherActivity.this.finish();
                        // Logs the whole wrapper as JSON for diagnosis; resp may be null on this
                        // path.
                        Log.e(TAG, new Gson().toJson(resp));
                        Toast.makeText(LauncherActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseWrapper<UserService.LoginResponse>> call, Throwable t) {
                    // String.valueOf turns a missing message into the text "null".
                    Log.e(TAG, String.valueOf(t.getMessage()));
                    Toast.makeText(LauncherActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                    Intent loginIntent = new Intent(LauncherActivity.this, LoginActivity.class);
                    LauncherActivity.this.startActivity(loginIntent);
                    LauncherActivity.this.finish();
                }
            });
        } else {
            startActivity(new Intent(LauncherActivity.this, LoginActivity.class));
            finish();
        }
    }
}
