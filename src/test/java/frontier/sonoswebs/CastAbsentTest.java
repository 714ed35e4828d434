/*
 * Checks that the app starts and runs with casting switched off when Google Play services are not
 * present. After startup the flag is false, no cast helper exists and both cast buttons are gone.
 * Pausing, resuming and a volume key are the paths that would reach a cast session; after them the
 * navigation is still shown. The test also reads the cast options provider's class name from the
 * manifest metadata, builds it by reflection and checks that it casts to the default media
 * receiver.
 */
package frontier.sonoswebs;

import static frontier.sonoswebs.TabsRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.OptionsProvider;

import frontier.sonoswebs.Activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.sonos.SonosStandIn;

/** No Google Play services here, so the app runs without casting. */
@RunWith(RobolectricTestRunner.class)
public class CastAbsentTest {
    /**
     * Runs after the test, pass or fail, so SonosStandIn is stopped before the next one.
     */
    @After
    public void tearDown() {
        SonosStandIn.stop();
    }

    @Test
    public void runsWithoutCastAndNamesTheDefaultReceiver() throws Exception {
        AppRun.speakers("Kitchen");
        AppRun.device(true);
        ActivityController<MainActivity> controller = AppRun.startToMain();
        MainActivity main = controller.get();
        // A false flag goes together with castUtility staying null, so every cast view must be
        // hidden.
        assertFalse(Utils.bGooglePlayService);
        assertNull(main.castUtility);
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_cast).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cast_button).getVisibility());
        // The info line shows the unlock text, as no cast receiver is involved.
        assertEquals(main.getString(R.string.sonoswebs_unlock_info), ((TextView) main.findViewById(R.id.info)).getText().toString());

        // the paths that would hand on to the cast session: pause/resume, a volume key
        controller.pause().resume();
        // A volume key with no cast session must not end or change the main screen; navigation
        // staying visible shows it did not.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation).getVisibility());

        // the options provider the manifest names for CastContext casts to the default receiver
        ApplicationInfo appInfo = main.getPackageManager().getApplicationInfo(main.getPackageName(), PackageManager.GET_META_DATA);
        // OPTIONS_PROVIDER_CLASS_NAME is the metadata key CastContext reads. The class is built
        // through its no-argument constructor, and getCastOptions must name
        // DEFAULT_MEDIA_RECEIVER_APPLICATION_ID.
        String name = appInfo.metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
                provider.getCastOptions(main).getReceiverApplicationId());
    }
}
