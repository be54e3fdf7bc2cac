/*
 * Builds the Android versions of the shared form components, screens and dialogs by overriding the
 * factory methods of the shared uk.co.dralaza.mobile.ui.UIFactory. Each create method takes a
 * component model, or nothing for screens, and returns a new Android object built with the
 * ApplicationWrapper given to the constructor. Several model kinds share one Android peer class:
 * sketch and signature use SignaturePeer with different modes, label and unsupported use
 * LabelPeer, plain and linked dropdowns use LinkedDropdownPeer, and textbox and memory use the
 * Android TextboxPeer. makeEmptyLabel is a separate helper that builds a centred placeholder view
 * for empty lists.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.components.AudioModel;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.components.BarcodeModel;
import uk.co.dralaza.mobile.components.CalendarModel;
import uk.co.dralaza.mobile.components.CheckboxModel;
import uk.co.dralaza.mobile.components.ChooseFileModel;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.CustomButtonModel;
import uk.co.dralaza.mobile.components.DropdownModel;
import uk.co.dralaza.mobile.components.ExplorerButtonModel;
import uk.co.dralaza.mobile.components.FormattedTextViewModel;
import uk.co.dralaza.mobile.components.HeaderModel;
import uk.co.dralaza.mobile.components.ImageModel;
import uk.co.dralaza.mobile.components.LabelModel;
import uk.co.dralaza.mobile.components.LinkedDropdownModel;
import uk.co.dralaza.mobile.components.LocationModel;
import uk.co.dralaza.mobile.components.MemoryModel;
import uk.co.dralaza.mobile.components.MultiSelectModel;
import uk.co.dralaza.mobile.components.NumberBoxModel;
import uk.co.dralaza.mobile.components.OptionModel;
import uk.co.dralaza.mobile.components.PageBreakModel;
import uk.co.dralaza.mobile.components.PhotoModel;
import uk.co.dralaza.mobile.components.RichTextModel;
import uk.co.dralaza.mobile.components.SegmentModel;
import uk.co.dralaza.mobile.components.SignatureModel;
import uk.co.dralaza.mobile.components.SketchModel;
import uk.co.dralaza.mobile.components.SpacerModel;
import uk.co.dralaza.mobile.components.TextboxModel;
import uk.co.dralaza.mobile.components.TimeModel;
import uk.co.dralaza.mobile.components.TimeStampModel;
import uk.co.dralaza.mobile.components.TitleModel;
import uk.co.dralaza.mobile.components.VideoModel;
import uk.co.dralaza.mobile.ui.components.AttachmentPeer;
import uk.co.dralaza.mobile.ui.components.AudioPeer;
import uk.co.dralaza.mobile.ui.components.BarcodePeer;
import uk.co.dralaza.mobile.ui.components.CalendarPeer;
import uk.co.dralaza.mobile.ui.components.CheckboxPeer;
import uk.co.dralaza.mobile.ui.components.ChooseFilePeer;
import uk.co.dralaza.mobile.ui.components.ClassicSubformPeer;
import uk.co.dralaza.mobile.ui.components.CustomButtonPeer;
import uk.co.dralaza.mobile.ui.components.DropdownPeer;
import uk.co.dralaza.mobile.ui.components.FormattedTextViewPeer;
import uk.co.dralaza.mobile.ui.components.HeaderPeer;
import uk.co.dralaza.mobile.ui.components.ImagePeer;
import uk.co.dralaza.mobile.ui.components.LocationPeer;
import uk.co.dralaza.mobile.ui.components.MemoryPeer;
import uk.co.dralaza.mobile.ui.components.MultiSelectPeer;
import uk.co.dralaza.mobile.ui.components.NumberBoxPeer;
import uk.co.dralaza.mobile.ui.components.OptionPeer;
import uk.co.dralaza.mobile.ui.components.PageBreakPeer;
import uk.co.dralaza.mobile.ui.components.PhotoPeer;
import uk.co.dralaza.mobile.ui.components.RichTextPeer;
import uk.co.dralaza.mobile.ui.components.SegmentPeer;
import uk.co.dralaza.mobile.ui.components.SketchPeer;
import uk.co.dralaza.mobile.ui.components.SpacerPeer;
import uk.co.dralaza.mobile.ui.components.TextboxPeer;
import uk.co.dralaza.mobile.ui.components.TimePeer;
import uk.co.dralaza.mobile.ui.components.TimeStampPeer;
import uk.co.dralaza.mobile.ui.components.TitlePeer;
import uk.co.dralaza.mobile.ui.components.UnsupportedPeer;
import uk.co.dralaza.mobile.ui.components.VideoPeer;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.components.BackgroundSoundPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.BarCodePeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.ExplorerButtonPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.LabelPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.LinkedDropdownPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.SignaturePeer;

/**
 * Android Factory
 */
