/*
 * Application exception raised for gateway errors 2 and 3; its message comes from a localised text
 * key.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.application.ApplicationException;

public final class LogonDetailsException extends ApplicationException {

    private static final long serialVersionUID = 1L;

    public LogonDetailsException() {
        super(Application.getText("APP_LOGON_USER_NOT_FOUND"));
    }

}
