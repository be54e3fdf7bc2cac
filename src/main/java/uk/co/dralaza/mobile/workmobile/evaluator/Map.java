package uk.co.dralaza.mobile.workmobile.evaluator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.xml.Utils;

/**
 * Keys are stored lower-cased, so lookups ignore case. Values keep their case.
 */
public final class Map extends DataType
{
	private final String name;
	private final Hashtable map;
	
	public Map(final String name)
	{
		this.name = name;
		this.map = new Hashtable();
	}
	
	public Map(final String name, final int initialCapacity)
	{
		this.name = name;
		this.map = new Hashtable(initialCapacity);
	}
	
	/**
	 * <p>Reads parameterized XML from a string and populates a Map object with received data.</p>
	 * @param data XML text.
	 * @param mapName Name of map.
	 * @return Populated Map object.
	 * @throws MapParseException If data could not be parsed as XML.
	 */
	public static Map parseXml(final String data, final String mapName) throws MapParseException
	{
		final Map map = new Map(mapName);
		final KXmlParser parser = new KXmlParser();

		// Null data throws NullPointerException, which is not wrapped in MapParseException.
		try
		{
			// Initialise parser to read the UTF-8 bytes of the received data.
			parser.setInput(new ByteArrayInputStream(data.getBytes("UTF-8")), "UTF-8");

			// Loop for whole document, populating an internal hashtable from specified element.
			int iEvent;
			do
			{
				iEvent = parser.next();

				if (iEvent == XmlPullParser.START_TAG)
				{
					final String elementName = parser.getName();
					
					// Every start tag, not only the root, must match mapName ignoring case, or
					// parsing fails. Attributes of all such elements go into one map.
					if (!elementName.equalsIgnoreCase(mapName))
					{
						throw new MapParseException("Expected XML element: \""+mapName+"\", found: \""+elementName+"\".");
					}

					for (int i = 0; i < parser.getAttributeCount(); i++)
					{
						map.put(new Text(parser.getAttributeName(i)), new Text(parser.getAttributeValue(i)));
					}
				}
			}
			while (iEvent != XmlPullParser.END_DOCUMENT);
		}
		catch (XmlPullParserException ex)
		{
			throw new MapParseException(ex);
		}
		catch (IOException ex)
		{
			throw new MapParseException(ex);
		}
		
		return map;
	}
	
	/**
	 * Makes a new key rather than altering the caller's Text.
	 */
	private static Text toLowerCase(final Text key)
	{
		return new Text(key.getValue().toLowerCase());
	}
	
	/**
	 * @return View of Map as a Hashtable-class.
	 */
	public Hashtable asHashtable()
	{
		// This is the live table, not a copy, and its keys are already lower-cased.
		return this.map;
	}
	
	/**
	 * @see DataType.compareTo()
	 */
	public int compareTo(final DataType obj)
	{
		throw new IllegalStateException("Cannot compare Map objects.");
	}
	
	public boolean containsKey(final Text key)
	{
		return this.map.containsKey(toLowerCase(key));
	}
	
	public Text get(final Text key)
	{
		final Object obj = this.map.get(toLowerCase(key));
		// A missing key and an empty value both return Text.EMPTY.
		return obj != null ? (Text)obj : Text.EMPTY;
	}
	
	/**
	 * @see DataType.getCode()
	 */
	public int getCode()
	{
		return 8;
	}
	
	public void put(final Text key, final Text value)
	{
		this.map.put(toLowerCase(key), value);
	}
	
	public String toString()
	{		
		final StringBuffer sb = new StringBuffer(1024);
		
		// Format map as a single XML element with one attribute per entry.
		sb.append("<");
		sb.append(this.name);
		
		final Enumeration e = this.map.keys();
		
		while (e.hasMoreElements())
		{
			final Text k = (Text)e.nextElement();
			final Text v = (Text)this.map.get(k);
			final String key = k.getValue();
			final String value = v.getValue();
			
			sb.append(" ");
			// Keys are written lower-cased and unescaped, as stored.
			sb.append(key);
			sb.append("=\"");
			sb.append(Utils.encode(value));
			sb.append("\"");
		}
		
		sb.append("/>");
		
		return sb.toString();
	}
}
