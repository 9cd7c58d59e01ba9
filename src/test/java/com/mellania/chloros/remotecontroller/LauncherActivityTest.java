/*
 * Checks that launching LauncherActivity starts MenuActivity, and that a menu built from that same
 * intent shows the Welcome string in its static status text.
 */
package com.mellania.chloros.remotecontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Job 1; also the README's way to start the app in its host. */
    @Test
    public void launcherOpensTheMenuShowingWelcome() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
        // The menu is built from the captured intent, so it starts with whatever that intent
        // carries.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, next).setup().get();
        assertEquals(menu.getString(R.string.Welcome), MenuActivity.text.getText().toString());
    }
}
