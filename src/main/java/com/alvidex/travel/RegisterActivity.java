/*
 * Registration screen: turns part of the agreement text into a tappable link, then on the sign-up
 * tap validates username, email and password in that order, stopping at the first failure with a
 * toast. Valid input is sent as a User to UserService.register; on success the returned id, the
 * username and the password are stored through UserInfoProvider, NavigationActivity is started and
 * this activity finishes. Any failed or rejected response only logs and shows a toast, leaving the
 * form in place.
 */
package com.alvidex.travel;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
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
import com.alvidex.travel.model.User;
import com.alvidex.travel.service.ResponseWrapper;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfo;
import com.alvidex.travel.session.UserInfoProvider;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();

    // UI references.
    private EditText usernameView;
    private EditText emailView;
    private EditText passwordView;
    private EditText confirmPasswordView;
    private TextView protocolText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // Set up the register form.
        Button signUpButton = findViewById(R.id.register);
        usernameView = findViewById(R.id.username);
        emailView = findViewById(R.id.email);
        passwordView = findViewById(R.id.password);
        confirmPasswordView = findViewById(R.id.confirm_password);
        protocolText = findViewById(R.id.protocol_text);

        // 文本加链接
        SpannableString s = new SpannableString(protocolText.getText());
    // 设置部分文字点击事件
        ClickableSpan clickableSpan = new URLSpan("http://travel-planner.example/agreement/privacy_agreement.html");

        // The link and color spans cover from character index 8 to the end of the existing text;
        // SpannableString throws if the text is shorter than 8 characters.
        s.setSpan(clickableSpan, 8, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary)), 8, s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        protocolText.setText(s);

        // Without LinkMovementMethod the URLSpan would be drawn but taps would not open the link.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userName = usernameView.getText().toString();
                String email = emailView.getText().toString();
                String password = passwordView.getText().toString();
                String confirmPassword = confirmPasswordView.getText().toString();

                // Each check shows its own toast and returns false, so the user only sees the
                // first problem found.
                if (!checkUserName(userName)) {
                    return;
                }

                if (!checkEmail(email)) {
                    return;
                }

                if (!checkPassword(password, confirmPassword)) {
                    return;
                }

                User addUser = new User();
                addUser.setUserName(userName);
                addUser.setPassword(password);
                addUser.setEmail(email);

                // The password is sent as typed; Retrofit delivers these callbacks on the main
                // thread, so toasts and startActivity can run directly.
                RetrofitUtil.get().create(UserService.class)
                        .register(addUser)
                        .enqueue(new Callback<ResponseWrapper<Long>>() {
                            @Override
                            public void onResponse(Call<ResponseWrapper<Long>> call, Response<ResponseWrapper<Long>> response) {
                                ResponseWrapper<Long> responseWrapper = response.body();
                                // A null body covers non-2xx responses as well as an empty reply;
                                // both, like a wrapper not marked successful, end in the error
                                // toast.
                                if (responseWrapper != null && responseWrapper.isSuccess()) {
                                    Long data = responseWrapper.getData();

                                    UserInfo userInfo = new UserInfo();
                                    // The server's returned Long is stored as the user id.
                                    userInfo.setUserId(data);
                                    userInfo.setUserName(userName);
                                    userInfo.setPassword(password);

                                    UserInfoProvider.saveOrUpdateUserInfo(RegisterActivity.this, userInfo);

                                    Intent intent = new Intent(RegisterActivity.this, NavigationActivity.class);
                                    startActivity(intent);
                                    // Finishing removes the register screen so back from
                                    // NavigationActivity does not return to the form.
                                    finish();
                                } else {
                                    Log.e(TAG, new Gson().toJson(responseWrapper));
                                    Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseWrapper<Long>> call, Throwable t) {
                                Log.e(TAG, String.valueOf(t.getMessage()));
                                Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

    }

    /**
     * 校验用户名
     */
    private boolean checkUserName(String userName) {
        // Only the plain space character is rejected; the checks run in this order, so a name with
        // both a space and an @ reports the space. An empty name passes the first two checks and
        // is caught by the third.
        if (userName.contains(" ")) {
            Toast.makeText(this,"用户名不能含有空白符", Toast.LENGTH_LONG).show();
            return false;
        }

        if (userName.contains("@")) {
            Toast.makeText(this,"用户名不能含有@等特殊符号", Toast.LENGTH_LONG).show();
            return false;
        }

        if ("".equals(userName)) {
            Toast.makeText(this,"用户名不能为空", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * 校验邮箱
     */
    private boolean checkEmail(String email) {
        // Accepts any string that is non-empty, has no space character and contains an @; for
        // example "a@" passes.
        if (email.contains(" ")) {
            Toast.makeText(this,"邮箱不能含有空白符", Toast.LENGTH_LONG).show();
            return false;
        }

        if ("".equals(email)) {
            Toast.makeText(this,"邮箱不能为空", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!email.contains("@")) {
            Toast.makeText(this,"邮箱格式错误", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * 校验密码
     */
    private boolean checkPassword(String password, String confirmPassword) {

        // Length counts Java chars, so 5 characters fails and 6 passes. Length is checked before
        // the match, so a short password that also differs from the confirmation only reports the
        // length.
        if (password.length() < 6) {
            Toast.makeText(this,"密码长度不能小于6个字符", Toast.LENGTH_LONG).show();
            return false;
        }

        // The comparison is exact and case-sensitive, with no trimming.
        if (!password.equals(confirmPassword)) {
            Toast.makeText(this, "确认密码与密码不符", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

}
