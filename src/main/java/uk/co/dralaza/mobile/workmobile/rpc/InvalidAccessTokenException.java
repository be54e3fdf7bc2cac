/*
 * Application exception raised when the gateway reports error 11, an invalid access token; its
 * message comes from a localised text key.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;

public final class InvalidAccessTokenException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public InvalidAccessTokenException() {
        super(Application.getText("APP_ERROR_INVALID_ACCESS_TOKEN"));
    }

}
