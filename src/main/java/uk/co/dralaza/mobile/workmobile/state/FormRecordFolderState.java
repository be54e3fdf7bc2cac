/*
 * Base state for screens that list a form record folder: it holds the folder, job data access and
 * form manager, picks list icons, and copies tags from screen items back to records. On hide it
 * saves the folder's dirty job records in one open and close of the job data access, turning a
 * save failure into a message shown later.
 */
package uk.co.dralaza.mobile.workmobile.state;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import uk.co.dralaza.mobile.application.ApplicationException;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.state.State;
import uk.co.dralaza.mobile.state.StateManager;
import uk.co.dralaza.mobile.ui.ItemListScreen;
import uk.co.dralaza.mobile.workmobile.FormManager;
import uk.co.dralaza.mobile.workmobile.FormRecordFolder;
import uk.co.dralaza.mobile.workmobile.JobDataAccess;
import uk.co.dralaza.mobile.workmobile.JobDataObject;
import uk.co.dralaza.mobile.workmobile.UserFormRecord;

public abstract class FormRecordFolderState extends State {
    private final FormRecordFolder folder;
    private final JobDataAccess jobDataAccess;
    private final FormManager formManager;

    public FormRecordFolderState(FormRecordFolder folder,
            JobDataAccess jobDataAccess, FormManager formManager,
            StateManager stateManager, String propertyPageName) {
        super(stateManager, propertyPageName);
        this.folder = folder;
        this.formManager = formManager;
        this.jobDataAccess = jobDataAccess;
    }

    /**
     * A warning beats every other case, then auto-upload picks the "au" icons, then job beats
     * logon form; for example, job false, autoUpload true and logonForm true give
     * "aulogonform.png".
     */
    protected static String chooseIconFilename(boolean job,
            boolean warning, boolean autoUpload, boolean logonForm) {
        return warning ? "form_warning.png" //$NON-NLS-1$
                : autoUpload ? job ? "aujob.png" : logonForm ? "aulogonform.png" : "auform.png" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        : job ? "job.png" : logonForm ? "logonform.png" : "form.png"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    protected FormRecordFolder getFolder() {
        return folder;
    }

    protected FormManager getFormManager() {
        return formManager;
    }

    protected void applyItemTags(Collection<ItemListScreen.Item> items,
            Collection<UserFormRecord> records) {
        applyTagsToRecords(Collections.enumeration(items), Collections.enumeration(records));
    }

    protected void applyTagsToRecords(Enumeration items,
            Enumeration records) {
        // Pairs items and records in order and stops at the end of the shorter one.
        while (items.hasMoreElements() && records.hasMoreElements()) {
            ItemListScreen.Item item = (ItemListScreen.Item) items.nextElement();
            UserFormRecord record = (UserFormRecord) records.nextElement();
            record.setTags(item.tags());
        }
    }

    /**
     * Each record must be a JobDataObject; the data access is closed even when a save fails, and a
     * DataAccessException is rethrown as an ApplicationException with a localized message.
     */
    protected void saveJobRecords(Enumeration records) {
        try {
            jobDataAccess.open();
            try {
                while (records.hasMoreElements()) {
                    JobDataObject data = (JobDataObject) records.nextElement();
                    jobDataAccess.save(data);
                }
            } finally {
                jobDataAccess.close();
            }
        } catch (DataAccessException e) {
            throw new ApplicationException(
                    getManager().getText("APP_ERROR_SAVE_DETAILS"), e); //$NON-NLS-1$
        }
    }

    @Override
    public void onHide() {
        // A failure to save is shown on the next screen; any other failure while hiding is ignored
        try {
            super.onHide();
            // Runs only if super.onHide returns normally; otherwise the save is skipped for this
            // hide.
            saveJobRecords(getFolder().dirtyRecords());
        } catch (ApplicationException e) {
            getManager().getDisplayManager().showInformationLater(e.getMessage());
        } catch (Throwable e) {
        }
    }
}
