/*
 * Small UI drivers shared by the tab tests. Each action clicks a view or a dialog button and then
 * runs the main looper until it is idle, so the handlers and posts the click caused have finished
 * before the caller asserts.
 */
package frontier.sonoswebs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import frontier.sonoswebs.Activity.MainActivity;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the Settings / Info / licence / cast / update tests. */
final class TabsRun {
    private TabsRun() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a bottom navigation tab. */
    static void tab(MainActivity main, int itemId) {
        main.findViewById(itemId).performClick();
        idle();
    }

    static void click(View root, int id) {
        View v = root.findViewById(id);
        // A missing id fails with that id in the message instead of a NullPointerException from
        // performClick.
        if (v == null) throw new AssertionError("no view " + id);
        v.performClick();
        idle();
    }

    /** The latest dialog when it is a MaterialDialog still showing, else null. */
    static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so the isShowing check keeps answer from
        // clicking a dialog that is already closed.
        return (d instanceof MaterialDialog && d.isShowing()) ? (MaterialDialog) d : null;
    }

    static String dialogText() {
        MaterialDialog d = dialog();
        return d == null || d.getContentView() == null ? null : d.getContentView().getText().toString();
    }

    static void answer(DialogAction action) {
        MaterialDialog d = dialog();
        if (d == null) throw new AssertionError("no dialog showing");
        d.getActionButton(action).performClick();
        idle();
    }
}
