/*
 * Drives the registration screen under Robolectric against the local API that TestHost.setUp
 * starts, and checks each outcome on screen and on the server. Each test gets a fresh activity and
 * a user name no other test has used, so earlier server data cannot clash. The register helper
 * types into the four fields and taps the button, while login asks the server directly whether a
 * user exists with a given password.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.alvidex.travel.model.User;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    private Application application;
    private RegisterActivity activity;
    private String name;
    private String email;

    @Before
    public void setUp() throws Exception {
        application = TestHost.setUp();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        name = TestHost.newUserName();
        email = name + "@example.com";
    }

    /**
     * Sets all four fields before the click, so every case starts from exactly the values given
     * and not from text left by an earlier case.
     */
    private void register(String userName, String mail, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.username)).setText(userName);
        ((EditText) activity.findViewById(R.id.email)).setText(mail);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirmation);
        activity.findViewById(R.id.register).performClick();
    }

    private UserService.LoginResponse login(String keyword, String password) throws Exception {
        UserService.LoginReq req = new UserService.LoginReq();
        req.setKeyword(keyword);
        req.setPassword(password);
        // Runs the request synchronously on the test thread, bypassing the screen, and unwraps the
        // body's data.
        return RetrofitUtil.get().create(UserService.class).login(req).execute().body().getData();
    }

    @Test
    public void registerStoresAndSavesTheUserAndOpensMainScreen() throws Exception {
        register(name, email, "secret", "secret");
        // After a successful registration the screen finishes itself, so waiting on that also lets
        // the network answer arrive on the main looper.
        TestHost.waitFor(activity::isFinishing);
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Logging in with the email as keyword proves that the server stored this user with this
        // password.
        UserService.LoginResponse stored = login(email, "secret");
        assertTrue(stored.getLoginSuccess());
        assertEquals(stored.getUserId(), UserInfoProvider.instance(application).getUserId());
        assertEquals(name, UserInfoProvider.instance(application).getUserName());
        assertEquals("secret", UserInfoProvider.instance(application).getPassword());
        // The -1 default makes a missing entry fail the comparison, since no stored id equals it.
        assertEquals(stored.getUserId().longValue(),
                application.getSharedPreferences("user", 0).getLong("userId", -1));
    }

    @Test
    public void eachFieldCheckGivesItsToastAndSendsNothing() throws Exception {
        // Each row breaks one rule and gives name, email, password, confirmation and the expected
        // toast; for example, "12345" has five characters, one under the six-character minimum.
        String[][] cases = {
                {"a " + name, email, "secret1", "secret1", "用户名不能含有空白符"},
                {name + "@x", email, "secret1", "secret1", "用户名不能含有@等特殊符号"},
                {"", email, "secret1", "secret1", "用户名不能为空"},
                {name, "a " + email, "secret1", "secret1", "邮箱不能含有空白符"},
                {name, "", "secret1", "secret1", "邮箱不能为空"},
                {name, name + ".example.com", "secret1", "secret1", "邮箱格式错误"},
                {name, email, "12345", "12345", "密码长度不能小于6个字符"},
                {name, email, "secret1", "secret2", "确认密码与密码不符"},
        };
        for (String[] c : cases) {
            register(c[0], c[1], c[2], c[3]);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        // Gives any request that a failed check might have sent time to land before checking that
        // nothing happened.
        TestHost.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Every case used the name or the email: had one been stored, the API would refuse this.
        User user = new User();
        user.setUserName(name);
        user.setEmail(email);
        user.setPassword("secret1");
        assertTrue(RetrofitUtil.get().create(UserService.class).register(user).execute().body().isSuccess());
    }

    @Test
    public void takenNameGivesRegistrationFailed() throws Exception {
        User user = new User();
        user.setUserName(name);
        user.setEmail(email);
        user.setPassword("secret1");
        RetrofitUtil.get().create(UserService.class).register(user).execute();
        register(name, "other_" + email, "secret2", "secret2");
        // No field check fails here, so the toast can only follow the server's answer; waiting for
        // any toast covers that round trip.
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // TestHost.setUp cleared the provider's instance, so null means the screen saved no
        // session.
        assertNull(UserInfoProvider.instance(application));
        assertTrue(!login(name, "secret2").getLoginSuccess());
    }
}
