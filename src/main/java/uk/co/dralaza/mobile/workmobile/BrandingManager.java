/*
 * Resolves branding images, texts and boolean options by setting type id, preferring custom values
 * from the stored branding record over defaults. Each setting constant's constructor writes its
 * default into the static defaultSettings, and image types also register in imageLookup by id. Per
 * instance, settings holds the custom values, and muidLookup maps each custom image MUID back to
 * its image type so its required size can be answered. loadCustomSettings rebuilds both from the
 * store and saveCustomSettings writes settings back. Subclasses load the actual images and run
 * initImages once per process, on first construction.
 */
package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.HashSet;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.dataaccess.DataAccess;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.MediaManager;

public abstract class BrandingManager
{		
	/////////////////////////////////////////////////////
	// Type definitions
	
	public static final class BrandingSettingsLookup
	{
		//////////////////////////////////////////////
		// Members
		
		private final Hashtable lookup = new Hashtable();
		
		//////////////////////////////////////////////
		// Constructors
		
		private BrandingSettingsLookup()
		{
			
		}
		
		//////////////////////////////////////////////
		// Interface methods
		
		public void clear()
		{
			lookup.clear();
		}
		
		public boolean containsKey(Integer key)
		{
			return lookup.containsKey(key);
		}
		
		public Enumeration elements()
		{
			return lookup.elements();
		}
		
		public String get(Integer key)
		{
			// Returns null when no value is stored for the key; callers use this to fall back to
			// defaults.
			return (String)lookup.get(key);
		}
		
		public Enumeration keys()
		{
			return lookup.keys();
		}
		
		public void put(Integer key, String value)
		{
			lookup.put(key, value);
		}
		
		public int size()
		{
			return lookup.size();
		}
	}
	
	/**
	 * Constructing any subtype stores its default value in defaultSettings under typeId, so a
	 * setting has a default as soon as its constant exists.
	 */
	private static abstract class BrandingSettingType
	{
		//////////////////////////////////////////////
		// Members
		
		final Integer typeId;
		
		//////////////////////////////////////////////
		// Constructors
		
		private BrandingSettingType(int typeId_, String defaultValue)
		{			
			typeId = new Integer(typeId_);
			defaultSettings.put(typeId, defaultValue);
		}
	}
	
	/**
	 * Stored as the strings true and false; getBrandedOption reads any other value as false.
	 */
	protected static final class BooleanBrandingSettingType extends BrandingSettingType
	{
		//////////////////////////////////////////////
		// Constants
		
		private static final String VALUE_TRUE = "true";
		
		private static final String VALUE_FALSE = "false";
		
		//////////////////////////////////////////////
		// Constructors
		
		private BooleanBrandingSettingType(int typeId, boolean defaultValue)
		{
			super(typeId, defaultValue ? VALUE_TRUE : VALUE_FALSE);
		}
	}

	
	/**
	 * The default value is a MUID; width and height are the size required for this image, reported
	 * per MUID by getRequiredMuidWidth and getRequiredMuidHeight.
	 */
	public static final class ImageBrandingSettingType extends BrandingSettingType
	{
		//////////////////////////////////////
		// Members
		
		private int width;

		private int height;
		
		//////////////////////////////////////
		// Constructors
		
		private ImageBrandingSettingType(int id, String muid, int width, int height)
		{
			super(id, muid);
			
			this.width = width;
			this.height = height;
			// Registering here lets addCustomSetting and loadCustomSettings recognise this id as
			// an image setting.
			imageLookup.put(typeId, this);
		}
	}
	
	/**
	 * The default value is a text key resolved through Application.getText, while custom values
	 * are returned verbatim.
	 */
	public static final class TextBrandingSettingType extends BrandingSettingType
	{
		/////////////////////////////////////////
		// Constructors
		
		private TextBrandingSettingType(int typeId, String key)
		{
			super(typeId, key);
		}
	}

	/////////////////////////////////////////////////////
	// Class members
	
	protected static final void registerImageSetting(ImageBrandingSettingType type, String value, int width, int height)
	{
		// Overwrites the static default and size, which every manager shares, not just this
		// instance.
		defaultSettings.put(type.typeId, value);
		
		type.width = width;
		type.height = height;
	}
		
	/**
	 * These maps must be declared before the setting constants below: static initialisers run in
	 * textual order, and the constants' constructors write into these maps.
	 */
	private static final Hashtable imageLookup = new Hashtable();
	
	private static final BrandingSettingsLookup defaultSettings = new BrandingSettingsLookup();
	
	/**
	 * Static, so initImages runs only for the first manager constructed in the process.
	 */
	private static boolean imagesInitialised;
	
