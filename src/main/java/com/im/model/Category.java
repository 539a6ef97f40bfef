/*
 * Data holder for one homepage section, with its title and layout switches, wheel styling and
 * colours, and its tiles kept both as TileDTO entries in WireTiles and as Tile entries in Tiles.
 */
package com.im.model;

import java.util.List;

public class Category {
    public int Type;
    public int SubscriptionVisibility;
    public String Title;
    public String TitleMarkup;
    public boolean HasHeadlineFirst;
    public boolean HasSubtextFirst;
    public boolean HasNumbering;
    public String VisibleTo;
    public String WheelIconUrl;
    public String WheelTextColour;
    public int WheelTextFontSize;
    public String PrimaryColour;
    public String SecondaryColour;
    public List<TileDTO> WireTiles;
    public List<Tile> Tiles;
}
