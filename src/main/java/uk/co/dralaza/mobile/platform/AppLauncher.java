package uk.co.dralaza.mobile.platform;

import uk.co.dralaza.mobile.ui.MediaData;

/**
 * Abstract presentation layer interface for opening media items.
 * 
 */

public abstract class 
AppLauncher
{
	/**
	 * Open media item.
	 * 
	 * @param mediaItem  Media item to launch
	 */
	abstract public void 
	open(final MediaData mediaItem);
}