	/////////////////////////////////////////////////////
	// MUID settings
	
	public static final ImageBrandingSettingType IMAGE_MENU_HEADER = new ImageBrandingSettingType(0, "", 0, 0);
	
	/////////////////////////////////////////////////////
	// Text settings
	
	public static final TextBrandingSettingType TEXT_PRODUCT_NAME = new TextBrandingSettingType(1, "BRAND_NAME");
	
	public static final TextBrandingSettingType TEXT_SUPPORT_EMAIL = new TextBrandingSettingType(2, "BRAND_EMAIL_SUPPORT");
	
	public static final TextBrandingSettingType TEXT_VENDOR = new TextBrandingSettingType(3, "BRAND_VENDOR");
	
	public static final TextBrandingSettingType TEXT_HEADER_NAME = new TextBrandingSettingType(4, "BRAND_HEADER_NAME");
	
	public static final TextBrandingSettingType TEXT_HEADER_SUB = new TextBrandingSettingType(5, "BRAND_HEADER_SUB");
	
	public static final TextBrandingSettingType TEXT_PORTAL = new TextBrandingSettingType(6, "BRAND_PORTAL");
		
	/////////////////////////////////////////////////////
	// Instance members
	
	private final BrandingSettingsLookup settings = new BrandingSettingsLookup();
	
	/**
	 * Maps custom image MUIDs to their ImageBrandingSettingType; default MUIDs are not entered.
	 */
	private final Hashtable muidLookup = new Hashtable();
	
	private boolean inboxGridViewEnabled;
		
	/////////////////////////////////////////////////////
	// Constructors
	
	public BrandingManager(MediaManager mediaManager)
	{
		this.mediaManager = mediaManager;
		
		if(!imagesInitialised)
		{
			initImages();
			imagesInitialised = true;
		}		
	}
	
	/////////////////////////////////////////////////////
	// Abstract methods
	
	protected abstract void initImages();
	
	protected abstract Object loadCustomImage(String muid);
	
	protected abstract Object loadDefaultImage(String muid);
	
	/////////////////////////////////////////////////////
	// Interface methods
	
	public void addCustomSetting(int typeId, String muid)
	{
		Integer key = new Integer(typeId);
		
		settings.put(key, muid);
		
		// Only image type ids get a MUID entry, so text or boolean values are never treated as
		// MUIDs for sizing.
		if(imageLookup.containsKey(key))
		{
			muidLookup.put(muid, imageLookup.get(key));
		}
	}
	
	public Object getBrandedImage(ImageBrandingSettingType type)
	{
		Object image = null;
		// A custom MUID is used only if the media manager holds its data and loadCustomImage
		// returns an image; otherwise the default MUID is tried.
		String muid = settings.get(type.typeId);
		
		if(muid != null)
		{
			if(mediaManager.hasData(muid))
			{
				image = loadCustomImage(muid);				
			}
			
			if(image == null)
			{
				Application.log(500, "Custom branded image for setting type \"" + type.typeId + "\" not available for use. MUID: \"" + muid + "\"", null);
			}
		}
		if(image == null)
		{
			// A missing default is a setup error, so this throws rather than returning null.
			if((muid = defaultSettings.get(type.typeId)) == null)
			{
				throw new IllegalStateException("Default branded image not initialised" + "for setting type: \"" + type.typeId + "\"");
			}
			
			image = loadDefaultImage(muid);
			
			// The result can still be null when the default image also fails to load, so callers
			// must handle it.
			if(image == null)
			{
				Application.log(1000, "Failed to load either custom or default branded image for setting type: \"" + type.typeId + "\"", null);
			}
		}
		
		return image;
	}
	
	public boolean getBrandedOption(BooleanBrandingSettingType type)
	{
		String muid = settings.get(type.typeId);
		
		if(muid == null) muid = defaultSettings.get(type.typeId);
		
		// The comparison ignores case: "TRUE" gives true and "yes" gives false.
		boolean result = muid.equalsIgnoreCase(BooleanBrandingSettingType.VALUE_TRUE) ? true : false;
		
		return result;
	}
	
	public String getBrandedText(TextBrandingSettingType type)
	{
		String result;
		
		if((result = settings.get(type.typeId)) == null)
		{
			// Example: with no custom product name, TEXT_PRODUCT_NAME yields
			// Application.getText("BRAND_NAME").
			result = Application.getText(defaultSettings.get(type.typeId));
		}
		
		return result;
	}
	
