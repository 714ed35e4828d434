/*
 * Exercises the Info tab with the device set to German, then English, and no billing store
 * present. It changes the system configuration and the default locale before rerunning the
 * Application's onCreate, so the app starts with that locale list. It checks that the price reads
 * Unavailable and that activate and restore stop at a dialog while the app stays locked. Each help
 * and link row must start the expected intent, and started unwraps chooser intents for these
 * checks. The test also sends a translation edit by e-mail, takes the review path through the
 * in-app rate dialog and switches the interface to English from Settings.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.click;
import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;

import frontier.sonoswebs.Activity.MainActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.sonos.SonosStandIn;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    /**
     * Runs after the test, pass or fail, so SonosStandIn is stopped.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    /**
     * Takes the next intent Robolectric recorded as started and fails when there is none. When the
     * app wrapped it in a chooser, the intent inside EXTRA_INTENT is returned, so callers check
     * the real action and data.
     */
    private static Intent started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void infoTabWithoutAStore() throws Exception {
        // The device speaks German and English; the app starts afresh with that locale list.
        Configuration config = new Configuration(Resources.getSystem().getConfiguration());
        // Both the system Resources configuration and Locale's default are set before onCreate, so
        // whatever the app reads at start sees German first and English second.
        config.setLocales(new LocaleList(Locale.GERMANY, Locale.US));
        Resources.getSystem().updateConfiguration(config, Resources.getSystem().getDisplayMetrics());
        Locale.setDefault(Locale.GERMANY);
        RuntimeEnvironment.getApplication().onCreate();

        AppRun.speakers("Kitchen");
        AppRun.device(true);
        MainActivity main = AppRun.startToMain().get();
        TabsRun.tab(main, R.id.navigation_info);
        View info = main.infoFragment.getView();

        // no store here: the price cannot be had, purchase and restore say so and stay locked
        AppRun.waitFor("price", 10000, () -> !Utils.priceLabel.isEmpty());
        assertEquals("Unavailable", ((TextView) info.findViewById(R.id.price)).getText().toString());
        // Both rows give the same refusal. A negative answer closes each dialog, and activated
        // must still be false after each.
        for (int row : new int[]{R.id.activate_container, R.id.restore_container}) {
            click(info, row);
            assertEquals("Google Play is not available on this device.", TabsRun.dialogText());
            TabsRun.answer(DialogAction.NEGATIVE);
            assertFalse(Utils.activated);
        }
        click(info, R.id.purchase_help_button);
        assertEquals(main.getString(R.string.sonoswebs_purchase_help), TabsRun.dialogText());
        TabsRun.answer(DialogAction.NEGATIVE);
        click(info, R.id.restore_help_button);
        assertEquals(main.getString(R.string.sonoswebs_restore_help), TabsRun.dialogText());
        TabsRun.answer(DialogAction.NEGATIVE);

        click(info, R.id.contact_us);
        Intent mail = started(main);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The contact mail's body includes the licence state, here Locked.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Locked"));
        click(info, R.id.official_website);
        // The website, privacy and other-app rows each start an intent whose data is the address
        // checked.
        assertEquals("http://www.product.example", started(main).getDataString());
        click(info, R.id.privacy_policy);
        assertEquals("https://publisher.example/privacy-policy", started(main).getDataString());
        click(info, R.id.intercomwifi_container);
        assertTrue(started(main).getDataString().endsWith("frontier.intercomwifi"));
        click(info, R.id.review);
        // With the default rate method, the review row opens the app's store page through a
        // market: URI.
        assertEquals("market://details?id=frontier.sonoswebs", started(main).getDataString());

        // language feedback: edit a translation, send it by e-mail
        assertEquals(View.VISIBLE, info.findViewById(R.id.lang_feedback).getVisibility());
        click(info, R.id.lang_feedback);
        RecyclerView rows = main.findViewById(R.id.lang_list);
        // The RecyclerView gets no layout pass of its own here. It is measured and laid out by
        // hand at 1000x4000 so that row 0 is bound and can be edited.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 4000);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        String english = ((TextView) row.findViewById(R.id.lang_item_english)).getText().toString();
        ((EditText) row.findViewById(R.id.lang_item_translation)).setText("Neuer Text");
        // The send button is looked up in the dialog's container, not in the info view.
        click(main.findViewById(R.id.dialog_container), R.id.lang_send_button);
        Intent feedback = started(main);
        assertTrue(feedback.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("German: SonosWebs"));
        // The subject begins with the language's English name and the app name. The body pairs
        // each edited string as English text, a --> line, then the new text.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).startsWith(english + "\n-->\nNeuer Text\n"));

        // review by the in-app dialog, as the app's config can ask for
        Utils.rateMethod = Utils.RateMethod.Push;
        click(info, R.id.review);
        View rate = main.getSupportFragmentManager().findFragmentByTag("Rate_Fragment").getView();
        click(rate, R.id.rate_rate);
        assertEquals(main.getString(R.string.sonoswebs_tell_wrong), TabsRun.dialogText());
        TabsRun.answer(DialogAction.POSITIVE);
        assertEquals(Intent.ACTION_SEND, started(main).getAction());

        // Settings' English UI switch, shown as the device has another language than English
        TabsRun.tab(main, R.id.navigation_settings);
        View englishUI = main.settingsFragment.getView().findViewById(R.id.english_ui);
        // The switch is visible because the device's first language is German.
        assertEquals(View.VISIBLE, englishUI.getVisibility());
        englishUI.performClick();
        idle();
        // The click stores 0 under key_english_ui; the -1 default shows the key was written. The
        // resources' locale then turns to English.
        assertEquals(0, Utils.sharedPref.getInt("key_english_ui", -1));
        assertEquals("en", main.getResources().getConfiguration().locale.getLanguage());
    }
}
