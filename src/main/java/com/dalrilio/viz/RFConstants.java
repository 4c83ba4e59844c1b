package com.dalrilio.viz;

/**
 * Widget names that RFObjectFactory matches besides its literal ones.
 */
public class RFConstants {
    public static final String RF_AD_WIDGET = "RFAdWidget";
    public static final String VANILLA_AD_WIDGET = "Ad";
    public static final String VANILLA_VIEW = "View";
    public static final String ELEMENT = "Element";
}
