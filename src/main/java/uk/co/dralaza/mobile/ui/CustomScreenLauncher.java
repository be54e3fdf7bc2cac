/*
 * Keeps a static registry mapping identifiers to launcher objects and dispatches launch calls to
 * the one registered for an identifier. Subclasses override onLaunch, onLaunchWithInt or both; a
 * hook that is not overridden throws IllegalStateException when reached.
 */
package uk.co.dralaza.mobile.ui;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.utils.Objects;

public abstract class CustomScreenLauncher {

    private static final Hashtable launchers = new Hashtable();

    public static void add(final Object ident, final CustomScreenLauncher launcher) {

        Objects.requireNonNull(ident, "ident");
        Objects.requireNonNull(launcher, "launcher");

        // Each identifier may be registered once; a second add for it throws rather than replacing
        // the first.
        if (existsFor(ident)) {
            throw new IllegalStateException("duplicate CustomScreenLauncher for "
                    + ident);
        }

        launchers.put(ident, launcher);
    }

    public static boolean existsFor(final Object ident) {
        Objects.requireNonNull(ident, "ident");
        return launchers.containsKey(ident);
    }

    private static CustomScreenLauncher get(final Object descriptor) {

        // An unregistered identifier raises IllegalArgumentException instead of returning null.
        if (!existsFor(descriptor)) {
            throw new IllegalArgumentException("no CustomScreenLauncher for "
                    + descriptor);
        }

        return (CustomScreenLauncher)launchers.get(descriptor);
    }

    public static void launch(final Object ident) {
        CustomScreenLauncher.get(ident).onLaunch();
    }

    public static void launch(final Object ident, int intArg) {
        CustomScreenLauncher.get(ident).onLaunchWithInt(intArg);
    }

    protected void onLaunch() {

        throw new IllegalStateException("launch() not implemented for "
                + getClass().getName());
    }

    protected void onLaunchWithInt(final int intArg) {

        throw new IllegalStateException("launch(int) not implemented for "
                + getClass().getName());
    }
}