	public int getRequiredMuidHeight(String muid)
	{
		int result = 0;
		ImageBrandingSettingType setting = (ImageBrandingSettingType)muidLookup.get(muid);
		
		// Unknown MUIDs, including default ones, yield 0 and a log entry.
		if(setting != null)
		{
			result = setting.height;
		}
		else
		{
			Application.log(900, "Requested height for unknown MUID: \"" + muid + "\"", null);
		}
		
		return result;
	}
	
	public int getRequiredMuidWidth(String muid)
	{
		int result = 0;
		ImageBrandingSettingType setting = (ImageBrandingSettingType)muidLookup.get(muid);
		
		// Same lookup as the height; unknown MUIDs give 0.
		if(setting != null)
		{
			result = setting.width;
		}
		else
		{
			Application.log(900, "Requested width for unknown MUID: \"" + muid + "\"", null);
		}
		
		return result;
	}
	
	public HashSet getRequiredMuids()
	{
		HashSet result = new HashSet();
		Enumeration iterator = imageLookup.keys();
		
		while(iterator.hasMoreElements())
		{
			Integer key = (Integer)iterator.nextElement();
			
			// Only image types with a custom value contribute, and the set collapses MUIDs shared
			// by several types.
			if(settings.containsKey(key))
			{
				result.add(settings.get(key));
			}
		}
		
		return result;
	}
	
	public boolean hasForgotPassword()
	{
		// Each of these features is on only when its text resource is non-empty.
		return Application.getText("APP_FORGOT_PASSWORD").length() > 0; 
	}
	
	public boolean hasRememberMe()
	{
		return Application.getText("APP_LOGON_REMEMBER_ME").length() > 0; 
	}
	
	public boolean hasTrialMode()
	{
		// Trial mode also requires the product name text to equal the fixed name compared here.
		return Application.getText("BRAND_NAME").equals("WorkMobile")
			&& Application.getText("APP_LOGON_TRIAL_MODE").length() > 0;
	}
	
	public boolean isInboxGridViewEnabled()
	{
		return inboxGridViewEnabled;
	}
	
	public void loadCustomSettings()
	{		
		// Cleared first, so when no record is read every getter falls back to the defaults.
		settings.clear();
		muidLookup.clear();
		
		BrandingDataAccess da = (BrandingDataAccess)BrandingDataAccess.get();
		
		try
		{
			da.open();
			
			try
			{
				Enumeration enumeration = da.retrieve();
				Enumeration iterator;
				
				if(enumeration.hasMoreElements())
				{
					//expect only one...
					BrandingDataObject bdo = (BrandingDataObject)enumeration.nextElement();
					
					bdo.initLookup(settings);
					
					iterator = settings.keys();
					
					while(iterator.hasMoreElements())
					{
						Integer key = (Integer)iterator.nextElement();
						
						if(imageLookup.containsKey(key))
						{
							muidLookup.put(settings.get(key), imageLookup.get(key));
						}
					}
				}
			}
			finally
			{
				// Closed even when reading throws; both exception kinds are then logged and the
				// store is repaired.
				da.close();
			}
		}
		catch(DataAccessException ex)
		{
			Application.log(900, "There was a problem loading custom branding data. Repairing...", ex);
			da.repair();
		}
		catch(DataAccess.DataAccessRuntimeException ex) {
		  Application.log(900, "There was a problem loading custom branding data. Repairing...", ex);
		  da.repair();
		}
	}
	
	public void saveCustomSettings()
	{
		BrandingDataAccess da = (BrandingDataAccess)BrandingDataAccess.get();
		
		try
		{
			da.open();
			
			try
			{
				Enumeration enumeration = da.retrieve();
				BrandingDataObject bdo;
				
				// An existing record is updated in place; otherwise an empty one is saved first,
				// then filled from settings by initFromLookup.
				if(enumeration.hasMoreElements())
				{
					//expect only one - pre-existing
					bdo = (BrandingDataObject)enumeration.nextElement();
				}
				else
				{
					//no existing values
					bdo = new BrandingDataObject();
					da.save(bdo);
				}
								
				bdo.initFromLookup(settings);
			}
			finally
			{
				da.close();
			}
		}
		catch(DataAccessException ex)
		{
			Application.log(900, "There was a problem saving custom branding data. Repairing...", ex);
			da.repair();
		}
		catch(DataAccess.DataAccessRuntimeException ex) {
		  Application.log(900, "There was a problem saving custom branding data. Repairing...", ex);
		  da.repair();
		}
	}
	
	public void setInboxGridViewEnabled(boolean value)
	{
		inboxGridViewEnabled = value;
	}
	
	/////////////////////////////////////////////////////
	// Members
	
	private final MediaManager mediaManager;


}
