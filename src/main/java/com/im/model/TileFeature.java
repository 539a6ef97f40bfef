/*
 * Tile variant that adds a full-view Behaviour alongside the inline one it inherits.
 */
package com.im.model;

public class TileFeature extends Tile {
    public TileDTO.Behaviour Full;
}
