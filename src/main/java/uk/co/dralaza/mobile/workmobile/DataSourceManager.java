package uk.co.dralaza.mobile.workmobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.rms.BufferedInputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.dataaccess.MissingResourceException;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.MediaManager;
import uk.co.dralaza.mobile.xml.Attributes;

/**
 * Manages access to XML data sources stored as media items.
 */
public class DataSourceManager {
    /**
     * Maximum number of Nodes retained by the cache.
     */
    private static final int MAX_CACHED_NODES = 2000;
    /**
     * Muids of media items that are usable data sources.
     */
    private final HashSet availableSourceMuids;
    /**
     * Cache of in-memory data sources, stored in a least-recently-used manner.
     */
    private final Vector cachedSources;
    /**
     * Manager object used to load media data.
     */
    private final MediaManager mediaManager;

    /**
     * loadSource closes and clears these on every exit from its loop.
     */
    InputStream inputStream = null;
    BufferedInputStream bufferedInputStream = null;

    /**
     * Initialise a DataSourceManager instance ready for use.
     * 
     * @param mediaManager
     *            Manager object used to load media data.
     */
    public DataSourceManager(final MediaManager mediaManager) {
        availableSourceMuids = new HashSet();
        cachedSources = new Vector();
        this.mediaManager = mediaManager;
    }

