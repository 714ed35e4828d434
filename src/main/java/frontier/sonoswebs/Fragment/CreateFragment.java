/*
 * Shows a dialog that asks for a name and stores a new playlist under it in Storage.playlists,
 * then saves the playlists. The caller passes a list of medias, a single selected media, or
 * neither. onSaveInstanceState writes whichever of these is set as a joined string, and onCreate
 * splits it back when the system recreates the dialog. Pressing OK checks the name first: an empty
 * or taken name shows an error dialog and keeps this one open. Otherwise it stores the playlist,
 * shows a toast, hides the keyboard and dismisses.
 */
package frontier.sonoswebs.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Storage;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateFragment extends BaseDialogFragment {

  private List<WebMedia> playlistMedias;

  private WebMedia webMedia;

  /**
   * Goes through the private constructor. The public empty one is what the system uses when it
   * recreates the fragment, and it leaves both fields null until onCreate restores them.
   */
  public static CreateFragment newInstance(List<WebMedia> loadedMedias, WebMedia selWebMedia) {
    return new CreateFragment(loadedMedias, selWebMedia);
  }

  public CreateFragment() {
  }


  /**
   * The list is kept as given, so the very list object the caller passed becomes the stored
   * playlist. The single media is copied with the WebMedia copy constructor instead.
   */
  private CreateFragment(List<WebMedia> loadedMedias, WebMedia selWebMedia) {
    playlistMedias = loadedMedias;
    if (selWebMedia != null) {
      webMedia = new WebMedia(selWebMedia);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A dialog the system recreates (empty constructor) takes its contents back from its saved
    // state, in the fields a playlist keeps of each media.
    if (savedInstanceState != null) {
      String medias = savedInstanceState.getString("Playlist_Medias");
      if (medias != null) {
        playlistMedias = new ArrayList<>();
        // Each media string is split into its fields with limit -1, so empty trailing fields stay
        // in the array instead of being dropped. Every WebMedia built here therefore gets the full
        // field count.
        for (String media : TextUtils.split(medias, "\u00D8")) playlistMedias.add(new WebMedia(media.split("\u00AE", -1)));
      }
      String media = savedInstanceState.getString("Web_Media");
      if (media != null) webMedia = new WebMedia(media.split("\u00AE", -1));
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_create, container, false);
    ((TextView) view.findViewById(R.id.create_title)).setTypeface(Utils.boldPanton);
    EditText et = view.findViewById(R.id.create_name);
    et.setTypeface(Utils.regularPanton);
    Button ok = view.findViewById(R.id.create_ok);
    ok.setTypeface(Utils.semiBoldPanton);
    Button cancel = view.findViewById(R.id.create_cancel);
    cancel.setTypeface(Utils.semiBoldPanton);
    ok.setOnClickListener(v -> {
      String newName = et.getText().toString();
      // Only the exact empty string is rejected here, and the return leaves the dialog open.
      if (newName.equals("")) {
        int titleColor = (Utils.darkMode ? Color.WHITE : Color.BLACK);
        int bkColor = (Utils.darkMode ? Color.BLACK : Color.WHITE);
        int contentColor = (Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100));
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
            .titleColor(titleColor)
            .backgroundColor(bkColor)
            .contentColor(contentColor)
            .title(R.string.app_name)
            .content(R.string.sonoswebs_empty_playlist_name)
            .negativeText(R.string.sonoswebs_close)
            .autoDismiss(false)
            .cancelable(false)
            .onNegative((dialog, which) -> dialog.dismiss())
            .negativeColorRes(R.color.red)
            .show());
        return;
      } else if (Storage.playlists.containsKey(newName)) {
        int titleColor = (Utils.darkMode ? Color.WHITE : Color.BLACK);
        int bkColor = (Utils.darkMode ? Color.BLACK : Color.WHITE);
        int contentColor = (Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100));
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
            .titleColor(titleColor)
            .backgroundColor(bkColor)
            .contentColor(contentColor)
            .title(R.string.app_name)
            .content(R.string.sonoswebs_already_existed)
            .negativeText(R.string.sonoswebs_close)
            .autoDismiss(false)
            .cancelable(false)
            .onNegative((dialog, which) -> dialog.dismiss())
            .negativeColorRes(R.color.red)
            .show());
        return;
      } else {
        // A media list wins over a single media when both are set, and with neither an empty
        // playlist is created. The single media is wrapped in an ArrayList because
        // Collections.singletonList on its own is fixed-size.
        if (playlistMedias != null) {
          Storage.playlists.put(newName, playlistMedias);
          activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_created));
        } else if (webMedia != null) {
          Storage.playlists.put(newName, new ArrayList<>(Collections.singletonList(webMedia)));
          activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_added));
        } else {
          Storage.playlists.put(newName, new ArrayList<>());
          activity.runOnUiThread(() -> activity.showToast(R.string.sonoswebs_created));
        }
        // Saved after the put in every branch, so the map being saved already holds the new entry.
        Storage.savePlaylists(activity, false);
      }
      // Runs once the playlist is stored; a rejected name returns above and leaves this dialog
      // open, so the name can be corrected.
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      dismiss();
    });
    // Cancel stores nothing; it only hides the keyboard and closes the dialog.
    cancel.setOnClickListener(v -> {
      InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
      dismiss();
    });
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only the fields that are set are written, so on restore onCreate leaves the other one null.
    if (playlistMedias != null) outState.putString("Playlist_Medias", Program.joinMedias(playlistMedias));
    if (webMedia != null) outState.putString("Web_Media", webMedia.joined());
  }

}
