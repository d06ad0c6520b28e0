// Stand-in for Adjust's AdjustAttribution (adjust-android 4.x): the device's Adjust id.
package com.adjust.sdk;

public class AdjustAttribution {
    /**
     * Only adid here; Adjust's attribution also carries tracker, network and campaign.
     */
    public String adid;
}
