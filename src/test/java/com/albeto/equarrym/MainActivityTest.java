/*
 * Checks that MainActivity only routes: it finishes at once and starts First_Screen_Activity on a
 * fresh install, or Webview once the "PREFERENCE" file holds FirstRun false. launch builds the
 * activity through resume, asserts it is finishing and returns the class name of the activity it
 * started.
 */
package com.albeto.equarrym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity as Android does and returns the screen it opens. */
    private String launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensRegistrationForm() {
        assertEquals(First_Screen_Activity.class.getName(), launch());
    }

    @Test
    public void registeredInstallOpensWebApp() {
        // commit writes synchronously, so the flag is in place before launch reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("PREFERENCE", 0).edit()
                .putBoolean("FirstRun", false).commit();
        assertEquals(Webview.class.getName(), launch());
    }
}