    /**
     * Parses an XML data source into a new DataSource instance. A failed parse
     * is retried once.
     * 
     * @param muid
     *            Muid of the data source to load.
     * @throws DataAccessException
     *             Failed to load/parse data source due to an unexpected error.
     */
    private DataSource loadSource(final String muid) throws DataAccessException {
        // Each attempt builds a fresh DataSource, so the retry starts with a new Parser and
        // nothing is left over from the failed attempt.
        DataSource source = new DataSource(muid);
        // One parser is used for both attempts; setInput gives it a new input each time.
        KXmlParser parser = new KXmlParser();

        MediaData media = null;
        boolean keepGoing = true;
        boolean retried = false;
        // The loop runs at most twice: retried becomes true at the end of the first pass, and a
        // second failure throws.
        while (keepGoing == true) {
            Application.log(1000,
                "At the start of the loop attempts is " + retried);
            try {
                Application.getDisplayManager().showBusy(
                    Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
                Application.log(1000, "Trying non stream method for " + muid);
                media = mediaManager.getData(muid);
                parser.setInput(new ByteArrayInputStream(media.getData()),
                    "UTF-8");
                source = new DataSource(muid);
                final DataSource.Parser p = source.getParser();

                int eventType;
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            p.startElement(parser.getName(),
                                Attributes.createAttributes(parser));
                            break;
                        case XmlPullParser.END_TAG:
                            p.endElement(parser.getName());
                            break;
                        default:
                            break;
                    }
                }
                keepGoing = false;
            } catch (final XmlPullParserException e) {
                Application.log(1000, "Exe 1 " + muid);
                Application.log(1000, "Exe 1 Attempts is " + retried);
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                        bufferedInputStream = null;
                    } catch (final Exception e1) {
                        // Do nothing.
                    }
                }
                Application.log(1000, "Exe 1 bis stream closed");
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (final Exception e1) {
                        // Do nothing.
                    }
                }
                Application.log(1000, "Exe is tream closed");
                Application.log(1000, "Exe 1 All Streams closed");
                if (retried) {
                    Application.log(1000, "Exe 1 Why are we throwsing this exe 1");
                    throw new DataAccessException("Failed to parse data source: " + muid);
                } else {
                    Application.log(1000, "Exe 1 Keep going is set");
                    keepGoing = true;
                }
            } catch (final IOException e) {
                Application.log(1000, "Exe 2 " + muid);
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                        bufferedInputStream = null;
                    } catch (final Exception e1) {
                        // Do nothing.
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (final Exception e1) {
                        // Do nothing.
                    }
                }
                if (retried) {
                    Application.log(1000, "Exe 1 Why are we throwsing this exe 2");
                    throw new DataAccessException("IO Exception while parsing data source.");
                } else {
                    keepGoing = true;
                }
            }
            Application.log(1000, "Attepts being increased");
            // After the second pass the loop always stops, even if that pass set keepGoing again.
            if (retried) {
                Application.log(1000, "Telling it to stop keep going");
                keepGoing = false;
            }
            Application.getDisplayManager().showBusy(
                Application.getText("APP_SAVING_MESSAGE_AUTOSAVE"));
            Application.log(1000, "Loop closeing true : " + keepGoing);
            retried = true;
        }
        // The raw bytes are released once parsed; media is still null if getData failed.
        if (media != null) {
            media.clearData();
            System.gc();
        }
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
                bufferedInputStream = null;
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (final Exception e) {
                // Do nothing.
            }
        }
        WorkMobile.attemptGarbageCollection();
        return source;
    }

    /**
     * Ensure that the cache is up-to-date and accurate.
     * 
     * @param source
     *            Source object requested prior to this call.
     */
    private void updateCache(final DataSource source) {
        // On CN1 iOS nothing is cached, so get() loads the source again on every call.
        if (!WorkMobile.isCn1IOS) {
            cachedSources.removeElement(source);
            // Moving the source to the front keeps the vector ordered from most to least recently
            // used.
            cachedSources.insertElementAt(source, 0);
            int size, position;
            size = position = 0;
            // Example: sources of 1500, 400 and 300 nodes give running totals 1500, 1900 and 2200;
            // the limit is passed at position 2, so the first two are kept. A first source over
            // 2000 nodes alone is dropped too.
            for (; position < cachedSources.size(); position++) {
                size += ((DataSource) cachedSources.elementAt(position)).getNodeCount();
                // Keep only the most recent sources that fit within the node limit
                if ((size > MAX_CACHED_NODES) && !WorkMobile.isCn1IOS) {
                    break;
                }
            }
            cachedSources.setSize(position);
            if (WorkMobile.isCn1IOS && cachedSources.size() > 2) {
                cachedSources.setSize(2);
            }
        }
    }

    /**
     * Finds and returns the source with the specified Muid, either from the
     * cache, or from media storage if the source is not in the cache.
     * 
     * @param muid
     *            Muid of the source to retrieve.
     * @return DataSource instance corresponding to muid.
     * @throws MissingResourceException
     *             If the source cannot be found in media storage.
     */
    public DataSource get(final String muid) throws DataAccessException {
        DataSource source = null;
        if (!WorkMobile.isCn1IOS) {
            for (final Enumeration e = cachedSources.elements(); e.hasMoreElements();) {
                final DataSource src = (DataSource) e.nextElement();
                if (src.getMuid().equals(muid)) {
                    source = src;
                    break;
                }
            }
        }
        if (source == null) {
            if (mediaManager.hasData(muid)) {
                source = loadSource(muid);
            } else {
                // Media that is absent raises MissingResourceException; media that is present but
                // fails to parse raises the DataAccessException from loadSource.
                throw new MissingResourceException("Media item not found: " + muid);
            }
        }
        // The parser is released on both cache hits and fresh loads; parsing is complete by then.
        source.nullParser();
        updateCache(source);
        return source;
    }

    /**
     * Checks whether the specified Muid belongs to an available data source,
     * as found by the last {@link #refresh()}.
     * 
     * @param muid
     *            Muid of the data source to check.
     * @return boolean <code>true<code> if muid corresponds to a loadable
     *              data source, <code>false<code> otherwise.
     */
    public boolean isAvailable(final String muid) {
        return availableSourceMuids.contains(muid);
    }

    /**
     * Iterates through all media items and checks if any items are data sources
     * and if so can have their muid's stored. Subsequent calls to {@link
     * #isAvailable(String)} will then return <code>true<code> for those
     * data sources.
     */
    public void refresh() {
        availableSourceMuids.clear();
        // The cache is emptied too, so every source is parsed again after a refresh.
        cachedSources.removeAllElements();
        final Enumeration allMedia = mediaManager.allMuids();
        while (allMedia.hasMoreElements()) {
            final String muid = (String) allMedia.nextElement();
            try {
                final MediaData mediaItem = mediaManager.getData(muid);
                // Only media of type 3 with a non-empty byte array counts as a data source.
                if (mediaItem.getMediaType() == 3) {
                    // Only access data for Data Source media items
                    if (mediaItem.getData().length > 0) {
                        availableSourceMuids.add(mediaItem.getMuid());
                    }
                }
            } catch (final DataAccessException e) {
                Application.log(900, "Failed to load data source: " + muid,
                    e);
            }
        }
    }

}
