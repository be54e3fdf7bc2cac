/*
 * Requests form and job definitions by id and builds Form and job objects from the reply.
 * getActionData walks actionItems twice. The first pass writes a Form element for each
 * FormDefinitionActionItem, the second a Job element for each JobDefinitionActionItem, and nulls
 * and other item types are skipped. While the reply is parsed, startElement and endElement drive
 * formBuilder and jobBuilder through begin and end calls that mirror the XML nesting. Finished
 * forms and jobs collect in the forms and jobs vectors, which callers read after the response has
 * been processed.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.workmobile.FormBuilder;
import uk.co.dralaza.mobile.workmobile.JobBuilder;
import uk.co.dralaza.mobile.xml.Attributes;

public final class DefinitionRequestAction extends Action {

    /**
     * Supplied by the caller and read-only here; it may mix form items, job items and other item
     * types.
     */
    private final Vector actionItems;
    private final FormBuilder formBuilder;
    /**
     * Results grow with each parsed reply and are never cleared, so reusing an instance appends to
     * earlier results.
     */
    private final Vector forms = new Vector();
    private final JobBuilder jobBuilder;
    private final Vector jobs = new Vector();

    public DefinitionRequestAction(final Vector actionItems,
                                   final FormBuilder formBuilder,
                                   final JobBuilder jobBuilder) {
        this.actionItems = actionItems;
        this.formBuilder = formBuilder;
        this.jobBuilder = jobBuilder;
    }

    @Override
    protected String getActionData() {

        final StringBuffer def = new StringBuffer();

        def.append("<Forms>");

        //Form Definition Ids
        final Enumeration forms = actionItems.elements();
        // For example, items [form 5, job 9, null] give <Forms><Form
        // FormId="5"/></Forms><Jobs><Job JobId="9"/></Jobs>, and an empty list gives empty Forms
        // and Jobs elements.
        while (forms.hasMoreElements()) {
            final Object item = forms.nextElement();
            if (item == null
                    || !(item instanceof SyncV2Action.FormDefinitionActionItem)) {
                continue;
            }
            final SyncV2Action.FormDefinitionActionItem formAction = (SyncV2Action.FormDefinitionActionItem) item;
            def.append("<Form FormId=\"");
            def.append(formAction.getId());
            def.append("\"/>");
        }
        def.append("</Forms>");

        def.append("<Jobs>");

        // Job Definition ids
        final Enumeration jobs = actionItems.elements();
        while (jobs.hasMoreElements()) {
            final Object item = jobs.nextElement();
            if (item == null
                    || !(item instanceof SyncV2Action.JobDefinitionActionItem)) {
                continue;
            }
            final SyncV2Action.JobDefinitionActionItem jobAction = (SyncV2Action.JobDefinitionActionItem) item;
            def.append("<Job JobId=\"");
            def.append(jobAction.getId());
            def.append("\"/>");
        }
        def.append("</Jobs>");

        return def.toString();
    }

    @Override
    protected String getMethodName() {
        return "defrequest";
    }

    @Override
    public void endElement(final String tagName) {
        if (tagName.equalsIgnoreCase("UserForm")) {
            // A form for which the builder returns null is not added.
            final Form f = formBuilder.endForm();
            if (f != null) {
                forms.addElement(f);
            }
        } else if (tagName.equalsIgnoreCase("UserFormField")) {
            formBuilder.endField();
        } else if (tagName.equalsIgnoreCase("UserFormFieldItem")) {
            formBuilder.endFieldItem();
        } else if (tagName.equalsIgnoreCase("Job")) {
            jobs.addElement(jobBuilder.createJob());
        } else if (tagName.equalsIgnoreCase("JobType")) {
            jobBuilder.endJobTypeField();
        }
    }

    public Vector getForms() {
        return forms;
    }

    public Vector getJobs() {
        return jobs;
    }

    @Override
    public void startElement(final String tagName, final Attributes attrs) {
        // Each begin call must come before its matching end call in endElement.
        // JobTypeSummarySequence and JobFieldValue have only begin calls here.
        if (tagName.equalsIgnoreCase("UserForm")) {
            formBuilder.beginForm(attrs);
        } else if (tagName.equalsIgnoreCase("UserFormField")) {
            formBuilder.beginField(attrs);
        } else if (tagName.equalsIgnoreCase("UserFormFieldItem")) {
            formBuilder.beginFieldItem(attrs);
        } else if (tagName.equalsIgnoreCase("Job")) {
            jobBuilder.beginJob(attrs);
        } else if (tagName.equalsIgnoreCase("JobType")) {
            jobBuilder.beginJobTypeField(attrs);
        } else if (tagName.equalsIgnoreCase("JobTypeSummarySequence")) {
            jobBuilder.beginSummarySequenceField(attrs);
        } else if (tagName.equalsIgnoreCase("JobFieldValue")) {
            jobBuilder.beginJobField(attrs);
        }
    }

}
