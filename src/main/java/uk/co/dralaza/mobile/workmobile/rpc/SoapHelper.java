/*
 * Wraps the gateway request XML in a SOAP envelope and returns it as UTF-8 bytes. The whole
 * request is passed through Utils.encode into the xmlRequest element, so it is sent as text rather
 * than as child XML elements.
 */
package uk.co.dralaza.mobile.workmobile.rpc;

import java.io.UnsupportedEncodingException;

import uk.co.dralaza.mobile.xml.Utils;

public final class SoapHelper {

    public static byte[] wrapRequest(final String xml) {
        final String soapRequest = "<?xml version='1.0' encoding='utf-8'?>\n"
                + "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
                + "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
                + "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/' "
                + "xmlns:tns='http://www.vendor.example/BuffaloLiteGateway'>\n"
                + "<soap:Body>\n" + "<tns:Request><tns:xmlRequest>"
                + Utils.encode(xml) + "</tns:xmlRequest></tns:Request>\n"
                + "</soap:Body></soap:Envelope>";
        try {
            return soapRequest.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException("UTF-8 not supported");
        }
    }

}
