/*
 * Data holder with only a region name; Regions groups these in arrays.
 */
package com.im.model;

public class Region {
    public String Name;
}
