/*
 * Gathers the app's screen commands as shared static constants, each created once when the class
 * loads by Command.createScreenCommand from a key string and three integer arguments. Several
 * names are aliases that hold the same Command object as another constant, so code using either
 * name receives the identical instance. The class cannot be instantiated and holds nothing but
 * these constants and one MultipleItemsUserAction.
 */
package uk.co.dralaza.mobile.workmobile;

import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.MultipleItemsUserAction;

/**
 * Holds commands for ease of access.
 */
public final class ScreenCommands {
    /**
     * Private, so the class is used only through its static fields.
     */
    private ScreenCommands() {
    }

    /**
     * Every command here is built at class load and shared, so changing an argument changes the
     * command for every screen that uses the constant.
     */
    public static final Command LOGON = Command
            .createScreenCommand(
                    "APP_LOGON_COMMAND", 2, 1, 2);

    public static final Command EXIT = Command.createScreenCommand(
            "APP_EXIT_COMMAND", 1, 3, 0);

    public static final Command BACK = Command.createScreenCommand(
            "COMMON_BACK", 1, 0, 1);

    public static final Command SAVE = Command.createScreenCommand(
            "APP_FORM_DATA_SAVE", 2, 2, 5);

    public static final Command UNDO = Command.createScreenCommand(
            "COMMON_UNDO", 0, 0, 1);

    /**
     * Uses the same key as SUB_FORM_DONE but different integers, so the two are built with
     * different settings despite sharing a key.
     */
    public static final Command SUB_FORM_SAVE = Command
            .createScreenCommand("APP_SUB_FORM_DONE",
                    2, 14,
                    5);

    public static final Command SAVE_AS_DRAFT = Command.createScreenCommand(
            "APP_FORM_DATA_SAVE_AS_DRAFT"
            , 2
            , 12
            , 7);

    public static final Command NETWORK_TEST = Command.createScreenCommand(
            "APP_NET_TEST_COMMAND", 0, 4
            , 2);

    public static final Command RESET_CONFIG = Command.createScreenCommand(
            "APP_CONFIG_RESET", 0, 6
            , 2);

    public static final Command START_TEST = Command.createScreenCommand(
            "APP_NET_TEST_START", 2
            , 5, 1);

    public static final Command SUPPORT = Command.createScreenCommand(
            "APP_SUPPORT_COMMAND", 0, 9
            , 1);

    /**
     * Passes -1 as the second integer, as do BARCODE_RESCAN, SEND_LOG_REPORT, RESET_CAMERA and
     * CHANGE_DEVICE_PASSWORD.
     */
    public static final Command FORCE_RESYNC = Command.createScreenCommand(
            "APP_SUPPORT_RESET_COMMAND", 2
            , -1, 1);

    public static final Command JOB_REJECT = Command.createScreenCommand(
            "COMMON_REJECT", 2
            , 11, 10);

    public static final Command JOB_NEXT = Command.createScreenCommand(
            "COMMON_NEXT", 2
            , 10, 0);

    public static final Command JOB_ACCEPT_ON_ROUTE = Command
            .createScreenCommand("JOB_ACCEPT_ON_ROUTE",
                    2, 32,
                    12);

    public static final Command JOB_CANCEL_ON_ROUTE = Command
            .createScreenCommand("JOB_ACCEPT_ON_ROUTE_CANCEL",
                    2, 33,
                    11);

    public static final Command SUB_FORM_DONE = Command
            .createScreenCommand("APP_SUB_FORM_DONE", 1, 0, 0);

    public static final Command SUB_FORM_ADD = Command
            .createScreenCommand("APP_SUB_FORM_ADD",
                    2, 17,
                    2);

    public static final Command DELETE = Command.createScreenCommand(
            "COMMON_DELETE", 2
            , 13, 2);

    /**
     * OK and ACCEPT both use the key COMMON_OK with first integer 2. They differ in the second
     * integer, 14 versus 10, and are built by separate calls.
     */
    public static final Command OK = Command.createScreenCommand(
            "COMMON_OK", 2,
            14, 0);

    public static final Command CANCEL = Command.createScreenCommand(
            "COMMON_CANCEL", 1
            , 15, 1);

    public static final Command ACCEPT = Command
            .createScreenCommand("COMMON_OK",
                    2,
                    10, 0);

    public static final Command CLEAR = Command.createScreenCommand(
            "COMMON_CLEAR", 0, 13, 2);

    public static final Command FORM_EXPLORER = Command.createScreenCommand(
            "APP_FORM_EXPLORER", 0, 16
            , 15);

    public static final Command PAGE_NEXT = Command.createScreenCommand(
            "APP_FORM_NEXT", 2, 7
            , 3);

