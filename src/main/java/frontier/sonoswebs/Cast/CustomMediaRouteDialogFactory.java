/*
 * Media route dialog factory whose controller fragment is always a new
 * CustomMediaRouteControllerDialogFragment. One shared instance is created when the class loads
 * and is returned by getDefault.
 */
package frontier.sonoswebs.Cast;

import androidx.mediarouter.app.MediaRouteDialogFactory;

public class CustomMediaRouteDialogFactory extends MediaRouteDialogFactory {
    
    private static final CustomMediaRouteDialogFactory sDefault = new CustomMediaRouteDialogFactory();
    
    public static CustomMediaRouteDialogFactory getDefault() {
        return sDefault;
    }
    
    @Override
    public CustomMediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new CustomMediaRouteControllerDialogFragment();
    }
}
