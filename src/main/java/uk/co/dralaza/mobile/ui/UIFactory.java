package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.AttachmentModel;
import uk.co.dralaza.mobile.components.AudioModel;
import uk.co.dralaza.mobile.components.BackgroundSoundModel;
import uk.co.dralaza.mobile.components.BarcodeModel;
import uk.co.dralaza.mobile.components.CalendarModel;
import uk.co.dralaza.mobile.components.CheckboxModel;
import uk.co.dralaza.mobile.components.ChooseFileModel;
import uk.co.dralaza.mobile.components.ClassicSubformModel;
import uk.co.dralaza.mobile.components.ComponentDefinition;
import uk.co.dralaza.mobile.components.ComponentModel;
import uk.co.dralaza.mobile.components.CustomButtonModel;
import uk.co.dralaza.mobile.components.DropdownModel;
import uk.co.dralaza.mobile.components.ExplorerButtonModel;
import uk.co.dralaza.mobile.components.ExplorerLabelModel;
import uk.co.dralaza.mobile.components.FormTagModel;
import uk.co.dralaza.mobile.components.FormattedTextViewModel;
import uk.co.dralaza.mobile.components.HeaderModel;
import uk.co.dralaza.mobile.components.ImageModel;
import uk.co.dralaza.mobile.components.InlineSubformModel;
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
import uk.co.dralaza.mobile.components.UnsupportedComponentModel;
import uk.co.dralaza.mobile.components.VideoModel;
import uk.co.dralaza.mobile.ui.components.AttachmentPeer;
import uk.co.dralaza.mobile.ui.components.AudioPeer;
import uk.co.dralaza.mobile.ui.components.BackgroundSoundPeer;
import uk.co.dralaza.mobile.ui.components.BarcodePeer;
import uk.co.dralaza.mobile.ui.components.CalendarPeer;
import uk.co.dralaza.mobile.ui.components.CheckboxPeer;
import uk.co.dralaza.mobile.ui.components.ChooseFilePeer;
import uk.co.dralaza.mobile.ui.components.ClassicSubformPeer;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.ui.components.CustomButtonPeer;
import uk.co.dralaza.mobile.ui.components.DropdownPeer;
import uk.co.dralaza.mobile.ui.components.FormattedTextViewPeer;
import uk.co.dralaza.mobile.ui.components.HeaderPeer;
import uk.co.dralaza.mobile.ui.components.ImagePeer;
import uk.co.dralaza.mobile.ui.components.LabelPeer;
import uk.co.dralaza.mobile.ui.components.LinkedDropdownPeer;
import uk.co.dralaza.mobile.ui.components.LocationPeer;
import uk.co.dralaza.mobile.ui.components.MemoryPeer;
import uk.co.dralaza.mobile.ui.components.MultiSelectPeer;
import uk.co.dralaza.mobile.ui.components.NumberBoxPeer;
import uk.co.dralaza.mobile.ui.components.OptionPeer;
import uk.co.dralaza.mobile.ui.components.PageBreakPeer;
import uk.co.dralaza.mobile.ui.components.PhotoPeer;
import uk.co.dralaza.mobile.ui.components.RichTextPeer;
import uk.co.dralaza.mobile.ui.components.SegmentPeer;
import uk.co.dralaza.mobile.ui.components.SignaturePeer;
import uk.co.dralaza.mobile.ui.components.SketchPeer;
import uk.co.dralaza.mobile.ui.components.SpacerPeer;
import uk.co.dralaza.mobile.ui.components.TextboxPeer;
import uk.co.dralaza.mobile.ui.components.TimePeer;
import uk.co.dralaza.mobile.ui.components.TimeStampPeer;
import uk.co.dralaza.mobile.ui.components.TitlePeer;
import uk.co.dralaza.mobile.ui.components.UnsupportedPeer;
import uk.co.dralaza.mobile.ui.components.VideoPeer;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.backup.WMBackup;
import uk.co.dralaza.mobile.workmobile.restore.WMRestore;

/**
 * An application's platform specific UI factory. The UI factory creates native UI components.
 */
public abstract class UIFactory
{
	/**
	 * Create a filtered item list screen.
	 * 
	 * @return The created screen.
	 */
	public abstract FilteredItemListScreen createFilteredItemListScreen();

	/**
	 * Create a basic form.
	 * 
	 * @return A new form.
	 */
	public abstract Form createForm();

	/**
	 * Create an item list screen.
	 * 
	 * @return The created screen.
	 */
	public abstract ItemListScreen createItemListScreen();

