/*
 * Builds the gateway request XML for one call and reacts to the parsed response. A caller
 * serialises the request with toXML, and a response parser then feeds elements through
 * processStartElement, processCharacters and processEndElement. Subclasses supply the method name
 * and body through getMethodName and getActionData, and they react to their own elements through
 * the startElement and endElement hooks. When a response ends a "Queued" element, its text becomes
 * the queue token and the next toXML sends a Poll carrying that token instead of the subclass
 * body. The public static fields are shared by every action and are copied into the Authentication
 * and Action attributes.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import uk.co.dralaza.mobile.dataaccess.Guid;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.xml.Attributes;
import uk.co.dralaza.mobile.xml.Utils;

public abstract class Action {

    /**
     * Values of the ErrorDetail Reference attribute: 2 and 3 raise LogonDetailsException, 11
     * raises InvalidAccessTokenException, and any other value raises ActionException with the
     * service description.
     */
    private static final int ERROR_INVALID_ACCESS_TOKEN = 11;
    private static final int ERROR_LOGON_FAILED = 2;
    private static final int ERROR_USER_NOT_FOUND = 3;
    /**
     * Shared by every Action instance; toXML encodes them on every request, and a null
     * clientLocale is sent as an empty string.
     */
    public static String clientLocale = "en_GB";
    public static String clientVersion = "";
    public static String deviceDetails = "";
    public static String deviceLocale = "en_GB";
    public static String platformBuild = "";
    /**
     * Holds only the most recent text passed to processCharacters, so the "Queued" token must
     * arrive as the last text before its end tag.
     */
    protected String elementText;
    private String accessToken = "";
    private boolean queued = false;
    private Guid queueToken = null;

    protected abstract String getActionData();

    protected abstract String getMethodName();

    protected void endElement(final String tagName) {
        // Do nothing by default
    }

    public final boolean isQueued() {
        return queued;
    }

    public final void processCharacters(final String elementText) {
        this.elementText = elementText;
    }

    /**
     * The base class records the queue token before the subclass hook runs.
     */
    public final void processEndElement(final String tagName) {
        if (tagName.equals("Queued")) {
            queueToken = new Guid(elementText);
            queued = true;
        }
        endElement(tagName);
    }

    public final void processStartElement(final String tagName,
                                          final Attributes attrs) {
        // An ErrorDetail element always throws, so the subclass startElement never sees it and
        // handling of the response stops there.
        if (tagName.equals("ErrorDetail")) {
            final int errorCode = attrs.getInt("Reference");
            if (errorCode == ERROR_LOGON_FAILED
                    || errorCode == ERROR_USER_NOT_FOUND) {
                throw new LogonDetailsException();
            } else if (errorCode == ERROR_INVALID_ACCESS_TOKEN) {
                // The application is flagged as logged out before the exception propagates.
                WorkMobile.getApplication().setHasLoggedOut();
                throw new InvalidAccessTokenException();
            } else {
                final String errorDescription = attrs.getValue("Description");
                throw new ActionException("From service: " + errorDescription);
            }
        }
        // Matched case-insensitively, unlike "ErrorDetail" and "Queued". A Poll reply must carry
        // the same token recorded from the earlier Queued element, or the whole reply is rejected.
        if (tagName.equalsIgnoreCase("Poll")) {
            queued = true;
            final Guid newQueueToken = new Guid(attrs
                    .getValue("GatewayToken"));
            if (!newQueueToken.equals(queueToken)) {
                throw new ActionException("Queue token mismatch");
            }
        }
        startElement(tagName, attrs);
    }

    public final void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    protected void startElement(final String tagName, final Attributes attrs) {
        // Do nothing by default
    }

    /**
     * A queued action sends one Poll and then clears queued, so a later call sends the real method
     * again unless another Queued arrives. For example, after Queued with token T the request has
     * Method='Poll' and the body <Poll GatewayToken='T' />.
     */
    public final String toXML() {
        String requestActionData;
        String requestMethodName;
        if (!queued) {
            requestMethodName = getMethodName();
            requestActionData = getActionData();
        } else {
            requestMethodName = "Poll";
            requestActionData = "   <" + requestMethodName + " GatewayToken='"
                    + queueToken + "' />";
            queued = false;
        }
        final StringBuffer requestXml = new StringBuffer();
        requestXml.append("<Gateway Version='1.10'>\n");
        requestXml.append(" <Authentication AccessToken='").append(
                Utils.encode(accessToken));
        requestXml.append("' Platform='").append(Utils.encode(platformBuild));
        requestXml.append("' Sender='unknown' Device='").append(
                Utils.encode(deviceDetails));
        requestXml.append("' Locale='").append(Utils.encode(deviceLocale));
        requestXml.append("' />\n");
        requestXml.append(" <Action BusinessService='buffalolite' Version='3.00' Method='").append(Utils.encode(requestMethodName));
        requestXml.append("' Priority='1' ClientVersion='").append(
                Utils.encode(clientVersion));
        requestXml.append("' ClientLocale='").append(
                Utils.encode(clientLocale != null ? clientLocale : ""));
        requestXml.append("'>\n");
        // A null body leaves out the ActionData element entirely.
        if (null != requestActionData) {
            requestXml.append("  <ActionData>\n   ");
            requestXml.append(requestActionData).append("  </ActionData>\n");
        }
        requestXml.append(" </Action>\n</Gateway>");
        return requestXml.toString();
    }
}
