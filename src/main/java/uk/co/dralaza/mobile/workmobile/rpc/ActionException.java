/*
 * Unchecked exception that carries the message of a failed gateway action.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

public class ActionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * An ActionException being wrapped passes on its own message; any other exception contributes
     * its toString text.
     */
    public ActionException(final Exception e) {
        this(e == null || !(e instanceof ActionException) ? e.toString() : e
                .getMessage());
    }

    public ActionException(final String message) {
        super(message);
    }

}
