/*
 * Builds one form from a fixed server definition, shows it, and checks how its fields validate,
 * report their data and recompute from postfix expressions as other fields change. showForm feeds
 * the definition's XML tag events into a DefinitionRequestAction, takes the first built form and
 * puts it on screen, so each test starts from a form with a live peer. The single test finds field
 * models by their ids and then hands on to a private continuation. Order matters there: later
 * checks depend on values left by earlier entries, such as A being 12.
 */
package uk.co.dralaza.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.io.StringReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

import uk.co.dralaza.mobile.AppTestRunner;
import uk.co.dralaza.mobile.TestApp;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.CheckboxModel;
import uk.co.dralaza.mobile.components.NumberBoxModel;
import uk.co.dralaza.mobile.components.TextboxModel;
import uk.co.dralaza.mobile.components.TimeModel;
import uk.co.dralaza.mobile.dataaccess.DateTime;
import uk.co.dralaza.mobile.workmobile.FormBuilder;
import uk.co.dralaza.mobile.workmobile.JobBuilder;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.rpc.DefinitionRequestAction;
import uk.co.dralaza.mobile.xml.Attributes;

/**
 * A form built from a server definition (SERVER.md 3.1) and shown, then filled in as its fields'
 * peers fill it in.
 */
@RunWith(AppTestRunner.class)
public class FormTest {

    /** Expressions are the translated (postfix) ones the server sends, on unique names. */
    private static final String DEFINITION =
        "<Gateway><Forms>"
        + "<UserForm UserFormId=\"100\" Name=\"Site inspection\" CurrentRevision=\"3\" UniqueNameFormulas=\"true\" CustomerId=\"1\">"
        + "<UserFormField UserFormFieldId=\"1001\" Type=\"0\" Caption=\"Site name\" ShowCaption=\"true\" Required=\"true\" Max=\"100\"/>"
        + "<UserFormField UserFormFieldId=\"1002\" Type=\"11\" Caption=\"Depth\" ShowCaption=\"true\" Min=\"0\" Max=\"100\"/>"
        + "<UserFormField UserFormFieldId=\"1003\" Type=\"11\" Caption=\"A\" UniqueName=\"a\" ShowCaption=\"true\" Min=\"0\" Max=\"1000\"/>"
        + "<UserFormField UserFormFieldId=\"1004\" Type=\"11\" Caption=\"B\" UniqueName=\"b\" ShowCaption=\"true\" Min=\"0\" Max=\"1000\"/>"
        + "<UserFormField UserFormFieldId=\"1005\" Type=\"11\" Caption=\"Total\" ShowCaption=\"true\" Min=\"0\" Max=\"1000\""
        + " Expression=\"=a+b\" TranslatedExpressionUniqueName=\"&quot;a&quot; GET &quot;b&quot; GET ADD\"/>"
        + "<UserFormField UserFormFieldId=\"1006\" Type=\"4\" Caption=\"Unsafe\" UniqueName=\"unsafe\" ShowCaption=\"true\"/>"
        + "<UserFormField UserFormFieldId=\"1007\" Type=\"0\" Caption=\"Safe note\" ShowCaption=\"true\""
        + " HiddenField=\"false\" TranslatedHiddenExpressionUniqueName=\"&quot;unsafe&quot; GET\"/>"
        + "<UserFormField UserFormFieldId=\"1008\" Type=\"0\" Caption=\"Reason\" ShowCaption=\"true\""
        + " Required=\"false\" TranslatedRequiredExpressionUniqueName=\"&quot;a&quot; GET 10 GT\"/>"
        + "<UserFormField UserFormFieldId=\"1009\" Type=\"8\" Caption=\"Start\" ShowCaption=\"true\" Min=\"09:00\" Max=\"18:00\"/>"
        + "<UserFormField UserFormFieldId=\"1010\" Type=\"8\" Caption=\"End\" ShowCaption=\"true\" Max=\"00:12\"/>"
        + "<UserFormField UserFormFieldId=\"1011\" Type=\"11\" Caption=\"Log\" ShowCaption=\"true\" Min=\"0\" Max=\"1000\""
        + " Expression=\"=LN(a+1)\" TranslatedExpressionUniqueName=\"&quot;a&quot; GET 1 ADD LN\"/>"
        + "</UserForm>"
        + "</Forms></Gateway>";

    /**
     * Set by showForm before each test to the first form the definition produced.
     */
    private Form form;

