/*
 * Represents a user command with a caption, an icon id, presentation hint flags and a priority,
 * created only through the static factories. Item commands carry a fixed caption with the default
 * icon and priority, while screen commands resolve their caption from an application text id on
 * every getCaption call and set all three attributes. compareTo orders commands so higher
 * priorities come first.
 */
package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.application.Application;

public abstract class Command extends UserAction {

    /**
     * Icon ids returned by getIconId; ICON_NONE makes hasIconHint false.
     */
    public static final int ICON_NONE = -1;
    public static final int ICON_BACK = 0;
    public static final int ICON_LOGON = 1;
    public static final int ICON_SAVE = 2;
    public static final int ICON_EXIT = 3;
    public static final int ICON_NETWORKTEST = 4;
    public static final int ICON_NETWORKTESTSTART = 5;
    public static final int ICON_NETWORKTESTRESET = 6;
    public static final int ICON_PAGENEXT = 7;
    public static final int ICON_PAGEPREVIOUS = 8;
    public static final int ICON_SUPPORT = 9;
    public static final int ICON_ACCEPT = 10;
    public static final int ICON_REJECT = 11;
    public static final int ICON_SAVE_AS_DRAFT = 12;
    public static final int ICON_DELETE = 13;
    public static final int ICON_OK = 14;
    public static final int ICON_CANCEL = 15;
    public static final int ICON_FORM_EXPLORER = 16;
    public static final int ICON_ADD_SUB_FORM = 17;
    public static final int ICON_TAGS = 18;
    public static final int ICON_SORT = 19;
    public static final int ICON_VIEW_FOLDERS = 20;
    public static final int ICON_VIEW_ALL = 21;
    public static final int ICON_SELECT_ALL = 22;
    public static final int ICON_SELECT_NONE = 23;
    public static final int ICON_LOGOUT = 24;
    public static final int ICON_BRUSH = 25;
    public static final int ICON_COL = 26;
    public static final int ICON_PRINT_PAGE = 27;
    public static final int ICON_COPY = 28;
    public static final int ICON_LIBRARY = 29;
    public static final int ICON_RESEND = 30;
    public static final int ICON_CHECK_STATUS = 31;
    public static final int ICON_ON_ROUTE = 32;
    public static final int ICON_ON_ROUTE_CANCEL = 33;
    
    /**
     * Hints are bit flags combined with OR: BACK | DEFAULT is 3, for which both hasBackHint and
     * hasDefaultHint return true.
     */
    public static final int NO_HINT = 0;
    public static final int BACK = 1 << 0;
    public static final int DEFAULT = 1 << 1;

    private static final int DEFAULT_PRIORITY = 500;

    /**
     * Factory method creates a Command with fixed caption.
     */
    public static Command createItemCommand(final String caption) {
        // The result has no hints, no icon and priority 500.
        return createItemCommand(caption, NO_HINT);
    }

    /**
     * Factory method creates a Command with fixed caption.
     */
    public static Command createItemCommand(final String caption,
            final int presentationHint) {
        return new FixedCaptionCommand(caption, presentationHint);
    }

    public static Command createScreenCommand(final String textId,
            final int presentationHint, final int iconId, final int priority) {

        // The text is looked up here only to check that the id exists; a missing id surfaces as
        // IllegalStateException and is rethrown as IllegalArgumentException.
        try {
            Application.getText(textId);
        } catch (IllegalStateException ex) {
            throw new IllegalArgumentException("textId must be an item in the MTF!");
        }

        final Command command = new MtfCaptionCommand(textId);
        command.presentationHint = presentationHint;
        command.iconId = iconId;
        command.priority = priority;
        return command;
    }

    private int presentationHint;
    private int iconId;
    private int priority;

    /**
     * Private, so only the nested subclasses can extend Command; every command starts with no
     * hint, no icon and priority 500 before a factory or subclass overrides them.
     */
    private Command() {
        this.presentationHint = NO_HINT;
        this.iconId = ICON_NONE;
        this.priority = DEFAULT_PRIORITY;
    }

    /**
     * Sorts by descending priority: a command with priority 600 compared to one with 500 returns
     * -1, so it comes first; equal priorities return 0.
     */
    public int compareTo(final Command other) {

        if (this.priority > other.priority) {
            return -1;
        }

        if (this.priority < other.priority) {
            return 1;
        }

        return 0;
    }

    public abstract String getCaption();

    public final int getIconId() {
        return iconId;
    }

    public final int getPriorityHint() {
        return priority;
    }

    public final boolean hasBackHint() {
        // Masks out the one flag so other bits set alongside it do not affect the result.
        return (presentationHint & BACK) == BACK ? true : false;
    }

    public final boolean hasDefaultHint() {
        return (presentationHint & DEFAULT) == DEFAULT ? true : false;
    }

    public final boolean hasIconHint() {
        return iconId != ICON_NONE;
    }

    private static class FixedCaptionCommand extends Command {

        private final String caption;

        private FixedCaptionCommand(final String caption,
                final int presentationHint) {
            this.caption = caption;
            // Runs after the Command constructor has set the defaults, so the given hint replaces
            // NO_HINT.
            super.presentationHint = presentationHint;
        }

        @Override
        public String getCaption() {
            return caption;
        }
    }

    private static class MtfCaptionCommand extends Command {

        private final String textId;

        private MtfCaptionCommand(final String itemTextId) {
            this.textId = itemTextId;
        }

        @Override
        public String getCaption() {
            // The caption is looked up on every call rather than stored.
            return Application.getText(textId);
        }
    }
}
