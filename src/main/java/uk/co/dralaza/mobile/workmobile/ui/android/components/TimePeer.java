/*
 * Shows a time-of-day field as a 24-hour Android TimePicker inside a ComponentContainer and keeps
 * it in step with a TimeModel in both directions. createPeer builds the container and picker once
 * and reads optional "H:MM" minimum and maximum times from the model. User edits go through
 * PeerListener, which waits 400 ms after the last change before writing the time to the model on a
 * Timer thread. Model changes come in through onObservableDataChanged, which swaps in a do-nothing
 * listener while it moves the picker so the edit is not echoed back. check() compares the picker
 * against the limits and, when it is out of range, replaces the picker with a new one set to the
 * limit.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.components.ObservableComponentHelper;
import uk.co.dralaza.mobile.components.TimeModel;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.ui.android.DisplayManager;

public class TimePeer extends AndroidComponentPeer
    implements uk.co.dralaza.mobile.ui.components.TimePeer {

  private final TimeModel model;
  private TimePicker peer;
  private ComponentContainer container;
  private boolean keepChecking = true;
  /**
   * Starting at -1, which no picker hour or minute can equal, makes the first check() always run
   * the range test.
   */
  int lastHour = -1;
  int lastMinute = -1;
  int maxHour = -1;
  int maxMinute = -1;
  int minHour = -1;
  int minMinute = -1;
  /**
   * When set, the next check() only clears this flag and returns, so exactly one check is skipped.
   */
  boolean skipNextCheck = false;

  public TimePeer(TimeModel model, ApplicationWrapper activity) {
    super(activity);
    this.model = model;
  }

  private void attachListener() {
    if (peer != null)
      peer.setOnTimeChangedListener(new PeerListener());
  }

  Timer resetTimer = null;

  private void createTimePicker() {
    // The anonymous subclass asks its parent not to intercept on ACTION_DOWN, so the parent does
    // not take over a gesture meant for the picker. Returning false still passes every event on to
    // the picker's own children.
    peer = new TimePicker(getActivity()) {
      @Override
      public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Ask the parent not to intercept touches on this picker.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
          ViewParent p = getParent();
          if (p != null)
            p.requestDisallowInterceptTouchEvent(true);
        }
        return false;
      }
    };

    peer.setIs24HourView(Boolean.TRUE);
  }

  private void detachListener() {
    if (peer != null)
      peer.setOnTimeChangedListener(new InactivePeerListener());
  }

  public void check() {
    if (skipNextCheck) {
      skipNextCheck = false;
      return;
    }

    try {
      int currHour = peer.getCurrentHour().intValue();
      int currMin = peer.getCurrentMinute().intValue();

      // The range test runs only when the time differs from the last one seen, so an unchanged
      // picker is not rebuilt again.
      if (currHour != lastHour || currMin != lastMinute) {
        lastHour = currHour;
        lastMinute = currMin;

        String maxTime = model.getMax();
        String minTime = model.getMin();
        maxTime = maxTime.replace(':', '.');
        minTime = minTime.replace(':', '.');
        // Turns the time into a number such as hour.minutes so it can be compared with limits
        // written as "H.MM". Zero-padding matters: 14:05 becomes 14.05, not 14.5, which would sort
        // like 14:50. Against a maximum of "14:30" (14.3), a time of 14:45 (14.45) is above it.
        double currTime = Double.parseDouble(currHour + "." + (currMin < 10 ? "0" : "") + currMin);
        if (maxTime.length() > 0 && currTime > Double.parseDouble(maxTime)) {
          // Past the maximum: rebuild the picker at the maximum time
          ViewGroup vg = (ViewGroup) peer.getParent();
          int ik;
          // Looks for the picker's index in its parent so the new picker goes back in the same
          // place. If it is not found, index 0 is used.
          for (ik = 0; ik < vg.getChildCount(); ik++) {
            if (vg.getChildAt(ik) == peer) {
              break;
            }
          }
          if (ik >= vg.getChildCount())
            ik = 0;
          vg.removeView(peer);
          // A new picker has no enabled state, decoration or listener, so each is applied again
          // before the method moves on.
          createTimePicker();
          peer.setCurrentHour(maxHour);
          peer.setCurrentMinute(maxMinute);
          vg.addView(peer, ik);
          onUserEditableChanged(model.isUserEditable());
          if (!model.isReadOnly())
            container.setControlDecoration(peer, R.drawable.rounded_calendar);
          else
            container.setControlDecoration(peer, R.drawable.rounded_calendar_readonly);
          attachListener();
        }
        // This test still uses currTime taken from the old picker, even if the maximum branch
        // above has just replaced it.
        if (minTime.length() > 0 && currTime < Double.parseDouble(minTime)) {
          // Before the minimum: rebuild the picker at the minimum time
          ViewGroup vg = (ViewGroup) peer.getParent();
          int ik;
          for (ik = 0; ik < vg.getChildCount(); ik++) {
            if (vg.getChildAt(ik) == peer) {
              break;
            }
          }
          if (ik >= vg.getChildCount())
            ik = 0;
          vg.removeView(peer);
          createTimePicker();
          peer.setCurrentHour(minHour);
          peer.setCurrentMinute(minMinute);
          vg.addView(peer, ik);
          onUserEditableChanged(model.isUserEditable());
          if (!model.isReadOnly())
            container.setControlDecoration(peer, R.drawable.rounded_calendar);
          else
            container.setControlDecoration(peer, R.drawable.rounded_calendar_readonly);
          attachListener();
        }
      }

      // keepChecking is cleared by disposePeer. After that, no further Checker is posted to the
      // display handler.
      if (keepChecking) {
        Runnable r = new Checker();
        DisplayManager.getHandler().postDelayed(r, 1000);
      }
    } catch (Exception killed) {
    }
  }

  class Checker implements Runnable {

    public void run() {
    }
  };

  public void componentValueUpdated() {
    // The GMT calendar starts at the current instant. Only hour and minute are replaced, so the
    // date, seconds and milliseconds of "now" stay in the DateTime passed to the model.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    DateTime dt = new DateTime();

    model.setDisplayHour(peer.getCurrentHour().intValue());
    model.setDisplayMin(peer.getCurrentMinute().intValue());
    cal.set(Calendar.HOUR_OF_DAY, peer.getCurrentHour().intValue());
    cal.set(Calendar.MINUTE, peer.getCurrentMinute().intValue());

    dt = new DateTime(cal.getTime().getTime());

    model.onUserDataEntered(dt);
  }

  public void createPeer() {
    // Returns at once if the peer is already built, so getContainer can call this every time.
    if (container != null)
      return;
    // Gives the calling thread a Looper if it has none, before any views are created on it.
    if (Looper.myLooper() == null)
      Looper.prepare();
    container = new ComponentContainer(model.getCaption());
    createTimePicker();
    container.addPeerView(peer);
    if (!model.isReadOnly())
      container.setControlDecoration(peer, R.drawable.rounded_calendar);
    else
      container.setControlDecoration(peer, R.drawable.rounded_calendar_readonly);
    // A limit is parsed only when it is present. For "14:30" this gives hour 14 and minute 30. An
    // empty limit leaves -1 and is skipped by check(), which tests the string length too.
    if (model.getMax().length() != 0)
      maxHour = getHour(model.getMax());
    if (model.getMax().length() > 0)
      maxMinute = getMinute(model.getMax());
    if (model.getMin().length() > 0)
      minHour = getHour(model.getMin());
    if (model.getMin().length() > 0)
      minMinute = getMinute(model.getMin());
    onHiddenChanged(model.isHidden());
    onObservableDataChanged(model.getObservableData());
    onUserEditableChanged(model.isUserEditable());
  }

  public void disposePeer() {
    peer = null;
    container = null;
    keepChecking = false;
    // Also releases the block that onObservableDataChanged may have set, instead of waiting for
    // its 5-second reset.
    ObservableComponentHelper.setBlockProcessingMessage(false);
  }

  private class PeerListener implements TimePicker.OnTimeChangedListener {

    Timer updateTimer = null;

    /**
     * Debounces changes: each one cancels the pending timer and schedules a new task, so only a
     * change followed by 400 ms of quiet reaches the model.
     */
    public void onTimeChanged(TimePicker view, int hour, int minute) {
      if (updateTimer != null) {
        updateTimer.cancel();
      }
      final Timer timer = new Timer();
      updateTimer = timer;
      TimerTask tt = new TimerTask() {

        // Runs on the Timer's own thread, not the UI thread. Cancelling the timer inside the task
        // ends that thread after this single run.
        public void run() {
          timer.cancel();
          // Take down the keypad
          try {
            // Hides the soft keyboard. Any failure, such as there being no focused view, is
            // ignored so the time is still stored.
            InputMethodManager imm =
                (InputMethodManager) ApplicationWrapper.instance.getMainActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(), 0);
          } catch (Exception ex) {

          }
          DateTime dt = new DateTime();
          Calendar cal;
          try {
            cal = Calendar.getInstance(Calendar.getInstance().getTimeZone());
          } catch (Throwable t) {
            cal = Calendar.getInstance(); // Let's not die.
          }
          try {
            cal.set(Calendar.HOUR_OF_DAY, peer.getCurrentHour().intValue());
            cal.set(Calendar.MINUTE, peer.getCurrentMinute().intValue());

            model.setDisplayHour(peer.getCurrentHour());
            model.setDisplayMin(peer.getCurrentMinute());

            dt = new DateTime();
            dt.setHours(model.getDisplayHour());
            dt.setMinutes(model.getDisplayMin());
            dt.setSeconds(0);

            // Calibrate timezone to absolute midnight, so we can see how far we are off
            uk.co.dralaza.mobile.workmobile.evaluator.Number n =
                uk.co.dralaza.mobile.workmobile.evaluator.Number.createForDate(dt.getTime());
            DateTime actual = new DateTime(n.getDateValue());
            int diffHours = dt.getHours() - actual.getHours();
            int diffMinutes = dt.getMinutes() - actual.getMinutes();
            dt.setHours(dt.getHours() + diffHours);
            dt.setMinutes(dt.getMinutes() + diffMinutes);
            dt.setSeconds(0);

            n = uk.co.dralaza.mobile.workmobile.evaluator.Number.createForTimeOnly(dt.getTime());
            actual = new DateTime(n.getDateValue());

            model.onUserDataEntered(dt);
          } catch (Exception ex) {
          }
        }
      };
      updateTimer.schedule(tt, 400);

    }
  }

  private class InactivePeerListener implements TimePicker.OnTimeChangedListener {

    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
    }

  }

  /**
   * Returns the integer before the first ':' ("9:15" gives 9). A string with no colon gives 0. A
   * non-numeric part throws NumberFormatException.
   */
  public int getHour(String time) {
    int hour = 0;
    int comps = time.indexOf(":");
    if (comps != -1) {
      hour = Integer.parseInt(time.substring(0, comps));
    }
    return hour;
  }

  /**
   * Returns the integer after the first ':' ("9:15" gives 15). A string with no colon gives 0.
   */
  public int getMinute(String time) {
    int minute = 0;
    int comps = time.indexOf(":");
    if (comps != -1) {
      minute = Integer.parseInt(time.substring(comps + 1));
    }
    return minute;
  }

  public void onObservableDataChanged(DataType d) {
    // Blocks processing messages and schedules one reset after 5000 ms. Later calls while a reset
    // is pending do not schedule another, so the block ends 5 s after the first call, not the
    // last.
    ObservableComponentHelper.setBlockProcessingMessage(true);

    TimerTask tt = new TimerTask() {
      @Override
      public void run() {
        ObservableComponentHelper.setBlockProcessingMessage(false);
        resetTimer = null;
      }

    };

    if (resetTimer == null) {
      resetTimer = new Timer();
      resetTimer.schedule(tt, 5000);
    }

    // Need to swallow any updates for a few seconds
    if (peer != null) {
      // A new Error value is not shown if the model's current data is not an Error. In that case
      // the picker keeps its time.
      if (d instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error
          && !(model.getObservableData() instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error))
        return;

      detachListener();

      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.setTime(model.getTime());
      peer.setCurrentHour(model.getDisplayHour());
      peer.setCurrentMinute(model.getDisplayMin());

      attachListener();
    }
  }

  public void onUserEditableChanged(boolean editable) {
    if (peer != null)
      peer.setEnabled(editable);
  }

  /**
   * Builds the peer on first use, so callers always get a non-null container.
   */
  public ComponentContainer getContainer() {
    createPeer();

    return container;
  }
}
