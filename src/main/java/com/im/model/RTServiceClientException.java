/*
 * Checked exception that carries error messages, validation failures and its own Message field.
 */
package com.im.model;

import java.util.List;

public class RTServiceClientException extends Exception {
    public List<String> ErrorMessages;
    public List<ValidationFailure> ValidationFailures;
    public String Message;
}