public final class UIFactory extends uk.co.dralaza.mobile.ui.UIFactory {
    /**
     * Field app
     */
    private ApplicationWrapper app;

    /**
     * Constructor
     *
     * @param app
     */
    public UIFactory(ApplicationWrapper app) {
        // Every peer, screen and dialog this factory creates receives this same wrapper, so they
        // all reach the application through one shared object.
        this.app = app;
        // Looper.prepare throws if the current thread already has a looper, so the check is
        // required. Once a looper exists, code on this thread can create a Handler with the
        // no-argument constructor without the missing-looper exception, which the backup dialog's
        // Save handler does.
        if (Looper.myLooper() == null) Looper.prepare();
    }

    /**
     * Method createSketchPeer
     *
     * @param model
     * @return SketchPeer
     */
    @Override
    protected SketchPeer createSketchPeer(SketchModel model) {
        // One Android class serves both sketch and signature models. Mode.Sketch here and
        // Mode.Signature in createSignaturePeer are what tell the shared SignaturePeer which
        // behaviour to use.
        return new SignaturePeer(SignaturePeer.Mode.Sketch, model, app);
    }

    /**
     * Method createSpacerPeer
     *
     * @param model
     * @return SpacerPeer
     */
    @Override
    protected SpacerPeer createSpacerPeer(SpacerModel model) {
        // The fully qualified name is needed because the imported SpacerPeer is the shared base
        // type from ui.components. The Android subclass in the components package has the same
        // simple name. The same pattern applies to every other qualified peer below.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.SpacerPeer(model, app);
    }

    /**
     * Method createTextboxPeer
     *
     * @param model
     * @return TextboxPeer
     */
    @Override
    protected TextboxPeer createTextboxPeer(TextboxModel model) {
        // The same Android TextboxPeer is also built for memory models in createMemoryPeer, so a
        // change to that class affects both kinds of field.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.TextboxPeer(model, app);
    }

    /**
     * Method createTimePeer
     *
     * @param model
     * @return TimePeer
     */
    @Override
    protected TimePeer createTimePeer(TimeModel model) {
        // Returns the Android subclass, typed as the shared TimePeer that the base factory
        // expects.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.TimePeer(model, app);
    }

    /**
     * Method createTimeStampPeer
     *
     * @param model
     * @return TimeStampPeer
     */
    @Override
    protected TimeStampPeer createTimeStampPeer(TimeStampModel model) {
        // Returns the Android subclass of the shared time-stamp peer, built with the common
        // wrapper.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.TimeStampPeer(model, app);
    }

    /**
     * Method createTitlePeer
     *
     * @param model
     * @return TitlePeer
     */
    @Override
    protected TitlePeer createTitlePeer(TitleModel model) {
        // Returns the Android title peer, typed as the shared TitlePeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.TitlePeer(model, app);
    }

    /**
     * Method createUnsupportedPeer
     *
     * @param model
     * @return UnsupportedPeer
     */
    @Override
    protected UnsupportedPeer createUnsupportedPeer(ComponentModel model) {
        // This method takes a plain ComponentModel instead of a specific model type. It reuses
        // LabelPeer in Unsupported mode, the same class that createLabelPeer builds in Label mode.
        return new LabelPeer(model, LabelPeer.Mode.Unsupported, app);
    }

