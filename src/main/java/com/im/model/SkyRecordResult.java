/*
 * Data holder for the result of a record request: an integer status and a redirect string.
 */
package com.im.model;

public class SkyRecordResult {
    public int status;
    public String redirect;
}