	/**
	 * Create the main menu screen.
	 */
	public MainMenuScreen createMainMenuScreen(
			int formCount,
			boolean hasInboxCommunicationFolder,
			int inboxCount,
			int outboxCount,
			int draftCount)
	{
		// Each base overload throws IllegalStateException, the one type the seven-argument
		// overload catches before moving on to the next signature. A subclass supplies a screen by
		// overriding whichever signature it supports.
		throw new IllegalStateException("missing createMainMenuScreen() implementation");
	}

	/**
	 * Create the main menu screen.
	 */
	public MainMenuScreen createMainMenuScreen(
			int formCount,
			boolean hasInboxCommunicationFolder,
			int inboxCount,
			int outboxCount,
			int draftCount,
			int sentCount)
	{
		// Same signal as the five-argument form. This signature adds the sent count but has no
		// inbox warning flag.
		throw new IllegalStateException("missing createMainMenuScreen() implementation");
	}

	/**
	 * Create the main menu screen.
	 */
	public MainMenuScreen createMainMenuScreen(
			int formCount,
			boolean hasInboxCommunicationFolder,
			boolean hasInboxCommunicationFolderWarning,
			int inboxCount,
			int outboxCount,
			int draftCount)
	{
		// Same signal again. This signature keeps the inbox warning flag but takes no sent
		// count.
		throw new IllegalStateException("missing createMainMenuScreen() implementation");
	}

	/**
	 * Create the main menu screen.
	 */
	public MainMenuScreen createMainMenuScreen(
			int formCount,
			boolean hasInboxCommunicationFolder,
			boolean hasInboxCommunicationFolderWarning,
			int inboxCount,
			int outboxCount,
			int draftCount,
			int sentCount)
	{
		// Stays null until some overload returns.
		MainMenuScreen result = null;
		// Set by any overload that returns, so the check after the loop throws only when all three
		// attempts failed.
		boolean finished = false;
		// The overloads are tried in turn until one succeeds; that one provides the screen.
		for(int i = 0; i < 3 && !finished; i++)
		{
			try
			{
				// The break statements leave only the switch; the loop ends once an attempt
				// returns. The order is the six arguments with the warning flag, the six with the
				// sent count, then five, unless one throws something other than
				// IllegalStateException.
				switch(i)
				{
				case 0:
					// The sent count is not passed on from here.
					result = createMainMenuScreen(
							formCount,
							hasInboxCommunicationFolder,
							hasInboxCommunicationFolderWarning,
							inboxCount,
							outboxCount,
							draftCount);
					finished = true;
					break;
				case 1:
					// The inbox warning flag is not passed on from here, so a subclass that
					// implements only the shorter signatures never sees it.
					result = createMainMenuScreen(
							formCount,
							hasInboxCommunicationFolder,
							inboxCount,
							outboxCount,
							draftCount,
							sentCount);
					finished = true;
					break;
				case 2:
					// The sent count is dropped here as well, leaving only the original
					// five values.
					result = createMainMenuScreen(
							formCount,
							hasInboxCommunicationFolder,
							inboxCount,
							outboxCount,
							draftCount);
					finished = true;
					break;
				}
			}catch(IllegalStateException e)
			{
				// Only IllegalStateException is caught. Any other exception from an overload
				// propagates out of this method and stops the remaining attempts.
				Application.log(1000, "createMainMenuScreen() method " + e);
			}
		}
		// Keeps the same exception type as the base overloads, so a caller sees the same signal
		// whether one signature or all of them are missing.
		if(!finished)
		{
			throw new IllegalStateException("missing createMainMenuScreen() implementation");
		}
		// May still be null if the overriding method itself returned null. The flag records that a
		// call returned, not that it produced a screen.
		return result;
	}

	/**
	 * Create the splash screen.
	 * 
	 * @return The created screen.
	 */
	public abstract SplashScreen createSplashScreen();

	/**
	 * Create a text screen.
	 * 
	 * @return The created screen.
	 */
	public abstract TextScreen createTextScreen();
	
	/**
	 * Builds the model and asks the platform for a matching peer. A platform that has no peer for
	 * this type still yields a usable model, rendered by the unsupported peer.
	 */
	private AttachmentModel createAttachment(ComponentDefinition cd)
	{
		AttachmentModel component = new AttachmentModel(cd);
		// The model is created first because the peer factory is handed the model it will render.
		ComponentPeer peer = createAttachmentPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		// Attached even when it is the fallback, so a missing platform peer still leaves the model
		// with a peer.
		component.setNativePeer(peer);
		return component;
	}

