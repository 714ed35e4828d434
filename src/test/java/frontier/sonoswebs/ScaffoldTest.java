package frontier.sonoswebs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScaffoldTest {
    @Test
    public void appNameResolves() {
        assertEquals("SonosWebs", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
