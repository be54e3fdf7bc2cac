/*
 * Fixed set of two named screen identifiers. The private constructor prevents other instances, so
 * values can be compared by identity, and toString returns the name given at construction.
 */
package uk.co.dralaza.mobile.workmobile;

public final class CustomScreen 
{	
	/////////////////////////////////////////////////////////
	// Constants
	
	public static final CustomScreen FULL_LIBRARY = new CustomScreen("FULL_LIBRARY");
	
	public static final CustomScreen FORM_SPECIFIC_LIBRARY = new CustomScreen("FORM_SPECIFIC_LIBRARY");
	
	/////////////////////////////////////////////////////////
	// Members
	
	private final String name;
	
	/////////////////////////////////////////////////////////
	// Constructors
	
	private CustomScreen(String name)
	{
		this.name = name;
	}
	
	/////////////////////////////////////////////////////////
	// Interface methods
	
	public String toString()
	{
		return this.name;
	}
}
