/*
 * Shows a help dialog of up to four images, grouped as one or two options. helpContents holds one
 * inner list per option, and each inner list holds image resource ids. With one option, its images
 * fill the first two image slots and no headers show. With two options, numbered headers appear,
 * the first option fills slots one and two, and the second fills slots three and four. On save the
 * contents are copied into serializable lists and read back in onCreate.
 */
package frontier.sonoswebs.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends BaseDialogFragment {

  private List<List<Integer>> helpContents;

  public static HelpFragment newInstance(List<List<Integer>> images) {
    return new HelpFragment(images);
  }

  public HelpFragment() {
  }


  private HelpFragment(List<List<Integer>> images) {
    helpContents = images;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A dialog the system recreates (empty constructor) takes the contents back from its saved state.
    if (savedInstanceState != null) helpContents = (List<List<Integer>>) savedInstanceState.getSerializable("Help_Contents");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_help, container, false);
    TextView title = view.findViewById(R.id.help_title);
    TextView first_header = view.findViewById(R.id.help_header_first);
    TextView second_header = view.findViewById(R.id.help_header_second);
    ImageView first = view.findViewById(R.id.help_image_first);
    ImageView second = view.findViewById(R.id.help_image_second);
    ImageView third = view.findViewById(R.id.help_image_third);
    ImageView fourth = view.findViewById(R.id.help_image_fourth);
    title.setTypeface(Utils.boldPanton);
    first_header.setTypeface(Utils.semiBoldPanton);
    second_header.setTypeface(Utils.semiBoldPanton);
    // Any outer or inner size other than one or two matches no branch, so the related image views
    // stay as the layout sets them and ids beyond the second in a group are not shown.
    if (helpContents != null) {
      if (helpContents.size() == 1) {
        first_header.setVisibility(View.GONE);
        second_header.setVisibility(View.GONE);
        List<Integer> images = helpContents.get(0);
        if (images.size() == 1) {
          first.setImageResource(images.get(0));
          first.setVisibility(View.VISIBLE);
        } else if (images.size() == 2) {
          first.setImageResource(images.get(0));
          first.setVisibility(View.VISIBLE);
          second.setImageResource(images.get(1));
          second.setVisibility(View.VISIBLE);
        }
      } else if (helpContents.size() == 2) {
        // Each header reads the option string followed by a space and its number, 1 or 2.
        first_header.setText(activity.getString(R.string.sonoswebs_option) + " 1");
        first_header.setVisibility(View.VISIBLE);
        second_header.setText(activity.getString(R.string.sonoswebs_option) + " 2");
        second_header.setVisibility(View.VISIBLE);
        List<Integer> options1 = helpContents.get(0);
        if (options1.size() == 1) {
          first.setImageResource(options1.get(0));
          first.setVisibility(View.VISIBLE);
        } else if (options1.size() == 2) {
          first.setImageResource(options1.get(0));
          first.setVisibility(View.VISIBLE);
          second.setImageResource(options1.get(1));
          second.setVisibility(View.VISIBLE);
        }
        List<Integer> options2 = helpContents.get(1);
        if (options2.size() == 1) {
          third.setImageResource(options2.get(0));
          third.setVisibility(View.VISIBLE);
        } else if (options2.size() == 2) {
          third.setImageResource(options2.get(0));
          third.setVisibility(View.VISIBLE);
          fourth.setImageResource(options2.get(1));
          fourth.setVisibility(View.VISIBLE);
        }
      }
    }
    view.findViewById(R.id.help_close).setOnClickListener(v -> dismiss());
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (helpContents != null) {
      // The lists are copied into ArrayLists because putSerializable needs a Serializable value
      // and the List interface does not promise one. The unchecked cast in onCreate relies on the
      // shape written here.
      ArrayList<ArrayList<Integer>> contents = new ArrayList<>();
      for (List<Integer> images : helpContents) contents.add(new ArrayList<>(images));
      outState.putSerializable("Help_Contents", contents);
    }
  }

}
