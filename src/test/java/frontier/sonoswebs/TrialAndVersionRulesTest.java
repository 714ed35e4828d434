package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.provider.Settings;

import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the licence and the update check rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrialAndVersionRulesTest {
    private static final String FORMAT = "dd-M-yyyy hh:mm:ss a";

    private static String ago(long hours, Locale locale) {
        return new SimpleDateFormat(FORMAT, locale).format(new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hours)));
    }

    @Test
    public void compareVersion() {
        assertEquals(1, Program.compareVersion("1.10", "1.9"));
        assertEquals(-1, Program.compareVersion("1.3.2", "1.3.10"));
        assertEquals(0, Program.compareVersion("1.2", "1.2.0"));
        assertEquals(1, Program.compareVersion("2", "1.9.9"));
        // the start value of latestVersion never asks for an update; an empty one would throw
        assertEquals(-1, Program.compareVersion(Utils.latestVersion, "1.3.2"));
        assertThrows(NumberFormatException.class, () -> Program.compareVersion("", "1.3.2"));
    }

    @Test
    public void trialDaysAndRestore() {
        // the gate ends the trial when daysBetween(start, now) > 2: three whole days
        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.MINUTE, -(3 * 24 * 60 - 1));
        assertEquals(2, Utils.daysBetween(start, now));
        start.add(Calendar.MINUTE, -1);
        assertEquals(3, Utils.daysBetween(start, now));

        Application app = RuntimeEnvironment.getApplication();
        String node = "WebsLimitDate/" + Utils.curYearMonth + "/dev1";
        String preNode = "WebsLimitDate/" + Utils.preYearMonth + "/dev1";

        // no device id: the preferences alone, written with the default locale's AM/PM marker
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        Utils.sharedPref.edit().putString("key_limit_date", ago(10, Locale.getDefault())).apply();
        FirebaseDatabase.getInstance().getReference().child(node).setValue(ago(50, Locale.US));
        Utils.limitDate = null;
        Utils.getUniDevId(app);
        idle();
        assertNull(Utils.uniDevId);
        assertEquals(10, TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - Utils.limitDate.getTime()));

        // with a device id the earliest of the preferences and both months' nodes wins
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        FirebaseDatabase.getInstance().getReference().child(preNode).setValue(ago(60, Locale.US));
        Utils.limitDate = null;
        Utils.getUniDevId(app);
        idle();
        assertEquals(60, TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - Utils.limitDate.getTime()));

        // the end mark the gate writes is the earliest of all, so the trial stays over
        FirebaseDatabase.getInstance().getReference().child(node).setValue("01-1-1900 00:00:00 AM");
        Utils.sharedPref.edit().putString("key_limit_date", ago(0, Locale.US)).apply();
        Utils.limitDate = null;
        Utils.getUniDevId(app);
        idle();
        assertEquals(1900, Utils.dateToCalendar(Utils.limitDate).get(Calendar.YEAR));
    }
}
