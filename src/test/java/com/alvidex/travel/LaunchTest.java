/*
 * Runs LauncherActivity under Robolectric and checks where it sends the user. It starts
 * LoginActivity when no user is saved or when the saved password is refused, and
 * NavigationActivity when the saved user logs in. It starts nothing until every missing permission
 * is granted. Each test starts from what TestHost.setUp() returns and reads started screens from
 * the shadow queue, where getNextStartedActivity removes the intent it returns.
 */
package com.alvidex.travel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alvidex.travel.session.UserInfo;
import com.alvidex.travel.session.UserInfoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Application application;

    @Before
    public void setUp() throws Exception {
        // The application is kept so the tests can sign users in and inspect started activities
        // through its shadow.
        application = TestHost.setUp();
    }

    @Test
    public void withNoSavedUserOpensLogin() {
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSavedUserLogsInAndOpensMainScreen() throws Exception {
        TestHost.signInNewUser(application);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        // The login reply arrives asynchronously. peekNextStartedActivity waits for the start
        // without removing it, so the next line can still take the intent.
        TestHost.waitFor(() -> shadowOf(application).peekNextStartedActivity() != null);
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSavedUserWhosePasswordIsRefusedOpensLogin() throws Exception {
        UserInfo user = TestHost.signInNewUser(application);
        // Only the saved copy changes and the server keeps the registered password, so the
        // launcher's stored credentials no longer match and its login is refused.
        user.setPassword("changed1");
        UserInfoProvider.saveOrUpdateUserInfo(application, user);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waiting for the launcher to finish gives the refused login time to come back before the
        // started screen is read.
        TestHost.waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksMissingPermissionsAndLaunchesOnlyWhenAllAreGranted() {
        // With both permissions denied, the launcher must ask for exactly these two, hence the
        // length check below.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        LauncherActivity refused = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        assertEquals(2, asked.length);
        // the only screen started so far is the system's permission prompt
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(refused).getNextStartedActivity().getAction());
        // No screen is started until the prompt is answered.
        assertNull(shadowOf(refused).getNextStartedActivity());
        // One grant and one denial under request code 1 must show the toast, finish the launcher
        // and start no screen.
        refused.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("必须同意所有权限才能使用旅行规划大师", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivity());

        LauncherActivity granted = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // This launcher is still denied the permissions, so it prompts again. That prompt intent
        // is dropped so the next read sees what the answer starts.
        shadowOf(granted).getNextStartedActivity();
        granted.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // All permissions are granted and no user is saved, so the launcher goes on to
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
    }
}
