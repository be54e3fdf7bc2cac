package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.text.InputType;

import uk.co.dralaza.mobile.components.RichTextModel;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

/**
 * Peer that edits a RichTextModel in the rich text editor (FormattedTextEditor, whose toolbar can
 * also open the PremexEditor). Edits reach the model as html through a debounced
 * TextFieldListener.
 */
public final class RichTextPeer extends AndroidComponentPeer implements uk.co.dralaza.mobile.ui.components.RichTextPeer {

    /**
     * Cleared by the editor while its text sits at the line limit high up the screen, so that
     * touches scroll the editor rather than the form.
     */
    public static boolean allowScrolling = true;

    private final RichTextModel model;

    private FormattedTextEditor editor;

    private TextFieldListener peerListener;

    private ComponentContainer container;

    /**
     * The html last exchanged between the editor and the model, so that the model's echo of an
     * edit does not reload the editor and move its cursor.
     */
    private String shownHtml;

    /**
     * Set while an edit is handed to the model, whose notification must not reload the editor.
     */
    private boolean entering = false;

    public RichTextPeer(RichTextModel model, ApplicationWrapper wrapper) {
        super(wrapper);
        this.model = model;
    }

    @Override
    public void createPeer() {
        if (container == null) {
            container = new ComponentContainer(model.getCaption());

            // The size percentage is the editor's share of the screen height; its text is limited
            // to the model's maximum size.
            editor = new FormattedTextEditor(getActivity(), model.getSizePercent() / 100f,
                    InputType.TYPE_CLASS_TEXT, model.getMaxSize(), model);
            container.addPeerView(editor.getView());

            // Created here and attached by onObservableDataChanged, as in TextboxPeer.
            peerListener = new TextFieldListener(editor.getEditor(), model.getForm(), new PeerListenerAction());

            onObservableDataChanged(model.getObservableData());
            onUserEditableChanged(model.isUserEditable());
            onHiddenChanged(model.isHidden());
        }
    }

    @Override
    public void disposePeer() {
        if (peerListener != null) {
            peerListener.detachListener();
            peerListener = null;
        }
        editor = null;
        shownHtml = null;
        container = null;
    }

    @Override
    public ComponentContainer getContainer() {
        createPeer();
        return container;
    }

    @Override
    public void onObservableDataChanged(DataType data) {
        if ((editor != null) && (peerListener != null) && !entering) {
            // Detached while the text is set, so loading the model's value is not reported back
            // as user input.
            peerListener.detachListener();
            String html = model.getData();
            if (!html.equals(shownHtml)) {
                editor.setHtml(html);
                shownHtml = html;
            }
            peerListener.attachListener();
        }
        if (container != null) {
            container.setErrorText(data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error ? data.toString() : null);
        }
        DisplayManager.setBlockKeyboardKill(true);
    }

    @Override
    public void onRequiredChanged(boolean required) {
        if (container != null) {
            container.setCaption(model.getCaption());
        }
    }

    @Override
    public void onUserEditableChanged(boolean userEditable) {
        if (editor != null) {
            editor.setReadOnly(!userEditable || model.isReadOnly());
        }
    }

    /**
     * The action to take when the editor's text changes.
     */
    private class PeerListenerAction implements Runnable {

        public void run() {
            // In premex mode the PremexEditor hands its text to the model itself, and the inline
            // editor only shows it.
            if (editor != null && !FormattedTextEditor.premexKnobble) {
                DisplayManager.setBlockKeyboardKill(true);
                entering = true;
                try {
                    model.onUserDataEntered(editor.getHtml());
                    shownHtml = model.getData();
                }
                catch (Exception ex) {
                    // Ignored.
                }
                finally {
                    entering = false;
                }
            }
        }
    }
}
