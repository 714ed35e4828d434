package frontier.sonoswebs.Fragment;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import frontier.sonoswebs.Activity.MainActivity;

/**
 * Base of the main pages: holds the MainActivity they are attached to, set before onCreate.
 */
public class BaseFragment extends Fragment {
    public MainActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }
}
