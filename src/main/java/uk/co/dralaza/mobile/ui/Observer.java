package uk.co.dralaza.mobile.ui;

/**
 * Observer interface : To implement in the Observer class.
 * To observe the Observable data source and get notify when
 * there is change in the Observable data source.
 *
 */
public interface Observer {
    
    /**
     * Called to notify the Observer about Observable data changes.
     * @param obj The host Observable object.
     * @param o An argument passed with the notification.
     */
    void update(Observable obj, Object o);
    
    /**
     * Lite version of update for Observer to save on reconstructing screen. 
     * @param obj The host Observable object.
     * @param o An argument passed with the notification.
     */
    void updateLite(Observable obj, Object o);
    
}
