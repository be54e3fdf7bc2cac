/*
 * Derives the gateway, media upload and media download URLs by appending fixed paths to
 * MainActivity's network URL, which is read once at class initialization.
 */
package uk.co.dralaza.mobile.workmobile.android;

public final class BuildConfiguration {

    public final static String BASE_URL = MainActivity.getNetworkUrl();

    public final static String GATEWAY_SERVER_URL = BASE_URL + "wsgateway/gateway.asmx";

    public final static String MEDIA_UPLOAD_URL = BASE_URL + "mediaupload.aspx";

    public final static String MEDIA_DOWNLOAD_URL = BASE_URL + "mediadownload.aspx";

    private BuildConfiguration() {
    }

}
