package com.torvitro.hitmeup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.torvitro.hitmeup.api.ApiClient;
import com.torvitro.hitmeup.database.ChatDao;
import com.torvitro.hitmeup.database2.DatabaseHelper;
import com.torvitro.hitmeup.model.CurrentUser;
import com.torvitro.hitmeup.model.Message;
import com.torvitro.hitmeup.util2.ContainerHolderStore;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pusher.client.connection.ConnectionState;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Runs the app in Robolectric against the backend stand-in, started once on loopback and emptied
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer server;

    protected App app;

    public interface Condition {
        boolean holds() throws Exception;
    }

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = new BackendServer(18080, 18081);
            server.start();
        }
        server.reset();
        app = (App) RuntimeEnvironment.getApplication();
    }

    /**
     * Static state outlives a test in Robolectric, so the test's background tasks are let finish
     * and the state is dropped before the next App starts.
     */
    @After
    public void dropAppState() throws Exception {
        if (app.pusher != null) {
            // the app connects again whenever the connection closes, so its listener goes first
            Map<ConnectionState, Set<?>> listeners = ReflectionHelpers.getField(app.pusher.getConnection(), "eventListeners");
            listeners.get(ConnectionState.ALL).clear();
            app.pusher.disconnect();
        }
        waitForTasks();
        DatabaseHelper.resetInstance();
        CurrentUser.setInstance(null);
        ContainerHolderStore.setContainerHolder(null);
        ImageLoader.getInstance().destroy();
    }

    protected ChatDao dao() {
        return new ChatDao(DatabaseHelper.getInstance(app).getWritableDatabase());
    }

    /** Stores a message in the chat table as the app does; at 0 means now. */
    protected void store(int sender, int receiver, String type, String content, long at, boolean read) {
        Message message = new Message();
        message.setSenderId(sender);
        message.setUserId(receiver);
        message.setType(type);
        message.setContent(content);
        message.setUpdatedAt(at);
        message.setRead(read);
        dao().insertMessage(message, app);
    }

    /** Runs the main looper until the condition holds, letting background tasks and the server work. */
    protected static void waitFor(Condition condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.holds());
    }

    /** Runs the main looper until no background task is running or queued, retries included. */
    protected static void waitForTasks() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 3 && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    /** Lets a task whose request the server has answered finish on the main looper. */
    protected static void settle() throws Exception {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity started from the given one, waiting for it. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Condition() {
            public boolean holds() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Signs a user up on the backend, as another phone would; returns {id, token}. */
    protected JSONObject signUpElsewhere(String nickname) throws Exception {
        return new JSONObject(ApiClient.postJson("/users/sign_up", new JSONObject().put("nickname", nickname), app));
    }

    /** Stores a session as sign-up does and sets the current user to it. */
    protected void storeSession(JSONObject signUp) throws Exception {
        app.getSharedPreferences("hitmeup_prefs", Context.MODE_PRIVATE).edit()
                .putInt("id", signUp.getInt("i")).putString("auth_token", signUp.getString("a")).commit();
        CurrentUser.getInstance().setId(signUp.getInt("i"));
        CurrentUser.getInstance().setAuthToken(signUp.getString("a"));
    }

    /** The texts and buttons a person sees on the screen, one line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Checkable ? "check" : view.isClickable() ? "button" : "text";
            out.append("  [").append(kind).append("] ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
