/*
 * Data holder that pairs a catch-up provider name with its URL.
 */
package com.im.model;

public class Catchup {
    public String Provider;
    public String Url;
}
