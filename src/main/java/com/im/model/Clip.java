/*
 * Data holder that wraps a single URI string for a clip.
 */
package com.im.model;

public class Clip {
    public String Uri;
}
