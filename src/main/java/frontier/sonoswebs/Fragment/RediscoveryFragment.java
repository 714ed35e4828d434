/*
 * Lets the user reach a device group by typing the IPv4 address of one of its devices. Four text
 * fields each parse one octet into ip1 to ip4, where -1 means no valid value. The discover button
 * proceeds only when all four octets are set, then queries the group topology on a background
 * thread. On success it rewrites the saved addresses and port, reloads per-device audio settings
 * into the Utils maps, picks or corrects the current selection and refreshes the activity on the
 * UI thread. On failure it shows the entry fields again. Utils.sonosing and the activity's
 * topology check bracket the whole run.
 */
package frontier.sonoswebs.Fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import frontier.sonoswebs.Program;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RediscoveryFragment extends BaseDialogFragment {
    private ProgressBar loadingIndicator;
    private TextView tvNote;
    private TextView tvDot1;
    private TextView tvDot2;
    private TextView tvDot3;

    private EditText etIP1;
    private EditText etIP2;
    private EditText etIP3;
    private EditText etIP4;

    /**
     * Parsed octets, held at -1 while the matching field is empty or its text was rejected; the
     * discover handler treats any negative value as missing.
     */
    private int ip1 = -1;
    private int ip2 = -1;
    private int ip3 = -1;
    private int ip4 = -1;

    /**
     * Besides showing a hint, tapping this button calls openSonos.
     */
    private Button bnIPNote;

    public static RediscoveryFragment newInstance() {
        return new RediscoveryFragment();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle s) {
        View v = inf.inflate(R.layout.fragment_rediscovery, parent, false);
        // The dialog cannot be closed by back or an outside tap; it closes only through the close
        // button or after a successful discovery.
        setCancelable(false);
        TextView title = v.findViewById(R.id.rediscovery_title);
        Button bDiscover = v.findViewById(R.id.rediscovery_discover);
        Button bClose = v.findViewById(R.id.rediscovery_close);
        tvNote = v.findViewById(R.id.rediscovery_note);
        etIP1 = v.findViewById(R.id.rediscovery_ip1);
        etIP2 = v.findViewById(R.id.rediscovery_ip2);
        etIP3 = v.findViewById(R.id.rediscovery_ip3);
        etIP4 = v.findViewById(R.id.rediscovery_ip4);
        tvDot1 = v.findViewById(R.id.rediscovery_dot1);
        tvDot2 = v.findViewById(R.id.rediscovery_dot2);
        tvDot3 = v.findViewById(R.id.rediscovery_dot3);
        bnIPNote = v.findViewById(R.id.rediscovery_ip_note);
        loadingIndicator = v.findViewById(R.id.rediscovery_load);

        title.setTypeface(Utils.boldPanton);
        tvNote.setTypeface(Utils.semiBoldPanton);
        etIP1.setTypeface(Utils.regularPanton);
        etIP2.setTypeface(Utils.regularPanton);
        etIP3.setTypeface(Utils.regularPanton);
        etIP4.setTypeface(Utils.regularPanton);
        tvDot1.setTypeface(Utils.semiBoldPanton);
        tvDot2.setTypeface(Utils.semiBoldPanton);
        tvDot3.setTypeface(Utils.semiBoldPanton);
        bnIPNote.setTypeface(Utils.lightPanton);
        bDiscover.setTypeface(Utils.semiBoldPanton);
        bClose.setTypeface(Utils.semiBoldPanton);

        tvNote.setText(R.string.sonoswebs_discovery_note_ip_enter);
        bnIPNote.setText(R.string.sonoswebs_discovery_ip_note);

        // Each of the four fields uses the same pattern. Text that parses to 0 through 255 is
        // stored, anything else clears the field, resets its octet to -1 and shows the range
        // toast. For example, "300" or "1e" is cleared, while "007" is accepted as 7.
        etIP1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Empty text leaves the octet without a value. This also stops the setText("")
                // calls below from re-running the check.
                if (!text.toString().equals("")) {
                    try {
                        // Text that is not a plain integer, including a run of digits beyond the
                        // int range, throws NumberFormatException and takes the catch branch.
                        int ip = Integer.parseInt(text.toString());
                        if (ip < 0 || ip > 255) {
                            // Clearing the text calls this watcher again with empty text, which
                            // takes the outer else branch and sets ip1 to -1 as well.
                            etIP1.setText("");
                            ip1 = -1;
                            activity.showToast(R.string.sonoswebs_ip_not_0_255);
                        } else ip1 = ip;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        etIP1.setText("");
                        ip1 = -1;
                        activity.showToast(R.string.sonoswebs_ip_not_0_255);
                    }
                } else ip1 = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same checks as the first field, with the result written to ip2.
        etIP2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.toString().equals("")) {
                    try {
                        int ip = Integer.parseInt(text.toString());
                        if (ip < 0 || ip > 255) {
                            etIP2.setText("");
                            ip2 = -1;
                            activity.showToast(R.string.sonoswebs_ip_not_0_255);
                        } else ip2 = ip;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        etIP2.setText("");
                        ip2 = -1;
                        activity.showToast(R.string.sonoswebs_ip_not_0_255);
                    }
                } else ip2 = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same checks as the first field, with the result written to ip3.
        etIP3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.toString().equals("")) {
                    try {
                        int ip = Integer.parseInt(text.toString());
                        if (ip < 0 || ip > 255) {
                            etIP3.setText("");
                            ip3 = -1;
                            activity.showToast(R.string.sonoswebs_ip_not_0_255);
                        } else ip3 = ip;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        etIP3.setText("");
                        ip3 = -1;
                        activity.showToast(R.string.sonoswebs_ip_not_0_255);
                    }
                } else ip3 = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Same checks as the first field, with the result written to ip4.
        etIP4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.toString().equals("")) {
                    try {
                        int ip = Integer.parseInt(text.toString());
                        if (ip < 0 || ip > 255) {
                            etIP4.setText("");
                            ip4 = -1;
                            activity.showToast(R.string.sonoswebs_ip_not_0_255);
                        } else ip4 = ip;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        etIP4.setText("");
                        ip4 = -1;
                        activity.showToast(R.string.sonoswebs_ip_not_0_255);
                    }
                } else ip4 = -1;
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        bDiscover.setOnClickListener(view -> {
            // Any octet still at -1 blocks the request, and the range toast is reused as the
            // message.
            if (ip1 < 0 || ip2 < 0 || ip3 < 0 || ip4 < 0) {

                activity.showToast(R.string.sonoswebs_ip_not_0_255);
                return;
            }
            // Topology checking is paused and the sonosing flag is raised for the duration. Both
            // are restored at the end of the worker thread, on success or failure. A tap while a
            // discovery or another Sonos change runs is ignored.
            if (Utils.sonosing) return;
            Utils.sonosing = true;
            activity.checkSonosTopology(false);

            // Hides the address row and shows the spinner; the failure branch below reverses
            // exactly these visibility changes.
            tvNote.setText(R.string.sonoswebs_discovery_info_discovering);
            etIP1.setVisibility(View.INVISIBLE);
            etIP2.setVisibility(View.INVISIBLE);
            etIP3.setVisibility(View.INVISIBLE);
            etIP4.setVisibility(View.INVISIBLE);
            tvDot1.setVisibility(View.INVISIBLE);
            tvDot2.setVisibility(View.INVISIBLE);
            tvDot3.setVisibility(View.INVISIBLE);
            bnIPNote.setVisibility(View.INVISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);

            // Locale.US keeps the digits ASCII whatever the device locale, so the string is a
            // plain dotted address.
            String tryIP = String.format(Locale.US, "%d.%d.%d.%d", ip1, ip2, ip3, ip4);

            new Thread(() -> {
                // The network query runs on a plain thread, and every UI change goes back through
                // runOnUiThread. Success needs both a true result and a non-empty
                // Utils.allControllers, which the rest of this branch reads.
                SonosController newSystem = new SonosController(tryIP, Utils.savedPort);
                boolean worked = newSystem.getGroupTopology();
                if (worked && !Utils.allControllers.isEmpty()) {
                    try {
                        Utils.savedIPs.clear();
                    } catch (ArrayIndexOutOfBoundsException ignored) {
                    }
                    // The saved list is rebuilt from the controllers now known, skipping duplicate
                    // addresses.
                    for (SonosController controller : Utils.allControllers.values()) {
                        if (!Utils.savedIPs.contains(controller.ip)) {
                            Utils.savedIPs.add(controller.ip);
                        }
                    }

                    SharedPreferences.Editor e = Utils.sharedPref.edit();
                    // Stored as a new HashSet, so the preference does not share the live list and
                    // keeps no order; the port used for this attempt is saved alongside.
                    e.putStringSet(activity.getString(R.string.key_saved_ips), new HashSet<>(Utils.savedIPs));
                    e.putInt(activity.getString(R.string.key_saved_port), Utils.savedPort);
                    e.apply();

                    // Iterates over a copy of the entries so changes to the map during the loop do
                    // not disturb it. Null keys are skipped. Defaults go in first so each UUID has
                    // an entry even when its controller is null; values from a non-null controller
                    // then replace them.
                    for (Map.Entry<String, SonosController> entry : new ArrayList<>(Utils.allControllers.entrySet())) {
                        String uuid = entry.getKey();
                        if (uuid == null) {
                            continue;
                        }
                        Utils.basses.put(uuid, 0);
                        Utils.trebles.put(uuid, 0);
                        Utils.loudnesses.put(uuid, true);
                        Utils.volumes.put(uuid, 0);
                        Utils.mutes.put(uuid, false);
                        SonosController value = entry.getValue();
                        if (value != null) {
                            Utils.basses.put(uuid, value.getBass());
                            Utils.trebles.put(uuid, value.getTreble());
                            Utils.loudnesses.put(uuid, value.getLoudness());
                            Utils.volumes.put(uuid, value.getVolume());
                            Utils.mutes.put(uuid, value.getMute());
                        }
                    }

                    // A missing selection, or one no longer among the controllers, falls back to
                    // the first key from the group map's iterator, else the first single, else
                    // stays null. Only a non-null choice is written to preferences.
                    if (Utils.curUUID == null || !Utils.allControllers.containsKey(Utils.curUUID)) {
                        Utils.curUUID = null;
                        if (!Utils.allGroups.isEmpty()) {
                            Utils.curUUID = Utils.allGroups.entrySet().iterator().next().getKey();
                        } else if (!Utils.allSingles.isEmpty()) {
                            Utils.curUUID = Utils.allSingles.get(0);
                        }
                        if (Utils.curUUID != null) {
                            e.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                            e.apply();
                        }
                    } else if (!Utils.allSingles.contains(Utils.curUUID)) {
                        // Move the current selection to the coordinator of the group that contains it
                        for (Map.Entry<String, List<String>> gentry : Utils.allGroups.entrySet()) {
                            String gkey = gentry.getKey();
                            List<String> val = gentry.getValue();
                            // Reaching the entry keyed by the current UUID means the selection
                            // already is a group key, so the search stops without changing it.
                            if (gkey.equals(Utils.curUUID)) {
                                break;
                            }
                            if (val.contains(Utils.curUUID)) {
                                Utils.curUUID = gentry.getKey();
                                e.putString(activity.getString(R.string.key_cur_uuid), Utils.curUUID);
                                e.apply();
                                break;
                            }
                        }
                    }

                    // Marks the selected controller active and loads its alarms into
                    // Utils.onAlarms. When the selection is a group key, every other member listed
                    // under it is marked active too.
                    if (Utils.curUUID != null) {
                        SonosController controller = Utils.allControllers.get(Utils.curUUID);
                        if (controller != null) {
                            controller.active = true;
                            Utils.onAlarms = controller.listAlarms();
                        }
                        if (!Utils.allSingles.contains(Utils.curUUID)) {
                            for (Map.Entry<String, List<String>> gentry : Utils.allGroups.entrySet()) {
                                String key = gentry.getKey();
                                List<String> val = gentry.getValue();
                                if (key.equals(Utils.curUUID)) {
                                    for (String uuid : val) {
                                        if (!uuid.equals(Utils.curUUID)) {
                                            SonosController sc = Utils.allControllers.get(uuid);
                                            if (sc != null) {
                                                sc.active = true;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }

                    // Refresh and dismissal are posted to the UI thread only after all the shared
                    // state above has been written.
                    activity.runOnUiThread(() -> {
                        Utils.updateControllers(activity);
                        activity.updateGroupTitle();
                        activity.updateSonosRoomUI();
                        activity.showToast(R.string.sonoswebs_sonos_system_updated);
                        dismiss();
                    });
                } else {
                    // The fields keep their text and ip1 to ip4 keep their values, so the user can
                    // correct the address and tap discover again.
                    activity.runOnUiThread(() -> {
                        tvNote.setText(R.string.sonoswebs_try_ip);
                        etIP1.setVisibility(View.VISIBLE);
                        etIP2.setVisibility(View.VISIBLE);
                        etIP3.setVisibility(View.VISIBLE);
                        etIP4.setVisibility(View.VISIBLE);
                        tvDot1.setVisibility(View.VISIBLE);
                        tvDot2.setVisibility(View.VISIBLE);
                        tvDot3.setVisibility(View.VISIBLE);
                        bnIPNote.setVisibility(View.VISIBLE);
                        loadingIndicator.setVisibility(View.GONE);
                    });
                }
                // Runs on the worker after either branch has posted its UI work, resuming topology
                // checks and releasing the flag so a new tap is accepted.
                activity.checkSonosTopology(true);
                Utils.sonosing = false;
            }).start();
        });

        bnIPNote.setOnClickListener(view -> openSonos());

        bClose.setOnClickListener(view -> dismiss());

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle b) {
        super.onViewCreated(view, b);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
    }

    /**
     * Opens the launch entry of the package checked by Program.isAppInstalled. If the package is
     * missing, a toast says so; if it has no launch intent, nothing happens.
     */
    private void openSonos() {
        if (Program.isAppInstalled(activity, "com.sonos.acr")) {
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.sonos.acr");
            if (intent != null) {
                startActivity(intent);
            }
        } else {
            activity.showToast(R.string.sonoswebs_sonos_not_installed);
        }
    }
}
