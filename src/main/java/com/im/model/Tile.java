/*
 * Tile ready for display, with text, a number, a hero flag, an image and an inline
 * TileDTO.Behaviour.
 */
package com.im.model;

public class Tile {

    public String Title;
    public String Subtitle;
    public String Label;
    public TileDTO.Behaviour Inline;
    public int Number;
    public boolean IsHero;
    public String ImageUrl;
}
