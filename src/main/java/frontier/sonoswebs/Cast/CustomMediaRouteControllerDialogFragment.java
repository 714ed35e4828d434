/*
 * Controller dialog fragment that builds a CustomMediaRouteControllerDialog for the given context
 * instead of the stock dialog. It turns the dialog's volume control off before returning it.
 */
package frontier.sonoswebs.Cast;

import android.content.Context;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

public class CustomMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
    
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState) {
        
        CustomMediaRouteControllerDialog customMediaRouteControllerDialog = new CustomMediaRouteControllerDialog(context);
        customMediaRouteControllerDialog.setVolumeControlEnabled(false);
        
        return customMediaRouteControllerDialog;
    }
}
