/*
 * Debounces text changes from an EditText so that a given Runnable runs on the UI thread once
 * editing settles. A change while the field has focus starts a Worker thread that fires after two
 * seconds unless it is replaced. A change without focus runs the notification at once, while
 * losing focus or an imminent form action flushes a pending one. The worker field, guarded by this
 * object's lock, holds at most one pending Worker. Nothing is received until attachListener is
 * called, and detachListener undoes it.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.FormActionListener;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.UserAction;

/**
 * Provide a coordinated delay mechanism to notify the UI when an edit text field changes.
 */
public class TextFieldListener implements TextWatcher, View.OnFocusChangeListener, FormActionListener {

    /**
     * Flag for thread interruption debugging.
     */
    private static final boolean DEBUG_THREAD_INTERRUPTIONS = false;

    /**
     * The delay on notifications when the text field still has UI focus.
     */
    private static final int FOCUSED_NOTIFY_DELAY = 2000;

    private final EditText editText;

    private final Form form;

    private final Runnable onTextChanged;

    private Worker worker;

    /**
     * form may be null, in which case form action listening is skipped; the other two arguments
     * are required.
     */
    public TextFieldListener(EditText editText, Form form, Runnable onTextChanged) {
        if (editText == null) {
            throw new NullPointerException("editText");
        }
        if (onTextChanged == null) {
            throw new NullPointerException("onTextChanged");
        }
        this.editText = editText;
        this.form = form;
        this.onTextChanged = onTextChanged;
    }

    /**
     * Each change replaces the pending worker, so steady typing pushes the notification back:
     * edits at 0 ms and 1500 ms while focused fire once, at about 3500 ms.
     */
    private synchronized void onPropertyChange() {
        // Cancel any existing worker that has not yet fired.
        if (worker != null) {
            worker.cancel();
            worker = null;
        }

        if (editText.hasFocus()) {

            worker = new Worker(FOCUSED_NOTIFY_DELAY);
        }
        else {
            // Unfocused changes skip the delay; the same two keyboard flags are set before every
            // notification run in this class.
            DisplayManager.setBlockKeyboardKill(true);
            DisplayManager.setUltimateBlockKeyboard(true);
            Application.getDisplayManager().runUITask(onTextChanged);
        }
    }

    public void afterTextChanged(Editable s) {
        onPropertyChange();
    }

    public void attachListener() {
        editText.addTextChangedListener(this);
        editText.setOnFocusChangeListener(this);
        if (form != null) {
            form.addFormActionListener(TextFieldListener.this);
        }
    }

    /**
     * Flushes a pending notification before the form action proceeds, instead of leaving it for
     * the worker's deadline.
     */
    public void beforeFormActionTrigger(UserAction action) {
        triggerNotificationIfPending();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Intentional no op.
    }

    public void detachListener() {
        editText.removeTextChangedListener(this);
        editText.setOnFocusChangeListener(null);
        if (form != null) {
            form.removeFormActionListener(TextFieldListener.this);
        }
    }

    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus == false) {
            triggerNotificationIfPending();
        }
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        DisplayManager.setUltimateBlockKeyboard(true);
    }

    /**
     * Fires only when a Worker is pending; cancelling that worker first stops it from firing the
     * same notification again.
     */
    public synchronized void triggerNotificationIfPending() {
        if (worker != null) {
            worker.cancel();
            worker = null;
            DisplayManager.setBlockKeyboardKill(true);
            DisplayManager.setUltimateBlockKeyboard(true);
            Application.getDisplayManager().runUITask(onTextChanged);
        }
    }

    /**
     * A worker that delays the notification operation until its deadline has passed, unless cancelled.
     */
    private class Worker implements Runnable {

        long deadline;

        volatile boolean cancelled;

        Thread thread;

        public Worker(long duration) {

            deadline = System.currentTimeMillis() + duration;
            thread = new Thread(this);
            thread.start();
        }

        public void cancel() {
            cancelled = true;
        }

        public void run() {

            // Cancelling only sets a flag, so a cancelled worker can sleep until its deadline and
            // then exit without notifying; an interruption just re-checks the loop.
            while ((System.currentTimeMillis() < deadline) && (!cancelled)) {
                try {
                    Thread.sleep(deadline - System.currentTimeMillis());
                }
                catch (InterruptedException ex) {
                }

            }

            // The cancelled check runs under the same lock that the cancelling methods hold, so a
            // worker cancelled by them cannot also fire.
            synchronized (TextFieldListener.this) {
                if (!cancelled) {
                    // Clears the field only if it still points at this worker, leaving any newer
                    // pending worker in place.
                    if (worker == this) {
                        worker = null;
                    }
                    DisplayManager.setBlockKeyboardKill(true);
                    DisplayManager.setUltimateBlockKeyboard(true);
                    Application.getDisplayManager().runUITask(onTextChanged);
                }
            }
        }
    }
}
