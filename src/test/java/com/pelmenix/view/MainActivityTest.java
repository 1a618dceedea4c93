package com.pelmenix.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends TestSupport {

    @Test
    public void startShowsDrawerWithProfileHeaderAndPublicScreen() throws Exception {
        final String nick = signUp();
        final MainActivity activity = startMain();

        Menu menu = activity.navigationView.getMenu();
        assertEquals(8, menu.size());
        assertEquals(R.id.nav_public, menu.getItem(0).getItemId());
        assertTrue(menu.getItem(0).isChecked());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentPublic);

        final ImageView avatar = (ImageView) activity.hView.findViewById(R.id.avatar);
        idleUntil(() -> nick.equals(((TextView) activity.hView.findViewById(R.id.nick)).getText().toString())
                && avatar.getDrawable() != null, 10000);
    }
}