    /**
     * Method createVideoPeer
     *
     * @param model
     * @return VideoPeer
     */
    @Override
    protected VideoPeer createVideoPeer(VideoModel model) {
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.VideoPeer(model, app);
    }

    /**
     * Method createBackgroundSoundPeer
     *
     * @param model
     * @return BackgroundSoundPeer
     */
    @Override
    protected BackgroundSoundPeer createBackgroundSoundPeer(BackgroundSoundModel model) {
        // BackgroundSoundPeer is imported straight from the Android components package, so no
        // qualified name is needed. The override narrows the return type to that Android class.
        return new BackgroundSoundPeer(model, app);
    }

    /**
     * Method createLabelPeer
     *
     * @param model
     * @return LabelPeer
     */
    @Override
    protected LabelPeer createLabelPeer(LabelModel model) {
        // Label mode, as opposed to the Unsupported mode used in createUnsupportedPeer.
        return new LabelPeer(model, LabelPeer.Mode.Label, app);
    }

    /**
     * LinkedDropdownPeer is also the class returned for plain dropdown models in
     * createDropdownPeer. No mode is passed in either case, so any change to it affects both kinds
     * of dropdown.
     */
    @Override
    protected LinkedDropdownPeer createLinkedDropdownPeer(LinkedDropdownModel model) {
        return new LinkedDropdownPeer(model, app);
    }

    /**
     * Method createAttachmentPeer
     *
     * @param model
     * @return AttachmentPeer
     */
    @Override
    protected AttachmentPeer createAttachmentPeer(AttachmentModel model) {
        // Returns the Android attachment peer, typed as the shared AttachmentPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.AttachmentPeer(model, app);
    }

    /**
     * Method createAudioPeer
     *
     * @param model
     * @return AudioPeer
     */
    @Override
    protected AudioPeer createAudioPeer(AudioModel model) {
        // Returns the Android audio peer, typed as the shared AudioPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.AudioPeer(model, app);
    }

    /**
     * Method createBackupDialog
     *
     * @return WMBackupDialogAnd
     */
    @Override
    public WMBackupDialogAnd createBackupDialog() {
        // Creating the dialog already has an effect before doBackup is called: its constructor
        // turns off the display manager's keyboard block.
        return new WMBackupDialogAnd(app);
    }

    /**
     * Method createFilteredItemListScreen
     *
     * @return FilteredItemListScreen
     */
    @Override
    public uk.co.dralaza.mobile.ui.FilteredItemListScreen createFilteredItemListScreen() {
        // Returns the Android list screen from this package, typed as the shared base screen.
        return new FilteredItemListScreen(app);
    }

    /**
     * Method createForm
     *
     * @return Form
     */
    @Override
    public uk.co.dralaza.mobile.ui.Form createForm() {
        // Returns the Android Form from this package, built with the shared wrapper.
        return new Form(app);
    }

    /**
     * Method createItemListScreen
     *
     * @return ItemListScreen
     */
    @Override
    public uk.co.dralaza.mobile.ui.ItemListScreen createItemListScreen() {
        // Returns the Android item list screen, typed as the shared ItemListScreen.
        return new ItemListScreen(app);
    }

    /**
     * Method createMainMenuScreen
     *
     * @param nForms
     * @param hasInbox
     * @param nInbox
     * @param nOutbox
     * @param nDraft
     * @param nSent
     * @return MainMenuScreen
     */
    @Override
    public uk.co.dralaza.mobile.ui.MainMenuScreen createMainMenuScreen(int nForms, boolean hasInbox, int nInbox, int nOutbox, int nDraft, int nSent) {
        // The counts and inbox flag are passed to the screen unchanged and in the same order after
        // the wrapper.
        return new MainMenuScreen(app, nForms, hasInbox, nInbox, nOutbox, nDraft, nSent);
    }

