/*
 * Describes one HTTP request as a one-shot object built from a platform subclass that is
 * registered once through setImplementation and instantiated for each request. Headers and the
 * POST body can be set only before sending. The first getResponseBody or getResponseCode call
 * sends the request through the subclass's sendRequest and switches to the after-send state, in
 * which headers can be read. Header names are stored lower-cased, so lookups ignore case.
 */
package uk.co.dralaza.mobile.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import uk.co.dralaza.mobile.collections.Hashtable;

public abstract class HttpConnector {

    private static final int METHOD_GET = 0;

    private static final int METHOD_POST = 1;

    /**
     * Set once by setImplementation; baseCreate calls newInstance on it, so it needs an accessible
     * no-argument constructor and must not be abstract.
     */
    private static Class platformImplementation;

    private static final int STATE_AFTER_TX = 1;

    private static final int STATE_BEFORE_TX = 0;

    private static HttpConnector baseCreate(String url) {
        if (platformImplementation == null)
            throw new RuntimeException("no HttpConnector implementation");
        HttpConnector conn;
        try {
            conn = (HttpConnector)platformImplementation.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException("HttpConnector will not instantiate");
        } catch (IllegalAccessException e) {
            throw new RuntimeException("HttpConnector is inaccessible");
        }
        conn.url = url;
        return conn;
    }

    private String charset;

    private byte[] data;
    private Hashtable header = new Hashtable();

    private int mode;
    private byte[] responseBody;
    private int responseCode;
    private int state = STATE_BEFORE_TX;
    private String url;

    private void check(int expState) {
        if (state != expState)
            throw new IllegalStateException("invalid in this state");
    }

    public static HttpConnector createGetter(String url) {
        HttpConnector hc = baseCreate(url);
        hc.setMode(METHOD_GET);
        return hc;
    }

    /**
     * A URL containing '?' is refused; parameters go in the body set through setPostData,
     * setPostText or openOutputStream.
     */
    public static HttpConnector createPoster(String url) {
        if (url.indexOf('?') >= 0)
            throw new IllegalArgumentException("cannot include query string for POST");
        HttpConnector hc = baseCreate(url);
        hc.setMode(METHOD_POST);
        return hc;
    }

    /**
     * Sends at most once: later calls see STATE_AFTER_TX and return, so getResponseBody and
     * getResponseCode share one response; a POST with no body fails here before sendRequest runs.
     */
    private void ensureTxComplete() {
        if (state == STATE_BEFORE_TX) {
            // sanity check
            if (mode == METHOD_POST && data == null)
                throw new IllegalStateException("no body data for POST");
            sendRequest();
            data = null; // not needed anymore, free a bit of memory
            state = STATE_AFTER_TX;
        }
    }

    public static void setImplementation(Class imp) {
        if (platformImplementation != null)
            throw new IllegalStateException("already have an HttpConnector implementation");
        platformImplementation = imp;
    }

    private void setMode(int m) {
        check(STATE_BEFORE_TX);
        mode = m;
    }

    protected final String getStoredHeader(String name) {
        return (String)header.get(name.toLowerCase());
    }

    protected abstract void sendRequest();

    public final String getHeader(String name) {
        check(STATE_AFTER_TX);
        return getStoredHeader(name);
    }

    /**
     * Any failure yields defVal, including a missing header (parseInt(null) throws) or a call
     * before sending; example: "42" gives 42 and "abc" gives defVal.
     */
    public final int getHeaderInt(String name, int defVal) {
        int ret = defVal;
        try {
            ret = Integer.parseInt(getHeader(name));
        } catch (Exception e) {
        }
        return ret;
    }

    public final byte[] getResponseBody() {
        ensureTxComplete();
        return responseBody;
    }

    public final int getResponseCode() {
        ensureTxComplete();
        return responseCode;
    }

    public final OutputStream openOutputStream() {
        return new HttpOutputStream();
    }

    public final void setContentType(String typeStr) {
        setHeader("content-type", typeStr);
    }

    /**
     * Keeps the charset upper-cased for setPostText and writes it lower-cased into the header;
     * example: ("text/plain", "utf-8") stores UTF-8 and sends "text/plain; charset=utf-8".
     */
    public final void setContentType(String typeStr, String charsetStr) {
        charset = charsetStr.toUpperCase();
        setContentType(typeStr + "; charset=" + charsetStr.toLowerCase());
    }

    public final void setHeader(String name, String value) {
        check(STATE_BEFORE_TX);
        header.put(name.toLowerCase(), value);
    }

    /**
     * The body can be set only once, only for POST and only before sending; a second call throws
     * even with the same bytes.
     */
    public final void setPostData(byte[] ba) {
        check(STATE_BEFORE_TX);
        if (mode != METHOD_POST)
            throw new IllegalStateException("cannot set body if not POST");
        if (data != null)
            throw new IllegalStateException("data already set");
        data = ba;
    }

    public final void setPostText(String str) throws UnsupportedEncodingException {
        if (charset == null)
            throw new IllegalStateException("cannot set text with no charset");
        setPostData(str.getBytes(charset));
    }

    /**
     * Collects bytes in memory and passes them to setPostData on close, so the body counts as set
     * only after close; a second close throws because data is already set.
     */
    private final class HttpOutputStream extends ByteArrayOutputStream {
        @Override
        public void close() throws IOException {
            super.close();
            setPostData(toByteArray());
        }
    }
}
