package com.pelmenix.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base of the screen tests: brings up the backend stand-in outside Robolectric's sandbox, starts
 * activities as Android does and closes them after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
    private static final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void bringUpBackend() throws Exception {
        startBackend();
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the test
            }
        }
        started.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void startBackend() throws Exception {
        ClassLoader.getSystemClassLoader().loadClass("com.pelmenix.standin.Backend").getMethod("start").invoke(null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Signs a new user up on the stand-in and stores the token as the app does; returns the nick. */
    static String signUp() throws Exception {
        String nick = "user" + UUID.randomUUID().toString().substring(0, 8);
        JSONObject answer = new JSONObject(HttpRequest.get("https://watchparty.example/api/signup?email="
                + nick + "%40mail.example&password=secret&nick=" + nick).body());
        RuntimeEnvironment.getApplication().getSharedPreferences("IDvalue", Context.MODE_PRIVATE).edit()
                .putString("token", answer.getString("message")).commit();
        return nick;
    }

    static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The clock moves too, for delayed posts such as Picasso's batched results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
