/*
 * Builds the request body for the "syncv2" method from the device's current form, job and
 * user-image states, then collects the answer into update and delete lists. The constructor takes
 * the three state vectors. getActionData writes one element per state with its id and revision.
 * startElement fills the user-group fields and the six item vectors as elements are handed to it.
 * The getters return those vectors themselves, so they hold results only after the answer's
 * elements have gone through startElement.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.xml.Attributes;

public final class SyncV2Action extends Action {

    /**
     * Id and revision of an object the device holds. The revision is written into the request, but
     * for forms and images it is replaced by 0 on a forced resync.
     */
    public static abstract class MobileState {
        private final int id;
        private final int revision;

        public MobileState(final int id, final int revision) {
            this.id = id;
            this.revision = revision;
        }

        public final int getId() {
            return this.id;
        }

        public final int getRevision() {
            return this.revision;
        }
    }

    /**
     * Id of an object named in the answer. The subclass records which kind of object it is, and
     * the vector it is put into records whether to update or delete it.
     */
    public static abstract class ActionItem {
        private final int id;

        public ActionItem(final int id) {
            this.id = id;
        }

        public final int getId() {
            return this.id;
        }
    }

    /**
     * Adds the FieldCount attribute, which is read for form and job entries but not for user
     * images.
     */
    public static abstract class DefinitionActionItem extends ActionItem {
        private final int fieldCount;

        public DefinitionActionItem(final int id, final int fieldCount) {
            super(id);
            this.fieldCount = fieldCount;
        }

        public final int getFieldCount() {
            return this.fieldCount;
        }
    }

    public static class FormDefinitionActionItem extends DefinitionActionItem {
        public FormDefinitionActionItem(final int id, final int fieldCount) {
            super(id, fieldCount);
        }
    }

    public static class JobDefinitionActionItem extends DefinitionActionItem {
        public JobDefinitionActionItem(final int id, final int fieldCount) {
            super(id, fieldCount);
        }
    }

    public static class MediaDataActionItem extends ActionItem {
        public MediaDataActionItem(final int id) {
            super(id);
        }
    }

    /**
     * Form state also carries whether the device holds data for that form that has not yet been
     * sent; it is written as PendingData 1 or 0.
     */
    public static class FormMobileState extends MobileState {
        private final boolean hasPendingData;

        public FormMobileState(final int id, final int revision, final boolean hasPendingData) {
            super(id, revision);
            this.hasPendingData = hasPendingData;
        }

        public final boolean hasPendingData() {
            return this.hasPendingData;
        }
    }

    public static class JobMobileState extends MobileState {
        public JobMobileState(final int id, final int revision) {
            super(id, revision);
        }
    }

    public static class MediaDataMobileState extends MobileState {
        public MediaDataMobileState(final int id, final int revision) {
            super(id, revision);
        }
    }

    /**
     * Codes returned by parseActionString. Any value other than Update or Delete maps to
     * ACTION_UNKNOWN, and that entry is logged and dropped.
     */
    private static final int ACTION_UNKNOWN = 0;
    private static final int ACTION_UPDATE = 1;
    private static final int ACTION_DELETE = 2;

    /**
     * Matches case-insensitively, so "update" and "UPDATE" both give ACTION_UPDATE. A null string
     * matches neither name and gives ACTION_UNKNOWN.
     */
    private static final int parseActionString(final String s) {
        int result;
        if ("Update".equalsIgnoreCase(s)) {
            result = ACTION_UPDATE;
        }
        else if ("Delete".equalsIgnoreCase(s)) {
            result = ACTION_DELETE;
        }
        else {
            result = ACTION_UNKNOWN;
        }

        return result;
    }

    /**
     * When true, form and image revisions go out as 0 instead of their stored values. Job
     * revisions are sent as stored either way.
     */
    private final boolean forceResync;
    /**
     * The three state vectors are kept as given. They must hold FormMobileState, JobMobileState
     * and MediaDataMobileState objects respectively, or the casts in getActionData fail with a
     * ClassCastException.
     */
    private final Vector formStates;

    private final Vector jobStates;

    private final Vector mediaDataStates;
    /**
     * Stays -1 until a UserGroup element sets it. Without such an element the other user-group
     * fields keep their Java defaults of null, 0 and false.
     */
    private int userGroupId = -1;
    private String userGroupName;

    private int userGroupLogonFormId;

    private boolean autoLogOut;

    private int autoLogoutDuration;
    /**
     * Form ids from VisibleForm elements, stored as Integer objects.
     */
    private final HashSet userGroupVisibleFormIds = new HashSet();
    /**
     * Filled by startElement: Update entries are appended to the *UpdateItems vectors and Delete
     * entries to the *DeleteItems vectors, in the order they arrive.
     */
    private final Vector formUpdateItems = new Vector();
    private final Vector formDeleteItems = new Vector();

    private final Vector jobUpdateItems = new Vector();
    private final Vector jobDeleteItems = new Vector();

    private final Vector mediaUpdateItems = new Vector();
    private final Vector mediaDeleteItems = new Vector();

    public SyncV2Action(final Vector formStates, final Vector jobStates, final Vector mediaDataStates, final boolean forceResync) {
        // throw null raises a NullPointerException, so all three vectors must be non-null. An
        // empty vector just produces an empty section.
        if (formStates == null) {
            throw null;
        }

        if (jobStates == null) {
            throw null;
        }

        if (mediaDataStates == null) {
            throw null;
        }

        this.formStates = formStates;
        this.jobStates = jobStates;
        this.mediaDataStates = mediaDataStates;
        this.forceResync = forceResync;
    }

    @Override
    protected String getActionData() {
        // Example: one form with id 4, revision 7 and pending data, and no jobs or images, gives
        // <Forms><Form FormId="4" Revision="7"
        // PendingData="1"/></Forms><Jobs></Jobs><UserImages></UserImages>. With forceResync the
        // form's revision becomes 0. All values appended here are ints, so no escaping is applied.
        final StringBuffer buffer = new StringBuffer();
        buffer.append("<Forms>");

        {
            for (final Enumeration formStatesEnumeration = this.formStates.elements(); formStatesEnumeration.hasMoreElements(); /* nothing */) {
                final FormMobileState state = (FormMobileState)formStatesEnumeration.nextElement();
                buffer.append("<Form FormId=\"");
                buffer.append(state.getId());
                buffer.append("\" Revision=\"");
                buffer.append(this.forceResync ? 0 : state.getRevision());
                buffer.append("\" PendingData=\"");
                buffer.append(state.hasPendingData() ? 1 : 0);
                buffer.append("\"/>");
            }
        }

        buffer.append("</Forms>");

        buffer.append("<Jobs>");
        {
            for (final Enumeration jobStatesEnumeration = this.jobStates.elements(); jobStatesEnumeration.hasMoreElements(); /* nothing */) {
                final JobMobileState state = (JobMobileState)jobStatesEnumeration.nextElement();
                buffer.append("<Form JobId=\"");
                buffer.append(state.getId());
                buffer.append("\" Revision=\"");
                buffer.append(state.getRevision());
                buffer.append("\"/>");
            }
        }
        buffer.append("</Jobs>");

        buffer.append("<UserImages>");

        {
            for (final Enumeration mediaStatesEnumeration = this.mediaDataStates.elements(); mediaStatesEnumeration.hasMoreElements(); /* nothing */) {
                final MediaDataMobileState state = (MediaDataMobileState)mediaStatesEnumeration.nextElement();
                buffer.append("<UserImage UserImageId=\"");
                buffer.append(state.getId());
                buffer.append("\" Revision=\"");
                buffer.append(this.forceResync ? 0 : state.getRevision());
                buffer.append("\"/>");
            }
        }

        buffer.append("</UserImages>");

        return buffer.toString();
    }

    @Override
    protected String getMethodName() {
        // Method name paired with the body built by getActionData.
        return "syncv2";
    }

    public int getAutoLogoutDuration() {
        return this.autoLogoutDuration;
    }

    /**
     * This getter and the ones below return the live vectors and set, not copies, so changes made
     * by a caller show up in this action.
     */
    public Vector getFormDeleteItems() {
        return this.formDeleteItems;
    }

    public Vector getFormUpdateItems() {
        return this.formUpdateItems;
    }

    public Vector getJobDeleteItems() {
        return this.jobDeleteItems;
    }

    public Vector getJobUpdateItems() {
        return this.jobUpdateItems;
    }

    public Vector getMediaDataDeleteItems() {
        return this.mediaDeleteItems;
    }

    public Vector getMediaDataUpdateItems() {
        return this.mediaUpdateItems;
    }

    public int getUserGroupId() {
        return this.userGroupId;
    }

    public int getUserGroupLogonFormId() {
        return this.userGroupLogonFormId;
    }

    public String getUserGroupName() {
        return this.userGroupName;
    }

    public HashSet getUserGroupVisibleFormIds() {
        return this.userGroupVisibleFormIds;
    }

    public boolean isAutoLogOut() {
        return this.autoLogOut;
    }

    @Override
    public void startElement(final String elementName, final Attributes attributes) {
        if ("UserGroup".equalsIgnoreCase(elementName)) {
            // Each UserGroup element overwrites all five fields, so if several arrive, the last
            // one wins.
            this.userGroupId = attributes.getInt("UserGroupId");
            this.userGroupName = attributes.getValue("Name");
            this.userGroupLogonFormId = attributes.getInt("LogonUserFormId");
            this.autoLogOut = attributes.getBoolean("AutoLogout");
            this.autoLogoutDuration = attributes.getInt("AutoLogoutDuration");
        }
        else if ("VisibleForm".equalsIgnoreCase(elementName)) {
            // Each VisibleForm adds its FormId. The set is never cleared, so ids from several
            // elements accumulate.
            this.userGroupVisibleFormIds.add(new Integer(attributes.getInt("FormId")));
        }
        else if ("Form".equalsIgnoreCase(elementName)) {
            // Example: <Form FormId="12" FieldCount="3" Action="Delete"/> appends
            // FormDefinitionActionItem(12, 3) to formDeleteItems.
            final int formId = attributes.getInt("FormId");
            final int fieldCount = attributes.getInt("FieldCount");
            final ActionItem item = new FormDefinitionActionItem(formId, fieldCount);
            final String actionType = attributes.getValue("Action");
            final int action = parseActionString(actionType);

            final Vector targetCollection;
            if (action == ACTION_UPDATE) {
                targetCollection = this.formUpdateItems;
            }
            else if (action == ACTION_DELETE) {
                targetCollection = this.formDeleteItems;
            }
            else {
                // An unknown or missing Action value is logged, and returning here skips
                // addElement, so the item is discarded.
                Application.log(900, "Unrecognised form action type: \"" + actionType + "\"", null);
                return;
            }

            targetCollection.addElement(item);
        }
        else if ("Job".equalsIgnoreCase(elementName)) {
            // Job entries take JobId as the item id. Otherwise they are handled the same way as
            // Form entries, using the job vectors.
            final int formId = attributes.getInt("JobId");
            final int fieldCount = attributes.getInt("FieldCount");
            final ActionItem item = new JobDefinitionActionItem(formId, fieldCount);
            final String actionType = attributes.getValue("Action");
            final int action = parseActionString(actionType);

            final Vector targetCollection;
            if (action == ACTION_UPDATE) {
                targetCollection = this.jobUpdateItems;
            }
            else if (action == ACTION_DELETE) {
                targetCollection = this.jobDeleteItems;
            }
            else {
                Application.log(900, "Unrecognised form action type: \"" + actionType + "\"", null);
                return;
            }

            targetCollection.addElement(item);
        }
        else if ("UserImage".equalsIgnoreCase(elementName)) {
            // UserImage entries carry no FieldCount, so only the id is kept.
            final int mediaDataId = attributes.getInt("UserImageId");
            final ActionItem item = new MediaDataActionItem(mediaDataId);
            final String actionType = attributes.getValue("Action");
            final int action = parseActionString(actionType);

            final Vector targetCollection;
            if (action == ACTION_UPDATE) {
                targetCollection = this.mediaUpdateItems;
            }
            else if (action == ACTION_DELETE) {
                targetCollection = this.mediaDeleteItems;
            }
            else {
                Application.log(900, "Unrecognised form action type: \"" + actionType + "\"", null);
                return;
            }

            targetCollection.addElement(item);
        }
    }
}
