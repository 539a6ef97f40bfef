/*
 * Data holder with two arrays of Region, one for each field.
 */
package com.im.model;

public class Regions {
    public Region[] bbc;
    public Region[] itv;
}
