/*
 * Login form that collects a user name and password and sends them to the login endpoint. On
 * success it saves the credentials through UserInfoProvider, which lets LauncherActivity log in
 * silently on the next start, and then opens the navigation screen. It also turns the tail of the
 * agreement text into a tappable link and offers a jump to registration. Any failure keeps the
 * user on this screen with a toast.
 */
package com.alvidex.travel;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfo;
import com.alvidex.travel.session.UserInfoProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText usernameEditText;
    private EditText passwordEditText;
    private Button loginButton;
    private Button registerButton;
    private TextView protocolText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEditText = findViewById(R.id.username);
        passwordEditText = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        registerButton = findViewById(R.id.register);
        protocolText = findViewById(R.id.protocol_text);

        // The link and the colour both cover the text from character index 7 to the end, so the
        // first seven characters stay plain; editing that text in the layout shifts what gets
        // linked.
        SpannableString spanText = new SpannableString(protocolText.getText());
        spanText.setSpan(new URLSpan("http://planner.example/agreement/privacy_agreement.html"), 7,
                spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)), 7, spanText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolText.setText(spanText);
        // Without LinkMovementMethod the URLSpan is drawn but taps on it do nothing.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivity(intent);
                // Registration replaces this screen instead of stacking on top of it.
                LoginActivity.this.finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed; the password is sent and later stored exactly as
                // typed.
                final String username = usernameEditText.getText().toString().trim();
                final String password = passwordEditText.getText().toString();

                UserService.LoginReq loginReq = new UserService.LoginReq();
                loginReq.setKeyword(username);
                loginReq.setPassword(password);
                UserService userService = RetrofitUtil.get().create(UserService.class);
                // Both fields are sent as entered, including empty ones, and the server decides
                // whether they match an account.
                userService.login(loginReq).enqueue(new Callback<ResponseWrapper<UserService.LoginResponse>>() {
                    @Override
                    public void onResponse(Call<ResponseWrapper<UserService.LoginResponse>> call,
                            Response<ResponseWrapper<UserService.LoginResponse>> response) {
                        ResponseWrapper<UserService.LoginResponse> resp = response.body();
                        if (resp != null && resp.isSuccess()) {
                            UserService.LoginResponse loginResponse = resp.getData();
                            // The call succeeded but the server rejected the credentials, so the
                            // user stays here to try again.
                            if (!loginResponse.getLoginSuccess()) {
                                Toast.makeText(LoginActivity.this, "用户名或密码与实际不符", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // Reuses the stored record when one exists, so fields not set below
                            // keep their values; otherwise it starts from a fresh one.
                            UserInfo userInfo = UserInfoProvider.instance(LoginActivity.this);
                            if (userInfo == null) {
                                userInfo = new UserInfo();
                            }

                            userInfo.setUserId(loginResponse.getUserId());
                            userInfo.setPassword(password);
                            userInfo.setUserName(username);
                            // Saving happens before navigating because LauncherActivity reads this
                            // record on the next start to log in automatically.
                            UserInfoProvider.saveOrUpdateUserInfo(LoginActivity.this, userInfo);

                            Intent nav = new Intent(LoginActivity.this, NavigationActivity.class);
                            LoginActivity.this.startActivity(nav);
                            LoginActivity.this.finish();
                        } else {
                            // Reached for a null body or for a wrapper that reports failure.
                            Log.e(TAG, new Gson().toJson(resp));
                            Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseWrapper<UserService.LoginResponse>> call, Throwable t) {
                        Log.e(TAG, String.valueOf(t.getMessage()));
                        // Network and conversion errors only show a toast, and the form keeps its
                        // input so the user can retry.
                        Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_LONG).show();
                    }
                });

            }
        });
    }
}
