/*
 * Data holder with an author, quote, text, image, float rating and trailer URL.
 */
package com.im.model;

public class Choice {
    public String Author;
    public String Quote;
    public String Text;
    public String Image;
    public float Rating;
    public String TrailerUrl;
}
