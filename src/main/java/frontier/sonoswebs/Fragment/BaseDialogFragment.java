package frontier.sonoswebs.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import frontier.sonoswebs.Activity.MainActivity;

/**
 * Base of the dialogs: holds the MainActivity they are attached to, set before onCreate.
 */
public class BaseDialogFragment extends DialogFragment {
    public MainActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
