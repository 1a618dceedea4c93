// Launcher for running the app here under Robolectric, a stand-in for a device: it does the host's
// part and no more. It brings up the backend stand-in, starts the launcher activity named in the
// manifest as Android does, lets the main looper run for a few seconds and prints the texts shown.
// Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
package com.pelmenix.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        // The stand-in lives outside Robolectric's sandbox, as in the screen tests.
        try {
            ClassLoader.getSystemClassLoader().loadClass("com.pelmenix.standin.Backend").getMethod("start").invoke(null);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof BindException)) cause = cause.getCause();
            if (cause == null) throw e;
            System.out.println("Ports taken: using the backend stand-in already running");
        }

        // What the home screen does: the manifest's MAIN/LAUNCHER activity of the package.
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Started " + type.getName());

        // The clock moves too, so that delayed posts run and network answers arrive.
        for (int i = 0; i < 115; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        print(activity.getWindow().getDecorView());
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("Toast: " + toast);
    }

    private static void print(View view) {
        if (view instanceof NavigationView) {   // the drawer, closed: its menu's titles
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) System.out.println("Drawer: " + menu.getItem(i).getTitle());
        }
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