	/**
	 * Model only, with no peer set. Used by createComponentModelOnly; the peer-less variants below
	 * follow the same pattern.
	 */
	private AttachmentModel createAttachmentNoPeer(ComponentDefinition cd)
	{
		return new AttachmentModel(cd);
	}

	private ComponentModel createAudio(ComponentDefinition cd)
	{
		AudioModel component = new AudioModel(cd);
		ComponentPeer peer = createAudioPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ComponentModel createAudioNoPeer(ComponentDefinition cd)
	{
		return new AudioModel(cd);
	}

	/**
	 * There is no peer-less counterpart for background sound, so createComponentModelOnly also
	 * calls this for TypeId 29 and that model gets a peer too.
	 */
	private BackgroundSoundModel createBackgroundSound(ComponentDefinition cd)
	{
		BackgroundSoundModel component = new BackgroundSoundModel(cd);
		ComponentPeer peer = createBackgroundSoundPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private BarcodeModel createBarCode(ComponentDefinition cd)
	{
		BarcodeModel component = new BarcodeModel(cd);
		ComponentPeer peer = createBarcodePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private BarcodeModel createBarCodeNoPeer(ComponentDefinition cd)
	{
		return new BarcodeModel(cd);
	}

	private CalendarModel createCalendar(ComponentDefinition cd)
	{
		CalendarModel component = new CalendarModel(cd);
		ComponentPeer peer = createCalendarPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private CalendarModel createCalendarNoPeer(ComponentDefinition cd)
	{
		return new CalendarModel(cd);
	}

	private CheckboxModel createCheckbox(ComponentDefinition cd)
	{
		CheckboxModel component = new CheckboxModel(cd);
		ComponentPeer peer = createCheckboxPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private CheckboxModel createCheckboxNoPeer(ComponentDefinition cd)
	{
		return new CheckboxModel(cd);
	}

	private ChooseFileModel createChooseFile(ComponentDefinition cd)
	{
		ChooseFileModel component = new ChooseFileModel(cd);
		ComponentPeer peer = createChooseFilePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ChooseFileModel createChooseFileNoPeer(ComponentDefinition cd)
	{
		return new ChooseFileModel(cd);
	}

	private ClassicSubformModel createClassicSubForm(ComponentDefinition cd)
	{
		ClassicSubformModel component = new ClassicSubformModel(cd);
		ComponentPeer peer = createClassicSubformPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ClassicSubformModel createClassicSubFormNoPeer(ComponentDefinition cd)
	{
		return new ClassicSubformModel(cd);
	}

	private ComponentModel createCustomButton(ComponentDefinition cd)
	{
		CustomButtonModel component = new CustomButtonModel(cd);
		ComponentPeer peer = createCustomButtonPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ComponentModel createCustomButtonNoPeer(ComponentDefinition cd)
	{
		return new CustomButtonModel(cd);
	}

	private DropdownModel createDropdown(ComponentDefinition cd)
	{
		DropdownModel component = new DropdownModel(cd);
		ComponentPeer peer = createDropdownPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private DropdownModel createDropdownNoPeer(ComponentDefinition cd)
	{
		return new DropdownModel(cd);
	}

	private ExplorerButtonModel createExplorerButton(ComponentDefinition cd)
	{
		ExplorerButtonModel component = new ExplorerButtonModel(cd);
		// The explorer button peer is typed as CustomButtonPeer, and isSupported checks TypeId -2
		// against that same type.
		ComponentPeer peer = createExplorerButtonPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ExplorerButtonModel createExplorerButtonNoPeer(ComponentDefinition cd)
	{
		return new ExplorerButtonModel(cd);
	}

	private ExplorerLabelModel createExplorerLabel(ComponentDefinition cd)
	{
		// ExplorerLabel does not have a platform specific peer.
		ExplorerLabelModel component = new ExplorerLabelModel(cd);
		// No peer is set here, unlike most other types. isSupported reports TypeId 20 as supported
		// without looking at a peer.
		return component;
	}

	private ExplorerLabelModel createExplorerLabelNoPeer(ComponentDefinition cd)
	{
		// ExplorerLabel does not have a platform specific peer.
		return new ExplorerLabelModel(cd);
	}

	private FormTagModel createFormTag(ComponentDefinition cd)
	{
		// Form tags get no peer either, and isSupported treats TypeId 24 as supported without one.
		return new FormTagModel(cd);
	}

	private FormTagModel createFormTagNoPeer(ComponentDefinition cd)
	{
		return new FormTagModel(cd);
	}

	private FormattedTextViewModel createFormattedTextView(ComponentDefinition cd)
	{
		FormattedTextViewModel component = new FormattedTextViewModel(cd);
		ComponentPeer peer = createFormattedTextViewPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private FormattedTextViewModel createFormattedTextViewNoPeer(ComponentDefinition cd)
	{
		return new FormattedTextViewModel(cd);
	}

	private HeaderModel createHeader(ComponentDefinition cd)
	{
		HeaderModel component = new HeaderModel(cd);
		ComponentPeer peer = createHeaderPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private HeaderModel createHeaderNoPeer(ComponentDefinition cd)
	{
		return new HeaderModel(cd);
	}

	private ImageModel createImage(ComponentDefinition cd)
	{
		ImageModel component = new ImageModel(cd);
		ComponentPeer peer = createImagePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ImageModel createImageNoPeer(ComponentDefinition cd)
	{
		return new ImageModel(cd);
	}

	private InlineSubformModel createInlineSubForm(ComponentDefinition cd)
	{
		// InlineSubform does not have a platform specific peer.
		InlineSubformModel component = new InlineSubformModel(cd);
		// isSupported reports TypeId 23 as supported even though no peer is attached.
		return component;
	}

	private InlineSubformModel createInlineSubFormNoPeer(ComponentDefinition cd)
	{
		// InlineSubform does not have a platform specific peer.
		return new InlineSubformModel(cd);
	}

	private LabelModel createLabel(ComponentDefinition cd)
	{
		LabelModel component = new LabelModel(cd);
		ComponentPeer peer = createLabelPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private LabelModel createLabelNoPeer(ComponentDefinition cd)
	{
		return new LabelModel(cd);
	}

	private LinkedDropdownModel createLinkedDropdown(ComponentDefinition cd)
	{
		LinkedDropdownModel component = new LinkedDropdownModel(cd);
		ComponentPeer peer = createLinkedDropdownPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private LinkedDropdownModel createLinkedDropdownNoPeer(ComponentDefinition cd)
	{
		return new LinkedDropdownModel(cd);
	}

	private LocationModel createLocation(ComponentDefinition cd)
	{
		LocationModel component = new LocationModel(cd);
		ComponentPeer peer = null;
		// This dereferences the application and its location manager, so both have to exist before
		// any location component is built. Without location services the platform peer is never
		// requested and the model gets the unsupported peer.
		if(WorkMobile.getApplication().getLocationManager().hasLocationServices())
		{
			peer = createLocationPeer(component);
		}
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private LocationModel createLocationNoPeer(ComponentDefinition cd)
	{
		return new LocationModel(cd);
	}

	private MemoryModel createMemory(ComponentDefinition cd)
	{
		MemoryModel component = new MemoryModel(cd);
		ComponentPeer peer = createMemoryPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private MemoryModel createMemoryNoPeer(ComponentDefinition cd)
	{
		return new MemoryModel(cd);
	}

	private MultiSelectModel createMultiSelect(ComponentDefinition cd)
	{
		MultiSelectModel component = new MultiSelectModel(cd);
		ComponentPeer peer = createMultiSelectPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private MultiSelectModel createMultiSelectNoPeer(ComponentDefinition cd)
	{
		return new MultiSelectModel(cd);
	}

	private NumberBoxModel createNumberBox(ComponentDefinition cd)
	{
		NumberBoxModel component = new NumberBoxModel(cd);
		ComponentPeer peer = createNumberBoxPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private NumberBoxModel createNumberBoxNoPeer(ComponentDefinition cd)
	{
		return new NumberBoxModel(cd);
	}

	private OptionModel createOption(ComponentDefinition cd)
	{
		OptionModel component = new OptionModel(cd);
		ComponentPeer peer = createOptionPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private OptionModel createOptionNoPeer(ComponentDefinition cd)
	{
		return new OptionModel(cd);
	}

	private PageBreakModel createPagebreak(ComponentDefinition cd)
	{
		PageBreakModel component = new PageBreakModel(cd);
		ComponentPeer peer = createPageBreakPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private PageBreakModel createPagebreakNoPeer(ComponentDefinition cd)
	{
		return new PageBreakModel(cd);
	}

	private ComponentModel createPhoto(ComponentDefinition cd)
	{
		PhotoModel component = new PhotoModel(cd);
		ComponentPeer peer = createPhotoPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ComponentModel createPhotoNoPeer(ComponentDefinition cd)
	{
		return new PhotoModel(cd);
	}

	private RichTextModel createRichText(ComponentDefinition cd)
	{
		RichTextModel component = new RichTextModel(cd);
		ComponentPeer peer = createRichTextPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private RichTextModel createRichTextNoPeer(ComponentDefinition cd)
	{
		return new RichTextModel(cd);
	}

	private SegmentModel createSegment(ComponentDefinition cd)
	{
		SegmentModel component = new SegmentModel(cd);
		ComponentPeer peer = createSegmentPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private SegmentModel createSegmentNoPeer(ComponentDefinition cd)
	{
		return new SegmentModel(cd);
	}

	private SignatureModel createSignature(ComponentDefinition cd)
	{
		SignatureModel component = new SignatureModel(cd);
		ComponentPeer peer = createSignaturePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private SignatureModel createSignatureNoPeer(ComponentDefinition cd)
	{
		return new SignatureModel(cd);
	}

	private SketchModel createSketch(ComponentDefinition cd)
	{
		SketchModel component = new SketchModel(cd);
		ComponentPeer peer = createSketchPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private SketchModel createSketchNoPeer(ComponentDefinition cd)
	{
		return new SketchModel(cd);
	}

	private SpacerModel createSpacer(ComponentDefinition cd)
	{
		SpacerModel component = new SpacerModel(cd);
		ComponentPeer peer = createSpacerPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private SpacerModel createSpacerNoPeer(ComponentDefinition cd)
	{
		return new SpacerModel(cd);
	}

	private TextboxModel createTextbox(ComponentDefinition cd)
	{
		TextboxModel component = new TextboxModel(cd);
		ComponentPeer peer = createTextboxPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private TextboxModel createTextboxNoPeer(ComponentDefinition cd)
	{
		return new TextboxModel(cd);
	}

	private TimeModel createTime(ComponentDefinition cd)
	{
		TimeModel component = new TimeModel(cd);
		ComponentPeer peer = createTimePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private TimeModel createTimeNoPeer(ComponentDefinition cd)
	{
		return new TimeModel(cd);
	}

	private TimeStampModel createTimeStamp(ComponentDefinition cd)
	{
		TimeStampModel component = new TimeStampModel(cd);
		ComponentPeer peer = createTimeStampPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private TimeStampModel createTimeStampNoPeer(ComponentDefinition cd)
	{
		return new TimeStampModel(cd);
	}

	private TitleModel createTitle(ComponentDefinition cd)
	{
		TitleModel component = new TitleModel(cd);
		ComponentPeer peer = createTitlePeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private TitleModel createTitleNoPeer(ComponentDefinition cd)
	{
		return new TitleModel(cd);
	}

	private UnsupportedComponentModel createUnsupported(ComponentDefinition cd)
	{
		// The path createComponent takes for any TypeId it has no case for.
		UnsupportedComponentModel component = new UnsupportedComponentModel(cd);
		// There is no platform peer to try first, so the unsupported peer is attached directly.
		component.setNativePeer(createUnsupportedPeer(component));
		return component;
	}

	private UnsupportedComponentModel createUnsupportedNoPeer(ComponentDefinition cd)
	{
		return new UnsupportedComponentModel(cd);
	}

	private ComponentModel createVideo(ComponentDefinition cd)
	{
		VideoModel component = new VideoModel(cd);
		ComponentPeer peer = createVideoPeer(component);
		if(peer == null)
		{
			peer = createUnsupportedPeer(component);
		}
		component.setNativePeer(peer);
		return component;
	}

	private ComponentModel createVideoNoPeer(ComponentDefinition cd)
	{
		return new VideoModel(cd);
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected AttachmentPeer createAttachmentPeer(AttachmentModel component)
	{
		// Default for every per-type peer factory. Null means the platform has no peer for this
		// type, and the calling create method attaches the unsupported peer instead. Subclasses
		// override only the types they render.
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected AudioPeer createAudioPeer(AudioModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected BackgroundSoundPeer createBackgroundSoundPeer(BackgroundSoundModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected BarcodePeer createBarcodePeer(BarcodeModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected CalendarPeer createCalendarPeer(CalendarModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected CheckboxPeer createCheckboxPeer(CheckboxModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected ChooseFilePeer createChooseFilePeer(ChooseFileModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected ClassicSubformPeer createClassicSubformPeer(ClassicSubformModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected CustomButtonPeer createCustomButtonPeer(CustomButtonModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected DropdownPeer createDropdownPeer(DropdownModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected CustomButtonPeer createExplorerButtonPeer(ExplorerButtonModel component)
	{
		// Returns a CustomButtonPeer rather than a type of its own, so explorer buttons share the
		// custom button peer.
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected FormattedTextViewPeer createFormattedTextViewPeer(FormattedTextViewModel component)
	{
		return null;
	}

	/**
	 * Create a dialog for backing up existing documents.
	 * 
	 * @return The backup dialog, may be null.
	 */
	public WMBackup createBackupDialog()
	{
		// The default offers no backup dialog, so callers have to allow for null.
		return null;
	}

	/**
	 * Create a user interface component for a given type.
	 * 
	 * @param cd The component configuration.
	 * @return The component, or an unsupported component if the type is not known.
	 */
	public ComponentModel createComponent(ComponentDefinition cd)
	{
		// Stays null for any TypeId without a case, which triggers the unsupported fallback below.
		ComponentModel component = null;
		// TypeId picks the model class. The same numbers are used by createComponentModelOnly and
		// isSupported, so a new type needs a case in all three. The order of the cases has no
		// effect.
		switch(cd.getInt("TypeId"))
		{
		case 29:
			component = createBackgroundSound(cd);
			break;
		case 16:
			component = createBarCode(cd);
			break;
		case 17:
			component = createAttachment(cd);
			break;
		case 18:
			component = createFormattedTextView(cd);
			break;
		case 19:
			component = createLocation(cd);
			break;
		case 20:
			component = createExplorerLabel(cd);
			break;
		case 21:
			component = createMemory(cd);
			break;
		case 28:
			component = createChooseFile(cd);
			break;
		case 22:
			component = createSketch(cd);
			break;
		case 23:
			component = createInlineSubForm(cd);
			break;
		case 24:
			component = createFormTag(cd);
			break;
		case 25:
			component = createTimeStamp(cd);
			break;
		case 26:
			component = createVideo(cd);
			break;
		case 27:
			component = createAudio(cd);
			break;
		case 0:
			component = createTextbox(cd);
			break;
		case 1:
			component = createCalendar(cd);
			break;
		case 2:
			component = createSpacer(cd);
			break;
		case 3:
			component = createDropdown(cd);
			break;
		case 4:
			component = createCheckbox(cd);
			break;
		case 5:
			component = createLabel(cd);
			break;
		case 6:
			component = createOption(cd);
			break;
		case 7:
			component = createHeader(cd);
			break;
		case 8:
			component = createTime(cd);
			break;
		case 9:
			component = createSignature(cd);
			break;
		case 10:
			component = createPagebreak(cd);
			break;
		case 11:
			component = createNumberBox(cd);
			break;
		case 12:
			component = createPhoto(cd);
			break;
		case 13:
			component = createClassicSubForm(cd);
			break;
		case 14:
			component = createImage(cd);
			break;
		case 15:
			component = createLinkedDropdown(cd);
			break;
		case -4:
			component = createTitle(cd);
			break;
		case -3:
			component = createCustomButton(cd);
			break;
		case -2:
			component = createExplorerButton(cd);
			break;
		case 30:
			component = createMultiSelect(cd);
			break;
		case 31:
			component = createRichText(cd);
			break;
		case 32:
			component = createSegment(cd);
			break;
		}
		// Unknown ids, including -1, become an UnsupportedComponentModel with the unsupported peer
		// attached. Every branch constructs a new model, so the result is never null.
		if(component == null)
		{
			component = createUnsupported(cd);
		}
		return component;
	}

	/**
	 * Create a user interface component model for a given type, excluding its peer.
	 * 
	 * @param cd The component configuration.
	 * @return The component; types not handled here are created by {@link #createComponent}.
	 */
	public ComponentModel createComponentModelOnly(ComponentDefinition cd)
	{
		ComponentModel component = null;
		// Mirrors the ids in createComponent but attaches no peer, except for background sound and
		// for ids that fall through to createComponent.
		switch(cd.getInt("TypeId"))
		{
		case -4:
			component = createTitleNoPeer(cd);
			break;
		case -3:
			component = createCustomButtonNoPeer(cd);
			break;
		case -2:
			component = createExplorerButtonNoPeer(cd);
			break;
		case 14:
			component = createImageNoPeer(cd);
			break;
		case 15:
			component = createLinkedDropdownNoPeer(cd);
			break;
		case 16:
			component = createBarCodeNoPeer(cd);
			break;
		case 17:
			component = createAttachmentNoPeer(cd);
			break;
		case 18:
			component = createFormattedTextViewNoPeer(cd);
			break;
		case 19:
			component = createLocationNoPeer(cd);
			break;
		case 20:
			component = createExplorerLabelNoPeer(cd);
			break;
		case 21:
			component = createMemoryNoPeer(cd);
			break;
		case 28:
			component = createChooseFileNoPeer(cd);
			break;
		case 22:
			component = createSketchNoPeer(cd);
			break;
		case 23:
			component = createInlineSubFormNoPeer(cd);
			break;
		case 24:
			component = createFormTagNoPeer(cd);
			break;
		case 25:
			component = createTimeStampNoPeer(cd);
			break;
		case 26:
			component = createVideoNoPeer(cd);
			break;
		case 27:
			component = createAudioNoPeer(cd);
			break;
		// TypeId -1 is accepted only here and shares the multi-select model with 30.
		// createComponent and isSupported have no case for it.
		case -1:
		case 30:
			component = createMultiSelectNoPeer(cd);
			break;
		case 13:
			component = createClassicSubFormNoPeer(cd);
			break;
		case 29:
			// Unlike its neighbours this case attaches a peer, since no peer-less background sound
			// factory exists.
			component = createBackgroundSound(cd);
			break;
		case 31:
			component = createRichTextNoPeer(cd);
			break;
		case 32:
			component = createSegmentNoPeer(cd);
			break;
		case 0:
			component = createTextboxNoPeer(cd);
			break;
		case 1:
			component = createCalendarNoPeer(cd);
			break;
		case 2:
			component = createSpacerNoPeer(cd);
			break;
		case 3:
			component = createDropdownNoPeer(cd);
			break;
		case 4:
			component = createCheckboxNoPeer(cd);
			break;
		case 5:
			component = createLabelNoPeer(cd);
			break;
		case 6:
			component = createOptionNoPeer(cd);
			break;
		case 7:
			component = createHeaderNoPeer(cd);
			break;
		case 8:
			component = createTimeNoPeer(cd);
			break;
		case 9:
			component = createSignatureNoPeer(cd);
			break;
		case 10:
			component = createPagebreakNoPeer(cd);
			break;
		case 11:
			component = createNumberBoxNoPeer(cd);
			break;
		case 12:
			component = createPhotoNoPeer(cd);
			break;
		}
		// Every id that createComponent knows also has a case above, so only unknown ids get here.
		// They come back as the unsupported model with its peer attached, which means not every
		// result of this method lacks a peer.
		if(component == null)
		{
			component = createComponent(cd);
		}
		return component;
	}

	/**
	 * Create a native peer suitable for rendering unsupported components with a given model.
	 * 
	 * @param component The unsupported component model.
	 * @return The native peer.
	 */
	protected abstract UnsupportedPeer createUnsupportedPeer(ComponentModel component);

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected HeaderPeer createHeaderPeer(HeaderModel component)
	{
		// Null here makes headers fall back to the unsupported peer unless the platform overrides
		// this.
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected ImagePeer createImagePeer(ImageModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected LabelPeer createLabelPeer(LabelModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected LinkedDropdownPeer createLinkedDropdownPeer(LinkedDropdownModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected LocationPeer createLocationPeer(LocationModel component)
	{
		// Only consulted when location services are available; otherwise createLocation skips this
		// call entirely.
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected MemoryPeer createMemoryPeer(MemoryModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected MultiSelectPeer createMultiSelectPeer(MultiSelectModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected NumberBoxPeer createNumberBoxPeer(NumberBoxModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected OptionPeer createOptionPeer(OptionModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected PageBreakPeer createPageBreakPeer(PageBreakModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected PhotoPeer createPhotoPeer(PhotoModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected RichTextPeer createRichTextPeer(RichTextModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param segment The component model.
	 * @return The native peer.
	 */
	protected SegmentPeer createSegmentPeer(SegmentModel segment)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected SignaturePeer createSignaturePeer(SignatureModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected SketchPeer createSketchPeer(SketchModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected SpacerPeer createSpacerPeer(SpacerModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected TextboxPeer createTextboxPeer(TextboxModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected TimePeer createTimePeer(TimeModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected TimeStampPeer createTimeStampPeer(TimeStampModel component)
	{
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected TitlePeer createTitlePeer(TitleModel component)
	{
		return null;
	}

	/**
	 * Create a restore dialog for restoring documents.
	 * 
	 * @return The restore dialog, may be null.
	 */
	public WMRestore createRestoreDialog()
	{
		// The default offers no restore dialog, so callers have to allow for null.
		return null;
	}

	/**
	 * Create a native peer for rendering a specific component model.
	 * 
	 * @param component The component model.
	 * @return The native peer.
	 */
	protected VideoPeer createVideoPeer(VideoModel component)
	{
		return null;
	}

	/**
	 * Determine whether a specific component type is supported.
	 * 
	 * @param cd The component configuration.
	 * @param model The rendered component model.
	 * @return True if the component type is supported, false otherwise.
	 */
	public boolean isSupported(ComponentDefinition cd, ComponentModel model)
	{
		// The model is dereferenced straight away, so it must not be null.
		boolean supported = true;
		// Models built by createComponentModelOnly carry no peer. A null peer fails every
		// instanceof test below, so such models count as unsupported except for TypeIds 20, 23 and
		// 24.
		ComponentPeer peer = model.getNativePeer();
		// Support is judged by the type of the peer, not the model. A model that fell back to the
		// unsupported peer passes only if that peer also has the expected type.
		switch(cd.getInt("TypeId"))
		{
		case -4:
			supported = (peer instanceof TitlePeer);
			break;
		case -3:
			supported = (peer instanceof CustomButtonPeer);
			break;
		case 14:
			supported = (peer instanceof ImagePeer);
			break;
		case 15:
			supported = (peer instanceof LinkedDropdownPeer);
			break;
		case -2:
			// Supported as same peer.
			supported = (peer instanceof CustomButtonPeer);
			break;
		case 16:
			supported = (peer instanceof BarcodePeer);
			break;
		case 17:
			supported = (peer instanceof AttachmentPeer);
			break;
		case 18:
			supported = (peer instanceof FormattedTextViewPeer);
			break;
		case 19:
			supported = (peer instanceof LocationPeer);
			break;
		case 21:
			supported = (peer instanceof MemoryPeer);
			break;
		case 22:
			supported = (peer instanceof SketchPeer);
			break;
		// These three types are built with no peer at all, which is why their peer is not
		// inspected.
		case 20:
		case 23:
		case 24:
			// Do not have a peer, say true.
			supported = true;
			break;
		case 25:
			supported = (peer instanceof TimeStampPeer);
			break;
		case 0:
			supported = (peer instanceof TextboxPeer);
			break;
		case 1:
			supported = (peer instanceof CalendarPeer);
			break;
		case 2:
			supported = (peer instanceof SpacerPeer);
			break;
		case 3:
			supported = (peer instanceof DropdownPeer);
			break;
		case 4:
			supported = (peer instanceof CheckboxPeer);
			break;
		case 5:
			supported = (peer instanceof LabelPeer);
			break;
		case 6:
			supported = (peer instanceof OptionPeer);
			break;
		case 7:
			supported = (peer instanceof HeaderPeer);
			break;
		case 8:
			supported = (peer instanceof TimePeer);
			break;
		case 9:
			supported = (peer instanceof SignaturePeer);
			break;
		case 10:
			supported = (peer instanceof PageBreakPeer);
			break;
		case 11:
			supported = (peer instanceof NumberBoxPeer);
			break;
		case 12:
			supported = (peer instanceof PhotoPeer);
			break;
		case 13:
			supported = (peer instanceof ClassicSubformPeer);
			break;
		case 26:
			supported = (peer instanceof VideoPeer);
			break;
		case 27:
			supported = (peer instanceof AudioPeer);
			break;
		case 28:
			supported = (peer instanceof ChooseFilePeer);
			break;
		case 29:
			supported = (peer instanceof BackgroundSoundPeer);
			break;
		case 30:
			supported = (peer instanceof MultiSelectPeer);
			break;
		case 31:
			supported = (peer instanceof RichTextPeer);
			break;
		case 32:
			supported = (peer instanceof SegmentPeer);
			break;
		// Any id without a case reports false, whatever peer the model holds. A type added to
		// createComponent also needs a case here before it can count as supported.
		default:
			supported = false;
			break;
		}
		return supported;
	}
}
