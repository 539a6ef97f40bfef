/*
 * Data holder that pairs a property name with its validation error message.
 */
package com.im.model;

public class ValidationFailure {
    public  String PropertyName;
    public String ErrorMessage;
}
