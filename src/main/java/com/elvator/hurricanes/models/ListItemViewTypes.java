/*
 * Integer view-type tags that list item models pass to their base constructor.
 */
package com.elvator.hurricanes.models;

public class ListItemViewTypes {
    public static final int THREAT_METER = 0;
    public static final int COUNTDOWN_VIEW = 1;
    public static final int NO_THREAT_VIEW = 2;
    public static final int THREAT_TEXT_VIEW = 3;
    public static final int IMAGE_BUTTON_VIEW = 4;
    public static final int MAP_VIEW = 5;
    
    /**
     * One more than the highest tag, 5, giving six.
     */
    public static final int VIEW_TYPES_COUNT = 6;
}