    public static final Command PAGE_PREVIOUS = Command.createScreenCommand(
            "APP_FORM_PREVIOUS", 1
            , 8, 2);

    /**
     * Has the same four arguments as PAGE_NEXT but comes from a separate createScreenCommand call;
     * whether the two compare equal depends on Command.
     */
    public static final Command SUB_FORM_NEXT = Command.createScreenCommand(
            "APP_FORM_NEXT", 2
            , 7, 3);

    /**
     * Mirrors PAGE_PREVIOUS argument for argument, built by its own call in the same way as
     * SUB_FORM_NEXT.
     */
    public static final Command SUB_FORM_PREVIOUS = Command
            .createScreenCommand("APP_FORM_PREVIOUS", 1, 8, 2);

    public static final Command PRINT_PAGE = Command.createScreenCommand(
            "PRINT_PAGE", 2
            , 27, 0);

    public static final Command COPY = Command.createScreenCommand(
            "APP_FORM_COPY", 2
            , 28, 0);

    public static final Command LIBRARY = Command
            .createScreenCommand("APP_MENU_LIBRARY",
                    2, 29,
                    20);

    public static final Command RESEND = Command
            .createScreenCommand("APP_FORM_RESEND",
                    2, 30,
                    0);

    public static final Command CHECK_STATUS = Command
            .createScreenCommand("APP_FORM_CHECK_STATUS",
                    2, 31,
                    1);

    // Signature related actions
    public static final Command SIGNATURE_ACCEPT = ACCEPT;

    /**
     * An alias holds the same object as its target, so an identity check cannot tell
     * SIGNATURE_CLEAR from CLEAR.
     */
    public static final Command SIGNATURE_CLEAR = CLEAR;

    /**
     * Same object as CANCEL, which SKETCH_CANCEL in turn reuses.
     */
    public static final Command SIGNATURE_CANCEL = CANCEL;

    // Barcode scan related commands
    public static final Command BARCODE_ACCEPT = SIGNATURE_ACCEPT;

    // Sketch related commands
    public static final Command SKETCH_CANCEL = SIGNATURE_CANCEL;

    public static final Command SKETCH_CLEAR = SIGNATURE_CLEAR;

    /**
     * Resolves through BARCODE_ACCEPT and SIGNATURE_ACCEPT to ACCEPT. Static fields are
     * initialised in textual order, so each alias must stay below the field it copies; above it,
     * the line would be a forward reference that the compiler rejects.
     */
    public static final Command SKETCH_ACCEPT = BARCODE_ACCEPT;

    /**
     * Same object as UNDO.
     */
    public static final Command SKETCH_UNDO = UNDO;

    public static final Command ANNOTATE_BRUSH = Command.createScreenCommand(
            "ANNOTATE_BRUSH", 2
            , 25, 0);

    public static final Command ANNOTATE_COL = Command.createScreenCommand(
            "ANNOTATE_COL", 2
            , 26, 0);

    public static final Command BARCODE_RESCAN = Command.createScreenCommand(
            "COMMON_BARCODE_RESCAN", 1, -1, 0);
    
    public static final Command OPEN_FILTER_SUB_MENU = Command
            .createScreenCommand("APP_FILTERS_CHANGE", 0, 16,
                    2);

    public static final Command OPEN_TAGS_SUB_MENU = Command
            .createScreenCommand("APP_TAGS_CHANGE", 0, 18
                    , 1);

    public static final Command SORT = Command.createScreenCommand(
            "COMMON_SORT", 0, 19, 3);

    public static final Command FOLDER_VIEW = Command.createScreenCommand(
            "APP_VIEW_FOLDERS", 0, 20
            , 10);

    public static final Command ALL_RECORDS_VIEW = Command.createScreenCommand(
            "APP_VIEW_ALL", 0, 21
            , 10);

    public static final Command SELECT_ALL = Command.createScreenCommand(
            "COMMON_SELECT_ALL", 0, 22
            , 8);

    public static final Command SELECT_NONE = Command.createScreenCommand(
            "COMMON_SELECT_NONE", 0, 23
            , 9);

    /**
     * SEND_LOG_REPORT, RESET_CAMERA and CHANGE_DEVICE_PASSWORD share all three integers and differ
     * only in their key.
     */
    public static final Command SEND_LOG_REPORT = Command.createScreenCommand(
            "APP_LOG_REPORT_SEND", 0, -1
            , 12);

    public static final Command RESET_CAMERA = Command.createScreenCommand(
            "APP_RESET_CAMERA", 0, -1
            , 12);

    public static final Command CHANGE_DEVICE_PASSWORD = Command
            .createScreenCommand("APP_CHANGE_PASSWORD", 0, -1,
                    12);

    // Internal Events
    public static final MultipleItemsUserAction ACTION_DELETE = new MultipleItemsUserAction();

}
