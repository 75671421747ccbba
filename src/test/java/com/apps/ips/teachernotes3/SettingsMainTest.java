/*
 * Provides the navigation helpers the other settings tests import, and checks SettingsMain itself.
 * Screens are reached by building TeacherNotes, clicking the button whose text is MenuSettings,
 * then clicking rows of SettingsMain. Each click's started intent is replayed with
 * Robolectric.buildActivity, so every screen is a real activity built from the intent the app
 * sends. State goes through the UserDB shared preferences, which the tests read back to confirm
 * what a screen stored.
 */
package com.apps.ips.teachernotes3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("UserDB", 0);
    }

    /** The LinearLayouts with a click listener (the rows), in screen order. */
    static List<View> rows(View view, List<View> found) {
        // The traversal is depth-first, parent before children, so rows come out in layout order,
        // and a clickable LinearLayout nested in another is listed after it.
        if (view instanceof LinearLayout && view.hasOnClickListeners()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                rows(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static List<View> rows(Activity activity) {
        return rows(activity.findViewById(android.R.id.content), new ArrayList<>());
    }

    static List<Button> buttons(Activity activity) {
        return TeacherNotesTest.buttons(activity.findViewById(android.R.id.content), new ArrayList<>());
    }

    /** Clicks the view and starts the screen it opened from that intent. */
    static <T extends Activity> ActivityController<T> start(Activity from, View click, Class<T> expected) {
        click.performClick();
        // getNextStartedActivity takes the intent the click recorded; the assertion stops a row
        // that opened a different screen from being built as the expected class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    static <T extends Activity> T open(Activity from, View click, Class<T> expected) {
        return start(from, click, expected).get();
    }

    /** TeacherNotes' Settings entry opens SettingsMain. */
    static SettingsMain openSettings() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        View entry = null;
        // The last button whose text matches wins; if none matches, entry stays null and the click
        // in start throws a NullPointerException.
        for (Button button : buttons(main)) {
            if (button.getText().toString().equals(main.getString(R.string.MenuSettings))) {
                entry = button;
            }
        }
        return open(main, entry, SettingsMain.class);
    }

    static List<String> openEveryRow() throws Exception {
        SettingsMain settings = openSettings();
        List<String> opened = new ArrayList<>();
        for (View row : rows(settings)) {
            row.performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            // getShortClassName drops the package prefix, leaving names such as ".SettingsBackup".
            opened.add(intent.getComponent().getShortClassName());
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The class is loaded from the intent itself, so each row's screen is built and must
            // not be finishing after setup.
            assertFalse(Robolectric.buildActivity(screen, intent).setup().get().isFinishing());
        }
        return opened;
    }

    @Test
    public void everyRowOpensItsScreenInThePhoneAndTheWideLayout() throws Exception {
        // The phone order fixes the row indices other tests use: 0 purchase, 1 backup, 2 display,
        // 3 quick notes, 4 security and 6 bulk email.
        assertEquals(List.of(".SettingsInAppPurchase", ".SettingsBackup", ".SettingsDisplay",
                ".SettingsQuickNotes", ".SettingsSecurity", ".SettingsGoogleClassroom",
                ".SettingsBulkEmailOptions", ".SettingsCloudAccount", ".OtherApps"), openEveryRow());
        // Under the wide landscape qualifiers, security moves to index 2 and bulk email to 5, so
        // those indices hold only in the default layout.
        RuntimeEnvironment.setQualifiers("sw800dp-w1280dp-h800dp-land");
        assertEquals(List.of(".SettingsInAppPurchase", ".SettingsBackup", ".SettingsSecurity",
                ".SettingsDisplay", ".SettingsQuickNotes", ".SettingsBulkEmailOptions",
                ".SettingsGoogleClassroom", ".SettingsCloudAccount", ".OtherApps"), openEveryRow());
    }

    @Test
    public void darkModeSwitchIsStoredAndTheScreensComeBackDark() {
        ActivityController<TeacherNotes> mainController = Robolectric.buildActivity(TeacherNotes.class).setup();
        TeacherNotes main = mainController.get();
        // SettingsMain is built from the intent TeacherNotes.screenIntent makes, and each screen
        // is paused and stopped as the next one opens.
        ActivityController<SettingsMain> settingsController = Robolectric.buildActivity(SettingsMain.class,
                main.screenIntent(SettingsMain.class)).setup();
        mainController.pause().stop();
        SettingsDisplay display = open(settingsController.get(), rows(settingsController.get()).get(2), SettingsDisplay.class);
        settingsController.pause().stop();
        display.darkModeSwitch.performClick();
        assertTrue(prefs().getBoolean("darkMode", false));

        // Restart and resume is the way back to the screen; idling runs posted work before
        // darkMode is read.
        settingsController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settingsController.get().darkMode);
        settingsController.pause().stop();
        mainController.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mainController.get().darkMode);
    }

    @Test
    public void bulkEmailAddressIsStored() {
        SettingsMain settings = openSettings();
        ActivityController<SettingsBulkEmailOptions> email =
                start(settings, rows(settings).get(6), SettingsBulkEmailOptions.class);
        email.get().emailInput.setText("teacher@school.org");
        // The stored value is checked right after pause, so the screen must have written it by
        // then.
        email.pause();
        assertEquals("teacher@school.org", prefs().getString("GmailUserName", ""));
    }

    /** The switch shows only when BiometricManager reports success; with it on, TeacherNotes waits for the prompt. */
    @Test
    public void securitySwitchFollowsTheBiometricStateAndGuardsTheStart() {
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class));
        // With authentication reported unavailable, the switch's parent row is GONE; the same
        // SettingsMain is reused to reopen the screen once authentication is available.
        biometrics.setCanAuthenticate(false);
        SettingsMain settings = openSettings();
        SettingsSecurity security = open(settings, rows(settings).get(4), SettingsSecurity.class);
        assertEquals(View.GONE, ((View) security.fingerPrintSwitch.getParent()).getVisibility());

        biometrics.setCanAuthenticate(true);
        security = open(settings, rows(settings).get(4), SettingsSecurity.class);
        assertEquals(View.VISIBLE, ((View) security.fingerPrintSwitch.getParent()).getVisibility());
        security.fingerPrintSwitch.performClick();
        // The back press is the step after which useFingerPrint must be stored.
        security.onBackPressed();
        assertTrue(prefs().getBoolean("useFingerPrint", false));

        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh TeacherNotes shows no buttons while the prompt is pending; a successful
        // authentication brings up its five buttons.
        assertEquals(0, buttons(main).size());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, buttons(main).size());
    }
}
