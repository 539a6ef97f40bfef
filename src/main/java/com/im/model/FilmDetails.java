/*
 * Data holder for film facts: year, review and its author, star rating, country, running time and
 * certificate.
 */
package com.im.model;

public class FilmDetails {
    public int Year;
    public String Review;
    public String ReviewAuthor;
    public int StarRating;
    public String CountryOfOrigin;
    public int RunningTime;
    public String Certificate;
}