    @Override
    public uk.co.dralaza.mobile.ui.MainMenuScreen createMainMenuScreen(int nForms, boolean hasInbox, boolean inboxWarning, int nInbox, int nOutbox, int nDraft, int nSent) {
        return new MainMenuScreen(app, nForms, hasInbox, nInbox, nOutbox, nDraft, nSent);
    }

    /**
     * Method createRestoreDialog
     *
     * @return WMRestoreDialogAnd
     */
    @Override
    public WMRestoreDialogAnd createRestoreDialog() {
        // Returns the Android restore dialog, typed as WMRestoreDialogAnd as the override
        // declares.
        return new WMRestoreDialogAnd(app);
    }

    /**
     * Method createSplashScreen
     *
     * @return SplashScreen
     */
    @Override
    public uk.co.dralaza.mobile.ui.SplashScreen createSplashScreen() {
        // Returns the Android splash screen, typed as the shared SplashScreen.
        return new SplashScreen(app);
    }

    /**
     * Method createTextScreen
     *
     * @return TextScreen
     */
    @Override
    public uk.co.dralaza.mobile.ui.TextScreen createTextScreen() {
        // Returns the Android text screen, typed as the shared TextScreen.
        return new TextScreen(app);
    }

    /**
     * Method createBarcodePeer
     *
     * @param model
     * @return BarcodePeer
     */
    @Override
    protected BarcodePeer createBarcodePeer(BarcodeModel model) {
        // The Android class here is BarCodePeer, and the declared return type is the shared
        // BarcodePeer. Because the two names differ, no qualified name is needed.
        return new BarCodePeer(model, app);
    }

    /**
     * Method createCalendarPeer
     *
     * @param model
     * @return CalendarPeer
     */
    @Override
    protected CalendarPeer createCalendarPeer(CalendarModel model) {
        // Returns the Android calendar peer, typed as the shared CalendarPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.CalendarPeer(model, app);
    }

    /**
     * Method createCheckboxPeer
     *
     * @param model
     */
    @Override
    protected CheckboxPeer createCheckboxPeer(CheckboxModel model) {
        // Returns the Android checkbox peer, typed as the shared CheckboxPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.CheckboxPeer(model, app);
    }

    /**
     * Method createChooseFilePeer
     *
     * @param model
     */
    @Override
    protected ChooseFilePeer createChooseFilePeer(ChooseFileModel model) {
        // Returns the Android file-choice peer, typed as the shared ChooseFilePeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.ChooseFilePeer(model, app);
    }

    /**
     * Method createClassicSubformPeer
     *
     * @param model
     */
    @Override
    protected ClassicSubformPeer createClassicSubformPeer(ClassicSubformModel model) {
        // Returns the Android classic subform peer, typed as the shared ClassicSubformPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.ClassicSubformPeer(model, app);
    }

    /**
     * Method createCustomButtonPeer
     *
     * @param model
     */
    @Override
    protected CustomButtonPeer createCustomButtonPeer(CustomButtonModel model) {
        // Returns the Android custom button peer, typed as the shared CustomButtonPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.CustomButtonPeer(model, app);
    }

    /**
     * Method createDropdownPeer
     *
     * @param model
     */
    @Override
    protected DropdownPeer createDropdownPeer(DropdownModel model) {
        // Plain dropdown models get the linked-dropdown peer, the same class that
        // createLinkedDropdownPeer builds.
        return new LinkedDropdownPeer(model, app);
    }

    /**
     * Method createExplorerButtonPeer
     *
     * @param model
     */
    @Override
    protected CustomButtonPeer createExplorerButtonPeer(ExplorerButtonModel model) {
        // The declared return type is CustomButtonPeer, so ExplorerButtonPeer must be a subtype of
        // it. Callers of this factory method see only the custom-button type.
        return new ExplorerButtonPeer(model, app);
    }

