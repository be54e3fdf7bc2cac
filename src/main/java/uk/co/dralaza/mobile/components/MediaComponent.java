package uk.co.dralaza.mobile.components;

/**
 * Interface for media components.
 * 
 */
public interface MediaComponent {
    
    /**
     * Returns the string representation of a media component ID property.
     * @return The ID property as string.
     */
    public String getId();
    
    /**
     * Returns the integer representation of id property
     * @return Integer value of the ID
     */
    public int getIdInt();
    
    /**
     * Returns the media unique ID.
     * @return The media unique ID.
     */
    public String getMuid();
    
    /**
     * Sets the unique ID.
     * @param muid The unique ID to set.
     */
    public void setMuid(String muid);
}
