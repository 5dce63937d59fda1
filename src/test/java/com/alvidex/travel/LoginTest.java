/*
 * Exercises LoginActivity against the user service. setUp registers a fresh user through Retrofit
 * and keeps the returned id, and logIn fills the two fields and clicks login. The login reply
 * comes back asynchronously, so the tests wait for the activity to finish or for a toast before
 * checking what was started and what UserInfoProvider saved. A refused login must leave no saved
 * user, while either the name or the padded e-mail with the right password logs in. The last test
 * checks the link span on the agreement text of both the login and registration screens.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.alvidex.travel.model.User;
import com.alvidex.travel.service.RetrofitUtil;
import com.alvidex.travel.service.UserService;
import com.alvidex.travel.session.UserInfo;
import com.alvidex.travel.session.UserInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application application;
    private User user;
    private long userId;

    @Before
    public void setUp() throws Exception {
        application = TestHost.setUp();
        user = new User();
        user.setUserName(TestHost.newUserName());
        user.setEmail(user.getUserName() + "@example.com");
        user.setPassword("secret1");
        // register replies with a body whose data is the new user's id. The login tests compare
        // that id with the one UserInfoProvider saves.
        userId = RetrofitUtil.get().create(UserService.class).register(user).execute().body().getData();
    }

    /**
     * Returns right after the click, before the login reply arrives, so callers wait for the
     * outcome themselves.
     */
    private LoginActivity logIn(String keyword, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(keyword);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void logInOpensMainScreenAndSavesTheUser() {
        LoginActivity activity = logIn(user.getUserName(), "secret1");
        TestHost.waitFor(activity::isFinishing);
        assertEquals(NavigationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved session holds the id, the name and the plain password the user logged in with.
        UserInfo saved = UserInfoProvider.instance(application);
        assertEquals(Long.valueOf(userId), saved.getUserId());
        assertEquals(user.getUserName(), saved.getUserName());
        assertEquals("secret1", saved.getPassword());
    }

    @Test
    public void wrongPasswordIsRefusedAndEmailAlsoLogsIn() {
        LoginActivity wrong = logIn(user.getUserName(), "secret2");
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("用户名或密码与实际不符", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());
        // A null instance shows that no session was saved by the refused login.
        assertNull(UserInfoProvider.instance(application));

        // The spaces around the e-mail check that the keyword is trimmed and that an e-mail works
        // in place of the user name.
        LoginActivity byEmail = logIn(" " + user.getEmail() + " ", "secret1");
        TestHost.waitFor(byEmail::isFinishing);
        assertEquals(NavigationActivity.class.getName(), shadowOf(byEmail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Long.valueOf(userId), UserInfoProvider.instance(application).getUserId());
    }

    @Test
    public void registerButtonOpensRegistration() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.findViewById(R.id.register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening registration also finishes the login screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void privacyLinksCoverTheAgreementTitle() {
        assertLinkOnTitle(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertLinkOnTitle(Robolectric.buildActivity(RegisterActivity.class).setup().get());
    }

    private static void assertLinkOnTitle(Activity activity) {
        TextView text = activity.findViewById(R.id.protocol_text);
        Spanned spanned = (Spanned) text.getText();
        // Only the first URL span is checked. It must run from the first 《 to the end of the text,
        // e.g. for a 20-character text with 《 at index 12 the span is [12, 20), and the text must
        // end with 协议》.
        URLSpan link = spanned.getSpans(0, spanned.length(), URLSpan.class)[0];
        assertEquals(text.getText().toString().indexOf('《'), spanned.getSpanStart(link));
        assertEquals(spanned.length(), spanned.getSpanEnd(link));
        assertTrue(text.getText().toString().endsWith("协议》"));
    }
}
