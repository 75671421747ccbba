/*
 * Checks the links that leave the app: the OtherApps screen reached from settings row 8, and the
 * SocialMedia screen reached from the last button of TeacherNotes. The helper sent clicks each row
 * and turns each started intent into one line of text, so a single list comparison checks every
 * row's action and target in order. The settings helpers openSettings, rows and buttons come from
 * SettingsMainTest.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.SettingsMainTest.buttons;
import static com.apps.ips.teachernotes3.SettingsMainTest.openSettings;
import static com.apps.ips.teachernotes3.SettingsMainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    /** Clicks every row and gives the data of each intent it sent (the chooser's inner intent's text). */
    static List<String> sent(Activity activity) {
        List<String> sent = new ArrayList<>();
        for (View row : rows(activity)) {
            row.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // A chooser is reduced to its inner intent's action, its text extra and the scheme of
            // its EXTRA_STREAM URI; any other intent is reduced to its action and data string.
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Uri stream = inner.getParcelableExtra(Intent.EXTRA_STREAM);
                sent.add(inner.getAction() + " " + inner.getStringExtra(Intent.EXTRA_TEXT) + " " + stream.getScheme());
            } else {
                sent.add(intent.getAction() + " " + intent.getDataString());
            }
        }
        return sent;
    }

    @Test
    public void otherAppsOpensEachAppsPageInTheMarketsStore() {
        SettingsMain settings = openSettings();
        // Row 8 of settings opens OtherApps; the intent it started is reused for every market
        // below.
        rows(settings).get(8).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        String[][] stores = {{"Google", "market://details?id="}, {"Amazon", "amzn://apps/android?p="},
                {"SS", "samsungapps://ProductDetail/"}};
        for (String[] store : stores) {
            intent.putExtra("market", store[0]);
            List<String> expected = new ArrayList<>();
            for (String app : new String[]{"teacheraidepro3", "rubricscorer2", "classplanner2", "randomstudent3"}) {
                expected.add(Intent.ACTION_VIEW + " " + store[1] + "com.apps.ips." + app);
            }
            assertEquals(expected, sent(Robolectric.buildActivity(OtherApps.class, intent).setup().get()));
        }
    }

    @Test
    public void socialMediaSendsShareRateAndPageIntents() {
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        List<Button> entries = buttons(main);
        // The last button of TeacherNotes is taken to be the one that opens SocialMedia, so this
        // depends on the button order.
        entries.get(entries.size() - 1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SocialMedia social = Robolectric.buildActivity(SocialMedia.class, intent).setup().get();
        // Five rows in order: a share chooser whose stream is a content URI, then four VIEW links.
        assertEquals(List.of(
                Intent.ACTION_SEND + " " + social.getString(R.string.ShareAppBodyGoogle) + " content",
                Intent.ACTION_VIEW + " market://details?id=com.apps.ips.studentlogs2",
                Intent.ACTION_VIEW + " http://www.facebook.com/ExampleDeveloper",
                Intent.ACTION_VIEW + " https://plus.google.com/100000000000000000000/",
                Intent.ACTION_VIEW + " https://docs.google.com/document/d/EXAMPLE_DOCUMENT_ID/"), sent(social));
    }

    /** With no store app, or no link for the market (the full version's SSTrial), a store row or the rate tile starts nothing. */
    @Test
    public void aStoreLinkNoAppOpensStartsNothing() {
        SettingsMain settings = openSettings();
        rows(settings).get(8).performClick();
        Intent apps = shadowOf(settings).getNextStartedActivity();
        TeacherNotes main = Robolectric.buildActivity(TeacherNotes.class).setup().get();
        List<Button> entries = buttons(main);
        entries.get(entries.size() - 1).performClick();
        // The SSTrial market is put on the intent before SocialMedia is built, so the screen sees
        // it when it is created.
        Intent social = shadowOf(main).getNextStartedActivity().putExtra("market", "SSTrial");
        // With checkActivities(true), Robolectric makes startActivity throw when nothing resolves
        // the intent, as on a device without the store apps. The screens are expected to handle
        // this and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        OtherApps other = Robolectric.buildActivity(OtherApps.class, apps).setup().get();
        for (View row : rows(other)) row.performClick();
        // One check after all the rows is enough: an intent from any row would stay queued and
        // make this non-null.
        assertNull(shadowOf(other).getNextStartedActivity());
        SocialMedia media = Robolectric.buildActivity(SocialMedia.class, social).setup().get();
        // Row 1 is the rate tile.
        rows(media).get(1).performClick();
        assertNull(shadowOf(media).getNextStartedActivity());
    }

    @Test
    public void cloudAccountShowsTheDropboxAndDriveRows() {
        SettingsMain settings = openSettings();
        // Row 7 of settings leads to SettingsCloudAccount.
        SettingsCloudAccount cloud = SettingsMainTest.open(settings, rows(settings).get(7), SettingsCloudAccount.class);
        // isShown needs the view and every parent to be visible, so both switches must really be
        // on screen, not just in the layout.
        assertTrue(cloud.dropboxSwitch.isShown());
        assertTrue(cloud.driveSwitch.isShown());
    }
}
