/*
 * Shows a dialog for one speaker's bass, treble and loudness, identified by the UUID it is created
 * with and kept across recreation. The controls start from the per-speaker caches in Utils,
 * falling back to 0, 0 and off. Each change goes to the SonosController looked up in
 * Utils.allControllers at send time. A cache is updated only when the device call returns
 * non-null, so the caches follow what the device accepted. Reset sends all three values at once
 * and then moves the controls back to their zero positions.
 */
package frontier.sonoswebs.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class EqualizerFragment extends BaseDialogFragment {

  private String selUUID;
  // Bass and treble values go to the device one at a time, in the order the bars moved, so the
  // last value moved to is the one the device and the cache keep.
  private final ExecutorService sender = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

  public static EqualizerFragment newInstance(String uuid) {
    return new EqualizerFragment(uuid);
  }

  public EqualizerFragment() {
  }


  private EqualizerFragment(String uuid) {
    selUUID = uuid;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A dialog the system recreates gets its speaker back from the saved state.
    if (savedInstanceState != null) {
      selUUID = savedInstanceState.getString("uuid");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_equalizer, container, false);
    TextView title = view.findViewById(R.id.equalizer_title);
    title.setTypeface(Utils.boldPanton);
    // If no controller is known for the UUID, the title keeps the layout's own text.
    SonosController device = Utils.allControllers.get(selUUID);
    if (device != null) {
      title.setText(device.name);
    }
    ((TextView) view.findViewById(R.id.equalizer_bass_title)).setTypeface(Utils.semiBoldPanton);
    SeekBar sbBass = view.findViewById(R.id.equalizer_bass_bar);
    TextView tvBassNum = view.findViewById(R.id.equalizer_bass_number);
    tvBassNum.setTypeface(Utils.regularPanton);
    ((TextView) view.findViewById(R.id.equalizer_treble_title)).setTypeface(Utils.semiBoldPanton);
    SeekBar sbTreble = view.findViewById(R.id.equalizer_treble_bar);
    TextView tvTrebleNum = view.findViewById(R.id.equalizer_treble_number);
    tvTrebleNum.setTypeface(Utils.regularPanton);
    Switch swLoudness = view.findViewById(R.id.equalizer_loudness);
    swLoudness.setTypeface(Utils.semiBoldPanton);
    Button reset = view.findViewById(R.id.equalizer_reset);
    reset.setTypeface(Utils.semiBoldPanton);
    Button ok = view.findViewById(R.id.equalizer_ok);
    ok.setTypeface(Utils.semiBoldPanton);
    // Runs the device call off the UI thread, and the controls move only after the device accepts
    // the reset.
    reset.setOnClickListener(v -> new Thread(() -> {
      SonosController dev = Utils.allControllers.get(selUUID);
      if (dev != null && dev.resetEQ(0, 0, true) != null) {
        activity.runOnUiThread(() -> {
          // These run after the bar listeners are attached. A position that actually changes
          // therefore also passes through onProgressChanged and queues another 0 for that bar, and
          // a switch that changes state fires its listener the same way.
          sbBass.setProgress(10);
          sbTreble.setProgress(10);
          swLoudness.setChecked(true);
          tvBassNum.setText("0");
          tvTrebleNum.setText("0");
        });
        Utils.basses.put(selUUID, 0);
        Utils.trebles.put(selUUID, 0);
        Utils.loudnesses.put(selUUID, true);
      }
    }).start());
    ok.setOnClickListener(v -> dismiss());
    // A missing cache entry means nothing was read or set for this speaker yet, so neutral
    // defaults are shown.
    Integer bass = Utils.basses.get(selUUID);
    if (bass == null) {
      bass = 0;
    }
    Integer treble = Utils.trebles.get(selUUID);
    if (treble == null) {
      treble = 0;
    }
    Boolean loudness = Utils.loudnesses.get(selUUID);
    if (loudness == null) {
      loudness = false;
    }
    // A bar position is the level plus 10, so a level of -3 sits at 7 and a level of 0 at 10.
    // These are set before the listeners below exist, so opening the dialog sends nothing to the
    // device.
    sbBass.setProgress(bass + 10);
    sbTreble.setProgress(treble + 10);
    swLoudness.setChecked(loudness);
    tvBassNum.setText(String.valueOf(bass));
    tvTrebleNum.setText(String.valueOf(treble));
    sbBass.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // fromUser is not checked, so moves made in code are sent as well. For example, position
        // 13 becomes bass 3.
        final int newBass = progress - 10;
        sender.execute(() -> {
          SonosController device1 = Utils.allControllers.get(selUUID);
          if (device1 != null && device1.setBass(newBass) != null) {
            // The number beside the bar changes only once the device accepts the value, so it can
            // trail behind the bar while sends are queued.
            activity.runOnUiThread(() -> tvBassNum.setText(String.valueOf(newBass)));
            Utils.basses.put(selUUID, newBass);
          }
        });
      }
    });
    sbTreble.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        final int newTreble = progress - 10;
        sender.execute(() -> {
          SonosController device1 = Utils.allControllers.get(selUUID);
          if (device1 != null && device1.setTreble(newTreble) != null) {
            activity.runOnUiThread(() -> tvTrebleNum.setText(String.valueOf(newTreble)));
            Utils.trebles.put(selUUID, newTreble);
          }
        });
      }
    });
    // Each toggle starts its own new thread instead of going through sender, so toggles are not
    // queued in order with each other.
    swLoudness.setOnCheckedChangeListener((stateView, isChecked) -> new Thread(() -> {
      SonosController dev = Utils.allControllers.get(selUUID);
      if (dev != null && dev.setLoudness(isChecked) != null) {
        Utils.loudnesses.put(selUUID, isChecked);
      }
    }).start());
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written even when the UUID is null, since putString accepts a null value.
    outState.putString("uuid", selUUID);
  }

}
