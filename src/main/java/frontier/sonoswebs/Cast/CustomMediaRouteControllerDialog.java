/*
 * Media route controller dialog whose media control area is replaced by the fragment_custom_cast
 * layout. The layout is inflated with the dialog's own inflater and no parent view.
 */
package frontier.sonoswebs.Cast;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;

import frontier.sonoswebs.R;

public class CustomMediaRouteControllerDialog extends MediaRouteControllerDialog {
    
    CustomMediaRouteControllerDialog(Context context) {
        super(context);
    }
    
    @Override
    public View onCreateMediaControlView(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = getLayoutInflater();
        return layoutInflater.inflate(R.layout.fragment_custom_cast, null);
    }
}
