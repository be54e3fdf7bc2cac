/*
 * Keeps the observer list for one ObservableComponent and delivers its change notifications, while
 * static flags shared by every instance let other code suppress updates, processing messages,
 * subform updates and dialog clearing. Each notify method returns early when updates are blocked,
 * unless SubformComponentModel reports that subforms are updating. notifyObservers(arg) is the
 * full path: it blocks the keyboard, tells the component's form, runs each observer's update,
 * tracks nesting in the static notifyDepth and then saves cached subforms.
 * notifyObserversNoUiUpdate does the same with updateLite and skips that save. On iOS, both
 * notifyObservers methods move work done off the UI thread onto it and wait.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public final class ObservableComponentHelper {
    /**
     * Counts the notifyObservers(arg) and notifyObserversNoUiUpdate runs in progress across all
     * helpers; the busy-message follow-up happens only when it drops back to zero.
     */
    static int notifyDepth = 0;
    /**
     * Shared by every helper; when set, all three notify methods do nothing unless subforms are
     * being updated.
     */
    private static boolean blockUpdateNotifications = false;
    private static boolean blockProcessingMessage = false;
    private static boolean doNotUpdateSubforms = false;
    private static boolean blockClearDialog = false;

    private final Vector observers;
    private final ObservableComponent oc;
    Timer clearDialogTimer;
    /**
     * The helper whose notifyObservers(arg) began the current chain; nested calls from other
     * helpers leave it alone, and the starting helper clears it when done.
     */
    static ObservableComponentHelper outermostHelper;

    public ObservableComponentHelper(final ObservableComponent oc) {
        this.oc = oc;
        observers = new Vector();
    }

    public static boolean getBlockClearDialog() {
        return blockClearDialog;
    }

    public static boolean getBlockProcessingMessage() {
        return blockProcessingMessage;
    }

    public static boolean getBlockUpdateNotifications() {
        return blockUpdateNotifications;
    }

    public static boolean getDoNotUpdateSubforms() {
        return doNotUpdateSubforms;
    }

    public static boolean isUpdatingNow() {
        return false;
    }

    public static void setBlockClearDialog(boolean blockClearDialog) {
        ObservableComponentHelper.blockClearDialog = blockClearDialog;
    }

    public static void setBlockProcessingMessage(
            final boolean blockProcessingMessage) {
        ObservableComponentHelper.blockProcessingMessage = blockProcessingMessage;
    }

    public static void setBlockUpdateNotifications(
            final boolean blockUpdateNotifications) {
        ObservableComponentHelper.blockUpdateNotifications = blockUpdateNotifications;
    }

    public static void setDoNotUpdateSubforms(
            final boolean doNotUpdateSubforms) {
        ObservableComponentHelper.doNotUpdateSubforms = doNotUpdateSubforms;
    }

    public final void addObserver(final Observer observer) {
        if (observer == null) {
            throw new NullPointerException();
        }
        // Adding an observer already in the list does nothing, so each observer is notified once.
        if (!observers.contains(observer)) {
            observers.addElement(observer);
        }
    }

    public final synchronized void deleteObservers() {
        observers.removeAllElements();
    }

    public final boolean hasObservers() {
        return observers.size() > 0;
    }

    public final synchronized void notifyObservers() {
        if (blockUpdateNotifications
                && !SubformComponentModel.getUpdatingSubforms()) {
            return;
        }
        // On iOS, observers are updated on the UI thread: directly when already on it, otherwise
        // by a blocking hand-off, so this call returns only after all updates have run.
        if (WorkMobile.isCn1IOS) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    Enumeration observersEnum = observers.elements();
                    while (observersEnum.hasMoreElements()) {
                        ((Observer) observersEnum.nextElement()).update(oc,
                                null);
                    }
                }
            };
            if (Application.getDisplayManager().isUIThread()) {
                run.run();
            } else {
                Application.getDisplayManager().runUITaskBlocking(run);
            }
        } else {
            Enumeration observersEnum = observers.elements();
            while (observersEnum.hasMoreElements()) {
                ((Observer) observersEnum.nextElement()).update(oc, null);
            }
        }
    }

    public final void notifyObservers(final Object arg) {
        if (blockUpdateNotifications
                && !SubformComponentModel.getUpdatingSubforms()) {
            return;
        }
        // The keyboard block and the form's change callback happen before any observer runs, on
        // the calling thread.
        DisplayManager.setUltimateBlockKeyboard(true);
        final Form displayedForm = oc.getForm();
        if (displayedForm != null) {
            displayedForm.onComponentValueChanged(oc);
        }
        class LogansRunnable implements Runnable {
            @Override
            public void run() {
                try {
                    // Depth is raised before the loop and lowered in finally, so an observer that
                    // throws still leaves the count balanced.
                    notifyDepth += 1;
                    try {
                        Enumeration observersEnum = observers.elements();
                        while (observersEnum.hasMoreElements()) {
                            Object element = observersEnum.nextElement();
                            ((Observer) element).update(oc, arg);
                        }
                    } finally {
                        notifyDepth -= 1;
                    }
                    // Only the outermost run acts here, and only while a busy message other than
                    // the autosave text is shown; paging is then reset.
                    if (notifyDepth <= 0
                            && Application.getDisplayManager()
                                    .getCurrentBusyMessage() != null
                            && Application
                                    .getDisplayManager()
                                    .getCurrentBusyMessage()
                                    .compareTo(
                                            Application
                                                    .getText("APP_SAVING_MESSAGE_AUTOSAVE")) != 0) {
                        WorkMobile.getApplication().resetPagingTriggered();
                        // task that would clear the "Processing Formula"
                        // dialogue; it is created but never scheduled
                        class LogansTask extends TimerTask {
                            @Override
                            public void run() {
                                // Clears the dialog when depth is at most 2, the busy message
                                // contains "Processing Formula" and clearing is not blocked; the
                                // clear runs on the UI thread, and the timer field is reset either
                                // way.
                                if ((notifyDepth <= 2 || (((WorkMobile.isCn1IOS) || WorkMobile.isCn1WP8) && notifyDepth <= 2))
                                        && Application.getDisplayManager()
                                                .getCurrentBusyMessage() != null
                                        && Application
                                                .getDisplayManager()
                                                .getCurrentBusyMessage()
                                                .indexOf("Processing Formula") != -1
                                        && !blockClearDialog) {
                                    Runnable run = new Runnable() {

                                        @Override
                                        public void run() {
                                            Application.getDisplayManager()
                                                    .clearDialogue();
                                        }
                                    };
                                    Application.getDisplayManager()
                                            .runUITaskBlocking(run);
                                }
                                clearDialogTimer = null;
                            }
                        }
                        LogansTask task = new LogansTask();
                    }
                } catch (Throwable exceptionDuringUpdate) {
                    // A failure in an observer or in the follow-up clears the shown dialog instead
                    // of propagating.
                    Application.getDisplayManager().clearDialogue();
                }
            }
        }
        LogansRunnable r = new LogansRunnable();
        // The first helper in a nested chain records itself, and only it resets outermostHelper
        // after the run.
        if (outermostHelper == null) {
            outermostHelper = this;
        }
        boolean inBg = false;
        // Only on iOS and off the UI thread is the run handed over and waited for; otherwise it
        // runs on the calling thread.
        if (WorkMobile.isCn1IOS
                && !Application.getDisplayManager().isUIThread())
            inBg = true;
        if (inBg)
            Application.getDisplayManager().runUITaskBlocking(r);
        else
            r.run();
        if (this == outermostHelper && outermostHelper != null) {
            outermostHelper = null;
        }
        // Runs after every call that was not blocked, nested ones included.
        ExpressionComponentModel.saveCachedSubforms(true);
    }

    public final synchronized void notifyObserversNoUiUpdate(final Object arg) {
        if (blockUpdateNotifications
                && !SubformComponentModel.getUpdatingSubforms()) {
            return;
        }
        DisplayManager.setUltimateBlockKeyboard(true);
        final Form displayedForm = oc.getForm();
        if (displayedForm != null) {
            displayedForm.onComponentValueChanged(oc);
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    notifyDepth += 1;
                    try {
                        Enumeration observersEnum = observers.elements();
                        while (observersEnum.hasMoreElements()) {
                            Object element = observersEnum.nextElement();
                            // Null entries are skipped here, unlike in the other notify methods.
                            if (element != null) {
                                ((Observer) element).updateLite(oc, arg);
                            }
                        }
                    } finally {
                        notifyDepth -= 1;
                    }
                    if (notifyDepth <= 0
                            && Application.getDisplayManager()
                                    .getCurrentBusyMessage() != null
                            && Application
                                    .getDisplayManager()
                                    .getCurrentBusyMessage()
                                    .compareTo(
                                            Application
                                                    .getText("APP_SAVING_MESSAGE_AUTOSAVE")) != 0) {
                        WorkMobile.getApplication().resetPagingTriggered();
                    }
                } catch (Throwable exceptionDuringUpdate) {
                    Application.getDisplayManager().clearDialogue();
                }
            }
        };
        // Always runs on the calling thread, with no iOS hand-off and no subform save.
        run.run();
    }

    public final synchronized void removeObserver(final Observer observer) {
        if (observer == null) {
            throw new NullPointerException();
        }
        // Removing an observer that is not in the list does nothing; null throws, as in
        // addObserver.
        if (observers.contains(observer)) {
            observers.removeElement(observer);
        }
    }
}
