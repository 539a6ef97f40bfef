/*
 * Data holder with only a platform name; UserPreferences holds one.
 */
package com.im.model;

public class Platform {
    public String Name;
}
