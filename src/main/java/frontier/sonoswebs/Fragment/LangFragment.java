/*
 * Shows a dialog that lists the translation strings next to an editable copy, and on send turns
 * the user's checked edits into a suggestion email. onCreate fills Utils.curLangTrans from
 * Utils.langTrans, and the list is bound to a LangAdapter. The send handler compares both maps at
 * each index in Utils.checkedTrans. Only entries whose key matches at that position and whose text
 * differs are written up; if none qualify, a toast is shown instead. Closing the view returns the
 * activity to its info screen, and destroying the fragment empties Utils.checkedTrans.
 */
package frontier.sonoswebs.Fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import frontier.sonoswebs.Lang.LangAdapter;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.Objects;
import java.util.Set;

public class LangFragment extends BaseDialogFragment
{
    private LangAdapter langAdapter = null;
    private LinearLayoutManager langListLayoutManager = null;
    /**
     * Holds the revision text that the send handler builds; every click resets it to empty before
     * rebuilding it.
     */
    private String revisedTransContent = "";

    public static LangFragment newInstance()
    {
        return new LangFragment();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        langListLayoutManager = new LinearLayoutManager(getContext());
        langAdapter = new LangAdapter();
        // Seeds the editable map with the reference translations so edits start from them; putAll
        // overwrites entries with the same key and leaves any other keys as they were.
        Utils.curLangTrans.putAll(Utils.langTrans);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        View view = inflater.inflate(R.layout.fragment_lang, container, false);
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Window window = dialog.getWindow();
            if (window != null)
            {
                // The navigation bar color follows the app-wide dark mode flag, read once when the
                // view is created.
                if (Utils.darkMode)
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_dark));
                else
                    window.setNavigationBarColor(getResources().getColor(R.color.navi_light));
            }
        }

        TextView titleTV = view.findViewById(R.id.lang_title);
        ImageButton sendButton = view.findViewById(R.id.lang_send_button);
        ImageButton closeButton = view.findViewById(R.id.lang_close_button);
        titleTV.setTypeface(Utils.boldPanton);

        RecyclerView langList = view.findViewById(R.id.lang_list);
        langList.setHasFixedSize(true);
        // Caches as many row views as there are entries, so rows that scroll off screen are kept
        // instead of being rebound.
        langList.setItemViewCacheSize(Utils.curLangTrans.size());
        langList.setLayoutManager(langListLayoutManager);
        langList.setAdapter(langAdapter);
        // Change animations are turned off so rows updated in place don't flash.
        SimpleItemAnimator animator = (SimpleItemAnimator) langList.getItemAnimator();
        if (animator != null)
            animator.setSupportsChangeAnimations(false);
        langList.setOnFlingListener(new RecyclerView.OnFlingListener() {
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                // Only a vertical fling faster than 100 hides the keyboard; returning false lets
                // the list still run its normal fling.
                if (velocityY > 100) {
                    InputMethodManager im = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null)
                        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return false;
            }
        });

        sendButton.setOnClickListener(v -> {
            boolean bAsSuggest = false;
            revisedTransContent = "";
            // Keys are paired by position in each map's iteration order, so a checked index names
            // one slot in both arrays.
            Object[] oLangTrans = Utils.langTrans.keySet().toArray();
            Object[] oCurTrans = Utils.curLangTrans.keySet().toArray();
            Set<Integer> indexSet = Utils.checkedTrans.keySet();
            for (int index : indexSet) {
                // Skips a checked index that lies past the end of either key array, so the array
                // reads below can't go out of bounds.
                if (index >= oLangTrans.length || index >= oCurTrans.length)
                    continue;

                String nEn = (String)oLangTrans[index];
                String nCur = (String)oCurTrans[index];
                // Requires the same key in both maps at that position and a changed text; a
                // checked entry left unchanged is not reported.
                if (nEn != null && nEn.equals(nCur) && !Objects.equals(Utils.langTrans.get(nEn), Utils.curLangTrans.get(nCur))) {
                    // For key "Play" whose edited text is "Abspielen", this appends
                    // "Play\n-->\nAbspielen\n\n" to the text gathered so far.
                    revisedTransContent = String.format("%s%s\n-->\n%s\n\n", revisedTransContent, nCur, Utils.curLangTrans.get(nCur));
                    bAsSuggest = true;
                }
            }

            // The email is built only when at least one entry passed the check above.
            if (bAsSuggest) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});

                String language;
                // Turns the language code into the subject line, naming the language, app and
                // version; any code not listed falls back to the English label.
                switch (Utils.langCode) {
                    case "da":
                        language = String.format("Danish: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "de":
                        language = String.format("German: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "es":
                        language = String.format("Spanish: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "fr":
                        language = String.format("French: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "it":
                        language = String.format("Italian: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "ja":
                        language = String.format("Japanese: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "ko":
                        language = String.format("Korean: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "nb":
                        language = String.format("Norwegian: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "nl":
                        language = String.format("Dutch: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "pl":
                        language = String.format("Polish: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "pt":
                        language = String.format("Portuguese: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "sv":
                        language = String.format("Swedish: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "zh-Hans":
                        language = String.format("Chinese Simplified: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    case "zh-Hant":
                        language = String.format("Chinese Traditional: SonosWebs %s (Android)", Utils.appVer);
                        break;
                    default:
                        language = String.format("English: SonosWebs %s (Android)", Utils.appVer);
                        break;
                }

                // Builds a block of app, device, OS and region details between dashed rules; the
                // app version and device lines are left out when they have no value.
                StringBuilder emailContent = new StringBuilder();
                emailContent.append("----------------------\n");
                emailContent.append(activity.getString(R.string.sonoswebs_app_name_)).append(": ").append("SonosWebs").append("\n");
                if (Utils.appVer != null)
                    emailContent.append(activity.getString(R.string.sonoswebs_app_version))
                            .append(": ").append(Utils.appVer).append("\n");
                String devName = Program.getDeviceName();
                if (!devName.equals(""))
                {
                    emailContent.append(activity.getString(R.string.sonoswebs_device))
                            .append(": ").append(devName).append("\n");
                }
                emailContent.append(activity.getString(R.string.sonoswebs_android_version))
                        .append(": ").append(Build.VERSION.RELEASE).append("\n");
                emailContent.append(activity.getString(R.string.sonoswebs_region))
                        .append(": ").append(Utils.regionCode.toUpperCase()).append("\n");
                if (Utils.uniDevId != null)
                    emailContent.append(String.format("Device ID: %s\n", Utils.uniDevId));
                emailContent.append("----------------------\n");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, language);
                // The revisions go in front of the detail block, so the reader sees the suggested
                // changes first, then the details, then the service status.
                emailContent.insert(0, revisedTransContent);
                emailContent.append("\n").append(activity.getString(R.string.sonoswebs_lifetime_service)).append(": ");
                if (Utils.activated)
                    emailContent.append(activity.getString(R.string.sonoswebs_unlocked)).append("\n\n");
                else
                    emailContent.append(activity.getString(R.string.sonoswebs_locked)).append("\n\n");
                intent.putExtra(Intent.EXTRA_TEXT, emailContent.toString());

                // Sending goes through a chooser; with no app able to handle the intent, a toast
                // is shown instead of a crash.
                try
                {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.sonoswebs_send_email)));
                }
                catch (ActivityNotFoundException e)
                {
                    activity.showToast(R.string.sonoswebs_no_email_client);
                }
            } else {
                activity.showToast(R.string.sonoswebs_no_revisions);
            }
        });

        closeButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Once the dialog's view is torn down, the activity switches back to its info screen.
        activity.selectInfo();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try {
            // Empties the checked set so the next instance starts with nothing selected.
            Utils.checkedTrans.clear();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
}
