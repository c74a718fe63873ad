package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.GooglePlayBillingService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Each test starts the game as Android does, in a new process. The bridge classes keep the
// first activity and the billing connection in statics, which Robolectric's one class loader
// would carry from test to test: they are set back to a new process's values first.
@RunWith(RobolectricTestRunner.class)
public abstract class StartedGame {
    Application application;
    GooglePlayBillingService googlePlay;
    ActivityController<AppActivity> game;
    AppActivity activity;

    @Before
    public void startGame() throws Exception {
        // The fields are private, so they are cleared by reflection; each bridge class keeps its
        // own.
        for (Class<?> type : new Class<?>[] {IabAdapter.class, Utilsex.class, ShareAdapter.class, XGAdapter.class}) {
            staticField(type, "sCocos2dxActivity").set(null, null);
        }
        IabAdapter.mService = null;
        IabAdapter.mIsBound = false;

        application = RuntimeEnvironment.getApplication();
        googlePlay = new GooglePlayBillingService(application);
        // Must equal IabAdapter's bind intent in both action and package, or Robolectric binds no
        // service.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "GooglePlayBillingService"), googlePlay);
        // setup() runs onCreate through onResume, so billing is bound here.
        game = Robolectric.buildActivity(AppActivity.class).setup();
        activity = game.get();
        // Lets the bind and any billing work started by onCreate finish before the test runs.
        idle();
    }

    // Lets billing's background work finish, then runs what it handed to the UI thread
    static void idle() throws Exception {
        // The empty task is queued behind billing's work, and get() waits for it.
        IabAdapter.mBillingExecutor.submit(() -> {}).get();
        // Robolectric's paused main looper runs posted callbacks only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The scripts that the game's JavaScript was given
    static List<String> scripts() {
        List<String> scripts = new ArrayList<String>();
        // The bridge logs every script under this tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
