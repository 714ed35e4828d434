/*
 * Adjusts the main screen in response to gestures and size changes reported by the PlayerLayout:
 * it toggles the playback controller, flips the orientation, resizes the bottom navigation and the
 * decode spinner, shows one-time tooltips, and tears playback down on dismiss. The constructor
 * borrows views already created by MainActivity and registers itself as the layout's callback.
 * Shared state lives in static Utils fields: playback mode, current speaker UUID, tip-shown flags
 * and media URLs. View changes go through runOnUiThread, while Sonos network calls run on new
 * threads. Auto-hide of the controller reuses one Runnable that is reposted on vController.
 */
package frontier.sonoswebs.Activity.MainActivityUtility;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import at.grabner.circleprogress.CircleProgressView;
import at.grabner.circleprogress.TextMode;

import com.arialyy.aria.core.Aria;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jaygoo.widget.RangeSeekBar;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Model.PlayerLayout;
import frontier.sonoswebs.Program;
import frontier.sonoswebs.ProgressExtractor.StreamProcessExtractor;
import frontier.sonoswebs.R;
import frontier.sonoswebs.Sonos.SonosController;
import frontier.sonoswebs.Utils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class VideoUtility implements PlayerLayout.Callback {
  /**
   * Delay in milliseconds before the controller hides itself; it only applies in Local mode,
   * because hideAfterTimeout posts nothing otherwise.
   */
  private static final int CONTROLLER_SHOW_TIMEOUT = 5000;

  private final MainActivity activity;

  private final PlayerLayout lPlayer;
  private final View vController;
  private final BottomNavigationView vBottomNav;

  private final ImageButton ibVolume, ibBackward, ibForward, ibResync, ibOrder, ibFullscreen, ibReplay;
  private final RangeSeekBar rsbVolume;
  private final CircleProgressView cpvDecode;

  /**
   * Kept as one instance because removeCallbacks matches by Runnable identity. A fresh
   * this::hideController at each call would create a new object, and earlier pending hides could
   * not be cancelled.
   */
  private final Runnable mHideController;

  /**
   * Copies references from MainActivity, so those fields must already be assigned; a null lPlayer
   * or cpvDecode fails right here.
   */
  public VideoUtility(MainActivity activity) {
    this.activity = activity;
    lPlayer = activity.lPlayer;
    vController = activity.vController;
    vBottomNav = activity.vBottomNav;

    ibVolume = activity.ibVolume;
    ibBackward = activity.ibBackward;
    ibForward = activity.ibForward;
    ibResync = activity.ibResync;
    ibOrder = activity.ibOrder;
    ibFullscreen = activity.ibFullscreen;
    ibReplay = activity.ibReplay;

    rsbVolume = activity.rsbVolume;
    cpvDecode = activity.cpvDecode;

    mHideController = this::hideController;

    // From here on, the layout reports taps, moves and min/max changes to this object; each
    // handler wraps its view work in runOnUiThread.
    lPlayer.setCallback(this);
    // Sets the spinner to show plain text while spinning with no unit; onVideoMax later fills the
    // text and onVideoMin clears it.
    cpvDecode.setShowTextWhileSpinning(true);
    cpvDecode.setTextMode(TextMode.TEXT);
    cpvDecode.setUnitVisible(false);
  }

  @Override
  public void onVideoSingleTap() {
    // Acts only at full scale. A visible controller is hidden by a tap only in Local mode; in Cast
    // mode it stays up.
    activity.runOnUiThread(() -> {
      float curScale = lPlayer.getCurScale();
      if(curScale == PlayerLayout.FULL_SCALE) {
        if(vController.getVisibility() == View.VISIBLE) {
          if(Utils.playbackMode == Utils.PlaybackMode.Local) vController.setVisibility(View.INVISIBLE);
        }
        else {
          // This call runs at once because we are already on the UI thread, so the ibBackward
          // check below sees the visibility showController just set. That is visible only when
          // playing with advanced sync enabled.
          showController();

          if(ibBackward.getVisibility() == View.VISIBLE) {
            if(!Utils.advancedSyncTVShown) {
              // A Handler built without a Looper binds to the current thread, here the UI thread,
              // so the tooltip is created there after 500 ms.
              Handler handler = new Handler();
              handler.postDelayed(() -> {
                SimpleTooltip simpleTooltip = new SimpleTooltip.Builder(activity)
                    .anchorView(ibBackward)
                    .text(R.string.sonoswebs_advanced_sync)
                    .arrowColor(getResources().getColor(R.color.blue))
                    .backgroundColor(getResources().getColor(R.color.blue))
                    .textColor(getResources().getColor(R.color.white))
                    .gravity(Gravity.BOTTOM)
                    .dismissOnInsideTouch(true)
                    .onDismissListener(tooltip -> {
                      // Dismissing the tip stores the flag in memory and in SharedPreferences, so
                      // later taps and later launches skip it; apply() writes asynchronously.
                      Utils.advancedSyncTVShown = true;
                      SharedPreferences.Editor editor = Utils.sharedPref.edit();
                      editor.putBoolean(getString(R.string.key_advanced_sync_tip), Utils.advancedSyncTVShown);
                      editor.apply();
                    })
                    .build();
                simpleTooltip.show();
              }, 500);
            }
          }
        }
      }
    });
  }

  @Override
  public void onVideoDoubleTap() {
    // At full scale, toggles between user-portrait and user-landscape from the current
    // configuration; for example, a double tap while in landscape requests portrait.
    activity.runOnUiThread(() -> {
      float curScale = lPlayer.getCurScale();
      if(curScale == PlayerLayout.FULL_SCALE) {
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
      }
    });
  }

  @Override
  public void onVideoMove() {
    // Any drag of the video hides the controller at once, in every playback mode, and cancels a
    // pending auto-hide.
    hideController();
  }

  @Override
  public void onVideoPinch() {

  }

  @Override
  public void onVideoMin() {
    activity.runOnUiThread(() -> {
      // Releases any orientation lock set by a double tap, back to the user's choice.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

      cpvDecode.setText("");
      // The LayoutParams object is edited in place, and requestLayout applies the new size: the
      // nav bar goes back to wrap content and the spinner to 50 dp.
      ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      vBottomNav.requestLayout();

      params = cpvDecode.getLayoutParams();
      params.width = params.height = (int) Program.convertDPToPixel(activity, 50f);
      cpvDecode.requestLayout();
    });
  }

  @Override
  public void onVideoMax() {
    activity.runOnUiThread(() -> {
      // Collapses the bottom nav to zero height and doubles the spinner to 100 dp, mirroring
      // onVideoMin.
      ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
      params.height = 0;
      vBottomNav.requestLayout();

      params = cpvDecode.getLayoutParams();
      params.width = params.height = (int) Program.convertDPToPixel(activity, 100f);
      cpvDecode.requestLayout();

      // Reads volume and mute off the UI thread, caches them in Utils.volumes and Utils.mutes,
      // then updates the slider and icon on the UI thread. Nothing happens without a current UUID
      // or a known controller.
      new Thread(() -> {
        if(Utils.curUUID != null) {
          SonosController sonosController = Utils.allControllers.get(Utils.curUUID);
          if(sonosController != null) {
            int volume = sonosController.getVolume();
            boolean mute = sonosController.getMute();
            Utils.volumes.put(Utils.curUUID, volume);
            Utils.mutes.put(Utils.curUUID, mute);

            activity.runOnUiThread(() -> {
              rsbVolume.setProgress(volume);
              // Mute overrides the level. Otherwise 0 shows no-volume, 1–21 low, 22–51 medium and
              // 52 or more high; for example, volume 30 gives the medium icon.
              if(mute) ibVolume.setImageResource(R.mipmap.volume_mute);
              else {
                if(volume == 0) ibVolume.setImageResource(R.mipmap.volume_no);
                else if(volume < 22) ibVolume.setImageResource(R.mipmap.volume_low);
                else if(volume < 52) ibVolume.setImageResource(R.mipmap.volume_medium);
                else ibVolume.setImageResource(R.mipmap.volume_high);
              }
            });
          }
        }
      }).start();

      Handler handler = new Handler();
      // Runs after 500 ms: it sets the decoding label, and at full scale may force the controller
      // state and show any tooltips not yet seen.
      handler.postDelayed(() -> {
        cpvDecode.setText(activity.getString(R.string.sonoswebs_decoding));

        float curScale = lPlayer.getCurScale();
        if (curScale == PlayerLayout.FULL_SCALE) {
          if (Utils.playbackMode == Utils.PlaybackMode.Cast) {
            // In Cast mode the controller is forced visible, except in picture-in-picture, which
            // is only checked on API 26 and up where that call exists. In Local mode visibility is
            // left as it was.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity.isInPictureInPictureMode()) {
              vController.setVisibility(View.INVISIBLE);
            }
            else vController.setVisibility(View.VISIBLE);
          }
          if (vController.getVisibility() == View.VISIBLE) {
            // Each of the four tips is checked on its own flag, so on a first run all four may
            // appear together, each anchored to its button.
            if(!Utils.replayTVShown) {
              SimpleTooltip simpleTooltip = new SimpleTooltip.Builder(activity)
                  .anchorView(ibReplay)
                  .text(R.string.sonoswebs_replay)
                  .gravity(Gravity.BOTTOM)
                  .arrowColor(getResources().getColor(R.color.blue))
                  .backgroundColor(getResources().getColor(R.color.blue))
                  .textColor(getResources().getColor(R.color.white))
                  .dismissOnInsideTouch(true)
                  .onDismissListener(tooltip -> {
                    Utils.replayTVShown = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_replay_tip), Utils.replayTVShown);
                    editor.apply();
                  })
                  .build();
              simpleTooltip.show();
            }
            if(!Utils.resyncTVShown) {
              SimpleTooltip simpleTooltip = new SimpleTooltip.Builder(activity)
                  .anchorView(ibResync)
                  .text(R.string.sonoswebs_resync_video_audio)
                  .arrowColor(getResources().getColor(R.color.blue))
                  .backgroundColor(getResources().getColor(R.color.blue))
                  .textColor(getResources().getColor(R.color.white))
                  .gravity(Gravity.BOTTOM)
                  .dismissOnInsideTouch(true)
                  .onDismissListener(tooltip -> {
                    Utils.resyncTVShown = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_resync_tip), Utils.resyncTVShown);
                    editor.apply();
                  })
                  .build();
              simpleTooltip.show();
            }
            if(!Utils.orderTVShown) {
              SimpleTooltip simpleTooltip = new SimpleTooltip.Builder(activity)
                  .anchorView(ibOrder)
                  .text(R.string.sonoswebs_playback_order)
                  .arrowColor(getResources().getColor(R.color.blue))
                  .backgroundColor(getResources().getColor(R.color.blue))
                  .textColor(getResources().getColor(R.color.white))
                  .gravity(Gravity.BOTTOM)
                  .dismissOnInsideTouch(true)
                  .onDismissListener(tooltip -> {
                    Utils.orderTVShown = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_order_tip), Utils.orderTVShown);
                    editor.apply();
                  })
                  .build();
              simpleTooltip.show();
            }
            if(!Utils.rotationTVShown) {
              SimpleTooltip simpleTooltip = new SimpleTooltip.Builder(activity)
                  .anchorView(ibFullscreen)
                  .text(R.string.sonoswebs_fullscreen)
                  .arrowColor(getResources().getColor(R.color.blue))
                  .backgroundColor(getResources().getColor(R.color.blue))
                  .textColor(getResources().getColor(R.color.white))
                  .gravity(Gravity.BOTTOM)
                  .dismissOnInsideTouch(true)
                  .onDismissListener(tooltip -> {
                    Utils.rotationTVShown = true;
                    SharedPreferences.Editor editor = Utils.sharedPref.edit();
                    editor.putBoolean(getString(R.string.key_rotation_tip), Utils.rotationTVShown);
                    editor.apply();
                  })
                  .build();
              simpleTooltip.show();
            }
          }
        }
      }, 500);
    });
  }

  @Override
  public void onVideoDismiss() {
    activity.runOnUiThread(() -> {
      // Restores orientation and nav height; unlike onVideoMin, this one applies the change
      // through setLayoutParams.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
      ViewGroup.LayoutParams params = vBottomNav.getLayoutParams();
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      vBottomNav.setLayoutParams(params);

      // Cancels the recurring tasks held by runnableUtility and webUtility before the shared media
      // fields below are cleared to null.
      activity.runnableUtility.removeCatchSonosPlay();
      activity.runnableUtility.removeCheckSonosStatus();
      activity.runnableUtility.removeSwitchStream();
      activity.runnableUtility.removeUpdateFromCast();
      activity.webUtility.removeCheckUrl();

      Utils.preWebMedia = null;
      Utils.curWebMedia = null;
      Utils.nextWebMedia = null;
      Utils.videoUrl = null;
      Utils.optionalVideoUrl = null;
      Utils.audioUrl = null;
      Utils.audioFile = null;
      Utils.imageUrl = null;

      Utils.curAudioHttpPath = null;

      activity.playerUtility.stop();
      // castUtility may be null, while playerUtility is stopped unconditionally.
      if(activity.castUtility != null) activity.castUtility.stop();

      // The speaker stop is a network call, so it runs on its own thread and reads Utils.curUUID
      // when that thread starts.
      new Thread(() -> {
        if(Utils.curUUID != null) {
          SonosController sonosController = Utils.allControllers.get(Utils.curUUID);
          if (sonosController != null) sonosController.stop();
        }
      }).start();

      // Resets the play order to KeepOrder and keeps the order button's icon in step with it.
      Utils.selPlayOrder = Utils.PlayOrder.KeepOrder;
      ibOrder.setImageResource(R.mipmap.keep_order);
      activity.helperUtility.stopPlayerService();
      Program.cancelFFmpeg(activity);

      // Clears the extractor's static progress flag after FFmpeg work is cancelled.
      StreamProcessExtractor.updatingProgress = false;

      // Stops every Aria download for this activity, then removes all tasks.
      Aria.download(activity).stopAllTask();
      Aria.download(activity).removeAllTask(true);
    });
  }

  /**
   * Works only at full scale. The seek buttons are shown only when the active player is playing
   * and advanced sync is enabled; in Cast mode without a castUtility they stay hidden. Then it
   * shows the controller and restarts the auto-hide countdown.
   */
  public void showController() {
    activity.runOnUiThread(() -> {
      float curScale = lPlayer.getCurScale();
      if(curScale == PlayerLayout.FULL_SCALE) {
        if (Utils.playbackMode == Utils.PlaybackMode.Local) {
          if (activity.playerUtility.isPlaying()) {
            if (Utils.enabledAdvancedSync) {
              ibBackward.setVisibility(View.VISIBLE);
              ibForward.setVisibility(View.VISIBLE);
            }
            else {
              ibBackward.setVisibility(View.INVISIBLE);
              ibForward.setVisibility(View.INVISIBLE);
            }
          } else {
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
          }
        } else if (activity.castUtility != null) {
          if (activity.castUtility.isPlaying()) {
            if (Utils.enabledAdvancedSync) {
              ibBackward.setVisibility(View.VISIBLE);
              ibForward.setVisibility(View.VISIBLE);
            }
            else {
              ibBackward.setVisibility(View.INVISIBLE);
              ibForward.setVisibility(View.INVISIBLE);
            }
          } else {
            ibBackward.setVisibility(View.INVISIBLE);
            ibForward.setVisibility(View.INVISIBLE);
          }
        } else {
          ibBackward.setVisibility(View.INVISIBLE);
          ibForward.setVisibility(View.INVISIBLE);
        }

        if (vController.getVisibility() != View.VISIBLE) vController.setVisibility(View.VISIBLE);
        hideAfterTimeout();
      }
    });
  }

  /**
   * Cancels any pending hide before posting a new one, so each call restarts the 5 s countdown.
   * Calls at 0 s and 3 s hide the controller at 8 s. Cast mode never auto-hides.
   */
  public void hideAfterTimeout() {
    activity.runOnUiThread(() -> {
      if(Utils.playbackMode == Utils.PlaybackMode.Local) {
        vController.removeCallbacks(mHideController);
        vController.postDelayed(mHideController, CONTROLLER_SHOW_TIMEOUT);
      }
    });
  }

  /**
   * Thin forwarders to the activity, so the tooltip and orientation code reads as if written
   * inside it.
   */
  private Resources getResources() {
    return activity.getResources();
  }

  private String getString(int resId) {
    return activity.getString(resId);
  }

  private void setRequestedOrientation(int requestedOrientation) {
    activity.setRequestedOrientation(requestedOrientation);
  }

  /**
   * Does nothing if the controller is already hidden; otherwise it hides the controller and drops
   * any queued auto-hide.
   */
  private void hideController() {
    activity.runOnUiThread(() -> {
      if(vController.getVisibility() == View.VISIBLE) {
        vController.setVisibility(View.INVISIBLE);
        vController.removeCallbacks(mHideController);
      }
    });
  }
}
