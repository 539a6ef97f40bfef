/*
 * Minimal form checks: a non-empty name, an email containing "@" and no space (so "a@b" passes),
 * and a password of at least six characters. Null fails all three.
 */
package com.im.serviceclient;

public class Validation {
    public static boolean Name(String name) {
        return name != null && name.length() > 0;
    }

    public static boolean Email(String email) {
        return email != null && email.contains("@") && !email.contains(" ");
    }

    public static boolean Password(String password) {
        return password != null && password.length() >= 6;
    }
}
