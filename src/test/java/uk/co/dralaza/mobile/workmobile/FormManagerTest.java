package uk.co.dralaza.mobile.workmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;

import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.xml.Attributes;

/**
 * The forms list a user group sees, as the sync rebuilds it from the stored form definitions and
 * the group's stored form visibility (WMSyncManager.reloadLocalData).
 */
@RunWith(AppTestRunner.class)
public class FormManagerTest {

    @Test
    public void formsListHoldsTheGroupsVisibleFormsNotHiddenSortedByName() throws Exception {
        // leaving the splash (state 1) opens the stores and creates the FormManager
        TestApp.start();
        WorkMobile wm = WorkMobile.getApplication();
        saveForm(101, "Zeta inspection", false);
        saveForm(102, "alpha survey", false);
        saveForm(103, "Beta checklist", true);
        saveForm(104, "Depot audit", false);
        HashSet visible = new HashSet();
        visible.add(new Integer(101));
        visible.add(new Integer(102));
        visible.add(new Integer(103));
        wm.userGroupFormVisibilityDataAccess.open();
        wm.userGroupFormVisibilityDataAccess.save(new UserGroupFormVisibilityDataObject(7, visible));
        wm.userGroupFormVisibilityDataAccess.close();

        FormManager formManager = wm.getFormManager();
        // group 7: its visible forms less the hidden one, by name ignoring case
        formManager.rebuildFormsList(wm.loadFormVisibility(7));
        assertEquals(Arrays.asList(102, 101), ids(formManager.formsMenuItems()));
        assertTrue(formManager.isFormAvailable(104));

        // unknown group: every form that is not hidden
        formManager.rebuildFormsList(wm.loadFormVisibility(WorkMobile.USER_GROUP_UNKNOWN));
        assertEquals(Arrays.asList(102, 104, 101), ids(formManager.formsMenuItems()));
    }

    /** Saves a form definition built as the sync builds it from the server's UserForm element. */
    private static void saveForm(int id, String name, boolean hidden) {
        java.util.Hashtable attrs = new java.util.Hashtable();
        attrs.put("UserFormId", String.valueOf(id));
        attrs.put("Name", name);
        attrs.put("CustomerId", "");
        attrs.put("CurrentRevision", "1");
        attrs.put("Hidden", String.valueOf(hidden));
        FormBuilder builder = new FormBuilder();
        builder.beginForm(new Attributes(attrs));
        FormDataObject form = new FormDataObject(builder.endForm());
        FormDataAccess store = (FormDataAccess) FormDataAccess.get();
        store.open();
        store.save(form);
        store.close();
    }

    private static List ids(Enumeration e) {
        List ids = new ArrayList();
        while (e.hasMoreElements()) {
            ids.add(e.nextElement());
        }
        return ids;
    }
}