    /**
     * Method createFormattedTextViewPeer
     *
     * @param model
     */
    @Override
    protected FormattedTextViewPeer createFormattedTextViewPeer(FormattedTextViewModel model) {
        // Returns the Android formatted-text peer, typed as the shared FormattedTextViewPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.FormattedTextViewPeer(model, app);
    }

    /**
     * Method createHeaderPeer
     *
     * @param model
     */
    @Override
    protected HeaderPeer createHeaderPeer(HeaderModel model) {
        // Returns the Android header peer, typed as the shared HeaderPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.HeaderPeer(model, app);
    }

    /**
     * Method makeEmptyLabel
     */
    public TextView makeEmptyLabel() {
        // The main activity is the view's context, so this needs the wrapper's main activity to be
        // available when called.
        TextView lblEmpty = new TextView(app.getMainActivity());
        lblEmpty.setTextAppearance(app.getMainActivity(), R.style.WorkMobileText_Bold);
        // The text comes from the application's text table under COMMON_LIST_EMPTY, not from an
        // Android string resource.
        lblEmpty.setText(Application.getText("COMMON_LIST_EMPTY"));
        // Filling the parent in both directions and centring the gravity puts the message in the
        // middle of whatever container it is added to.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lblEmpty.setLayoutParams(params);
        lblEmpty.setGravity(Gravity.CENTER);

        // A new view is built on every call. An Android view can have only one parent, so each
        // empty list needs its own label.
        return lblEmpty;
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createImagePeer
     */
    @Override
    protected ImagePeer createImagePeer(ImageModel model) {
        // Returns the Android image peer, typed as the shared ImagePeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.ImagePeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createLocationPeer
     */
    @Override
    protected LocationPeer createLocationPeer(LocationModel model) {
        // Returns the Android location peer, typed as the shared LocationPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.LocationPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createMemoryPeer
     */
    @Override
    protected MemoryPeer createMemoryPeer(MemoryModel model) {
        // Memory models get the Android TextboxPeer, the same class that createTextboxPeer
        // returns.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.TextboxPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createMultiSelectPeer
     */
    @Override
    protected MultiSelectPeer createMultiSelectPeer(MultiSelectModel model) {
        // Returns the Android multi-select peer, typed as the shared MultiSelectPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.MultiSelectPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createNumberBoxPeer
     */
    @Override
    protected NumberBoxPeer createNumberBoxPeer(NumberBoxModel model) {
        // Returns the Android number box peer, typed as the shared NumberBoxPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.NumberBoxPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createOptionPeer
     */
    @Override
    protected OptionPeer createOptionPeer(OptionModel model) {
        // Returns the Android option peer, typed as the shared OptionPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.OptionPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createPageBreakPeer
     */
    @Override
    protected PageBreakPeer createPageBreakPeer(PageBreakModel model) {
        // Returns the Android page break peer, typed as the shared PageBreakPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.PageBreakPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createPhotoPeer
     */
    @Override
    protected PhotoPeer createPhotoPeer(PhotoModel model) {
        // Returns the Android photo peer, typed as the shared PhotoPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createRichTextPeer
     */
    @Override
    protected RichTextPeer createRichTextPeer(RichTextModel model) {
        // Returns the Android rich text peer, typed as the shared RichTextPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.RichTextPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createSegmentPeer
     */
    @Override
    protected SegmentPeer createSegmentPeer(SegmentModel model) {
        // Returns the Android segment peer, typed as the shared SegmentPeer.
        return new uk.co.dralaza.mobile.workmobile.ui.android.components.SegmentPeer(model, app);
    }

    /**
     * @see uk.co.dralaza.mobile.ui.UIFactory#createSignaturePeer
     */
    @Override
    protected uk.co.dralaza.mobile.ui.components.SignaturePeer createSignaturePeer(SignatureModel model) {
        // Signature mode of the same SignaturePeer class that createSketchPeer builds in Sketch
        // mode.
        return new SignaturePeer(SignaturePeer.Mode.Signature, model, app);
    }
}