    @Before
    public void showForm() throws Exception {
        TestApp.start();
        // The defrequest reply is parsed into forms as the gateway service parses it.
        DefinitionRequestAction action = new DefinitionRequestAction(new Vector(), new FormBuilder(), new JobBuilder("tester"));
        KXmlParser parser = new KXmlParser();
        parser.setInput(new StringReader(DEFINITION));
        // Only start and end tags reach the action; text and other events are skipped, and the
        // loop ends at END_DOCUMENT. The handlers are called in document order, so each
        // UserFormField is handled between its UserForm's start and end.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                action.processStartElement(parser.getName(), Attributes.createAttributes(parser));
            } else if (event == XmlPullParser.END_TAG) {
                action.processEndElement(parser.getName());
            }
        }
        // The definition holds a single UserForm, so element 0 is that form.
        form = (Form) action.getForms().elementAt(0);
        // Setting the screen and then idling lets the display manager create the form's peer; the
        // assert confirms this before any field is touched.
        Application.getDisplayManager().setScreen(form);
        TestApp.idle();
        assertNotNull(form.getPeer());
    }

    @Test
    public void formValidatesGivesItsDataAndFollowsItsExpressions() {
        TextboxModel siteName = (TextboxModel) form.getComponentByID("1001");
        NumberBoxModel depth = (NumberBoxModel) form.getComponentByID("1002");
        // Field 1001 is required and starts empty, so validation fails until a site name is
        // entered.
        assertFalse("empty required field", form.validate());
        siteName.onUserDataEntered("Pump house 3");
        assertTrue(form.validate());

        // Depth allows 0 to 100. An entry of 150 fails, -1 fails, and 50 passes.
        depth.onUserDataEntered(150);
        assertFalse("number above its maximum", form.validate());
        depth.onUserDataEntered(-1);
        assertFalse("number below its minimum", form.validate());
        depth.onUserDataEntered(50);
        assertTrue(form.validate());

        // Times are held to their limits, to the minute.
        TimeModel start = (TimeModel) form.getComponentByID("1009");
        TimeModel end = (TimeModel) form.getComponentByID("1010");
        // Out-of-range times are clamped rather than rejected. 08:00 is under the 09:00 minimum
        // and becomes 09:00. 00:13 is over the 00:12 maximum and becomes 00:12. So the form still
        // validates.
        start.onUserDataEntered(time(8, 0));
        end.onUserDataEntered(time(0, 13));
        assertEquals("09:00", start.getData());
        assertEquals("00:12", end.getData());
        assertTrue(form.validate());

        // getData is keyed by field id and holds string values. The checkbox 1006 reports "false"
        // even though it was never touched.
        Hashtable data = form.getData();
        assertEquals("Pump house 3", data.get("1001"));
        assertEquals("50", data.get("1002"));
        assertEquals("false", data.get("1006"));
        assertEquals("09:00", data.get("1009"));

        // Called from here so it runs on the same started app and form, with site name, depth and
        // times already valid.
        expressionsFollowTheFieldsTheyRead();
    }

    /** Continues the test above: the app can be started once per run. */
    private void expressionsFollowTheFieldsTheyRead() {
        NumberBoxModel a = (NumberBoxModel) form.getComponentByID("1003");
        NumberBoxModel b = (NumberBoxModel) form.getComponentByID("1004");
        NumberBoxModel total = (NumberBoxModel) form.getComponentByID("1005");
        CheckboxModel unsafe = (CheckboxModel) form.getComponentByID("1006");
        TextboxModel safeNote = (TextboxModel) form.getComponentByID("1007");
        TextboxModel reason = (TextboxModel) form.getComponentByID("1008");

        // Total's expression reads a, reads b and adds them. 4 + 5 gives 9, then a = 12 gives 12 +
        // 5 = 17. The data entry keyed by 1005 plus the trailing character reads "t" while the
        // value is the calculated one.
        a.onUserDataEntered(4);
        b.onUserDataEntered(5);
        assertEquals("9", total.getData());
        a.onUserDataEntered(12);
        assertEquals("17", total.getData());
        assertEquals("t", form.getData().get("1005\u0091"));

        // A value the user enters over the calculated one stays.
        total.onUserDataEntered(20);
        // Changing b to 1 would give 12 + 1 = 13 if recomputed, but total keeps the user's 20 and
        // its flag entry turns to "f".
        b.onUserDataEntered(1);
        assertEquals("20", total.getData());
        assertEquals("f", form.getData().get("1005\u0091"));

        // Safe note's hidden expression just reads the unsafe checkbox, so ticking it hides the
        // note and unticking shows it again.
        assertFalse(safeNote.isHidden());
        unsafe.onUserDataEntered(true);
        assertTrue(safeNote.isHidden());
        unsafe.onUserDataEntered(false);
        assertFalse(safeNote.isHidden());

        // a is 12, over 10, so a reason is required.
        assertTrue(reason.isRequired());
        // Reason is empty, so the form fails until it is filled. Setting a to 3 makes 3 GT 10
        // false, and the reason becomes optional again.
        assertFalse(form.validate());
        reason.onUserDataEntered("Deep pit");
        assertTrue(form.validate());
        a.onUserDataEntered(3);
        assertFalse(reason.isRequired());

        // Log reads a, adds 1 and applies LN. With a = 999 it gives ln(1000), about 6.9078,
        // compared within 1e-6 after parsing the string data.
        a.onUserDataEntered(999);
        assertEquals(Math.log(1000), Double.parseDouble(((NumberBoxModel) form.getComponentByID("1011")).getData()), 1e-6);
    }

    /**
     * Sets only hours and minutes; every other part keeps whatever a new DateTime holds.
     */
    private static DateTime time(int hours, int minutes) {
        DateTime time = new DateTime();
        time.setHours(hours);
        time.setMinutes(minutes);
        return time;
    }
}
