/*
 * Shows a date model as an Android date picker inside a ComponentContainer and sends dates the
 * user picks back to the model. createPeer builds the views once, getContainer builds them on
 * demand, and disposePeer drops them; the change handlers act only while the picker exists. A
 * model update detaches the date listener, moves the picker, then attaches a fresh listener, so
 * only user changes reach the model. User changes are debounced by a Timer and stored as noon GMT
 * on the picked day.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.CalendarModel;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.ui.TextHelper;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class CalendarPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.CalendarPeer {
    private final CalendarModel model;
    private ComponentContainer container;
    private CustomDatePicker peer;

    public CalendarPeer(CalendarModel model, ApplicationWrapper app) {
        super(app);
        this.model = model;
    }

    @Override
    public void createPeer() {
        // The null check lets getContainer call createPeer on every access without rebuilding the
        // views.
        if (this.container == null) {
            this.container = new ComponentContainer(model.getCaption());
            // A Looper is prepared for the current thread only when it has none, before the picker
            // is built on that thread.
            if (Looper.myLooper() == null)
                Looper.prepare();
            this.peer = new CustomDatePicker(this.getActivity());
            disableCalendarView(this.peer);
            if (!model.isReadOnly())
                this.container.setControlDecoration(this.peer, R.drawable.rounded_calendar);
            else
                this.container.setControlDecoration(this.peer, R.drawable.rounded_calendar_readonly);
            this.container.addPeerView(peer);
            // Pushes the model's current value, visibility and editability into the new views,
            // which these handlers now see as non-null.
            onObservableDataChanged(model.getObservableData());
            onHiddenChanged(model.isHidden());
            onUserEditableChanged(model.isUserEditable());
        }
    }

    @Override
    public void disposePeer() {
        this.peer = null;
        this.container = null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void disableCalendarView(DatePicker peer) {
        // setCalendarViewShown exists only from Honeycomb on, so older devices skip the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return;
        peer.setCalendarViewShown(false);
    }

    @Override
    protected ComponentContainer getContainer() {
        createPeer();
        return this.container;
    }

    @Override
    public void onObservableDataChanged(DataType data) {
        if (this.peer != null) {
            // Without detaching, updateDate would fire onDateChanged and send the model's own
            // value back to it as user input.
            this.detachListener();
            // This runs before the update, so a range error set in the catch is the one left showing.
            this.container.setErrorText(data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? data.toString() : null);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(model.getDate());
            try {
                this.peer.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            } catch (Exception e) {
                if (this.container != null) {
                    this.container.setErrorText(TextHelper.formatMessage(Application.getText("COMMON_DATE_OUT_OF_RANGE"), model.getDateString()));
                }
            }
            this.attachListener();
        }
    }

    @Override
    public void onUserEditableChanged(boolean value) {
        if (this.peer != null) {
            this.peer.setEnabled(value);
        }
    }

    /**
     * init re-reads the picker's current year, month and day, so attaching or detaching the
     * listener leaves the shown date unchanged.
     */
    private void attachListener() {
        if (this.peer != null)
            this.peer.init(this.peer.getYear(), this.peer.getMonth(), this.peer.getDayOfMonth(), new PeerListener());
    }

    private void detachListener() {
        if (this.peer != null)
            this.peer.init(this.peer.getYear(), this.peer.getMonth(), this.peer.getDayOfMonth(), null);
    }

    private class PeerListener implements DatePicker.OnDateChangedListener {
        /**
         * Holds the timer of the latest pending change, so each new change can cancel the one
         * before it.
         */
        Timer debounceTimer = null;
        @Override
        public void onDateChanged(DatePicker calendar, final int year, final int month, final int dayOfMonth) {
            // Debounce: changes less than 400 ms apart replace each other, so moving quickly from
            // day 3 to 4 to 5 sends only day 5 to the model.
            if (debounceTimer != null) {
                debounceTimer.cancel();
            }
            final Timer timer = new Timer();
            debounceTimer = timer;
            TimerTask action = new TimerTask() {
                public void run() {

                    try {
                        // This runs on the Timer thread. Any failure while hiding the keyboard,
                        // such as having no focused view, is ignored.
                        InputMethodManager imm = (InputMethodManager)ApplicationWrapper.instance.getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ApplicationWrapper.instance.getMainActivity().getCurrentFocus().getWindowToken(),  0);
                    }
                    catch (Exception e) {

                    }

                    try {
                        // Noon GMT on the picked day: the stored date is its GMT day, and read
                        // back in local time it falls on the same day.
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        calendar.clear();
                        // This uses the callback arguments, not the picker, so it does not touch
                        // the view from the Timer thread.
                        calendar.set(year, month, dayOfMonth, 12, 0);

                        CalendarPeer.this.model.onUserDataEntered(new DateTime(calendar.getTimeInMillis()));
                    } catch (Exception e) {
                    }
                    // Cancelling after the single run ends this Timer's background thread.
                    timer.cancel();
                }
            };
            debounceTimer.schedule(action, 400);
        }
    }

    static class CustomDatePicker extends DatePicker {

        CustomDatePicker(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // On the first touch of a gesture the parent is asked not to intercept, so a scrolling
            // container does not take the spinner drag. Returning false still lets the child views
            // get the events.
            if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                final ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
            return false;
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Redrawing is cosmetic, so failures here are ignored
            try {
                invalidate();
            }
            catch (Exception e) {

            }
        }

    }
}
