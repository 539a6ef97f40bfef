/*
 * User settings: TV and radio channel lists, a platform and two region names.
 */
package com.im.model;

import java.util.List;

public class UserPreferences {
    public List<Channel> TvChannels;
    public List<Channel> RadioChannels;
    public Platform Platform;
    public String ItvRegion;
    public String BbcRegion;
}
