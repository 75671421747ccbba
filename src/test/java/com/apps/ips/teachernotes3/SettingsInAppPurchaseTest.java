/*
 * Opens SettingsInAppPurchase from SettingsMain's first row with a given market extra, then
 * presses upgrade and restore, checking that hasPremium stays false without a grant. The Play
 * billing path is checked through the requests FakePlayStoreBilling records, and another path
 * through messages logged under the Kiwi tag. A granted item is checked through the stored
 * hasPremium flag and the upgrade button's text.
 */
package com.apps.ips.teachernotes3;

import static com.apps.ips.teachernotes3.SettingsMainTest.openSettings;
import static com.apps.ips.teachernotes3.SettingsMainTest.prefs;
import static com.apps.ips.teachernotes3.SettingsMainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import hoststubs.FakePlayStoreBilling;

@RunWith(RobolectricTestRunner.class)
public class SettingsInAppPurchaseTest {
    /** SettingsMain's purchase row, with the market the store edition would pass. */
    static SettingsInAppPurchase openPurchase(String market) {
        SettingsMain settings = openSettings();
        rows(settings).get(0).performClick();
        // The market extra is added to the intent SettingsMain started, and the screen is then
        // built from that intent.
        Intent intent = shadowOf(settings).getNextStartedActivity().putExtra("market", market);
        SettingsInAppPurchase page = Robolectric.buildActivity(SettingsInAppPurchase.class, intent).setup().get();
        assertEquals(page.getString(R.string.UpgradeToPremium), page.upgradeButton.getText().toString());
        return page;
    }

    static void upgradeAndRestore(SettingsInAppPurchase page) {
        page.upgradeButton.performClick();
        // Idling after each click lets work posted to the main looper finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        page.restoreButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("hasPremium", false));
        assertEquals(page.getString(R.string.UpgradeToPremium), page.upgradeButton.getText().toString());
    }

    static boolean amazonSdkLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kiwi")) {
            if (item.msg.contains(message)) return true;
        }
        return false;
    }

    @Test
    public void eachStoreIsAskedAndAnswersNotPurchased() throws Exception {
        FakePlayStoreBilling play = FakePlayStoreBilling.install("com.apps.ips.teachernotes3.premium");
        SettingsInAppPurchase google = openPurchase("Google");
        // The price may arrive after setup, so the loop sleeps 10 ms and idles up to 200 times,
        // about two seconds, until priceView has text.
        for (int i = 0; i < 200 && google.priceView.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("USD $2.99", google.priceView.getText().toString());
        upgradeAndRestore(google);
        // The billing object records one purchase request for the product id, then the "owned"
        // request made by restore.
        assertEquals(List.of("purchase com.apps.ips.teachernotes3.premium", "owned"), play.requests);

        upgradeAndRestore(openPurchase("Amazon"));
        assertTrue(amazonSdkLogged("sendPurchaseRequest"));
        assertTrue(amazonSdkLogged("sendGetPurchaseUpdates"));

        // The SS market gets only the shared upgrade and restore checks.
        upgradeAndRestore(openPurchase("SS"));
    }

    /** Only a test's own grant on the Samsung stand-in makes a purchase; restore then shows it. */
    @Test
    public void aGrantedPurchaseIsRestoredAsPremiumActive() {
        c.b.a.b.a.a.d.d_2.testGrantItem("com.apps.ips.teachernotes3.premiumfeatures");
        // The null call sits in finally, so it runs even when an assertion fails.
        try {
            SettingsInAppPurchase page = openPurchase("SS");
            page.restoreButton.performClick();
            assertTrue(prefs().getBoolean("hasPremium", false));
            assertEquals(page.getString(R.string.PremiumActive), page.upgradeButton.getText().toString());
        } finally {
            c.b.a.b.a.a.d.d_2.testGrantItem(null);
        }
    }
}
