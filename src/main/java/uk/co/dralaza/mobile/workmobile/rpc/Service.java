/*
 * Contract for talking to the gateway: posting raw XML, running an Action, setting the endpoint
 * URL and testing a connection.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.io.IOException;

public interface Service {

    public abstract String postXml(final String xml) throws IOException;

    public abstract void request(final Action action);

    public abstract void setURL(String serviceURL);

    public abstract String testConnection(final String testURL);

}
