package com.im.serviceclient;

import java.util.UUID;

/**
 * Contains functionality for generating a new, anonymous ID.
 */
public class AnonymousIdGenerator {

    /**
     * Generates a new, anonymous ID.
     */
    public static String GenerateID() {
        UUID uniqueKey = UUID.randomUUID();
        // The result is "anon" plus the 36-character UUID text, 40 characters in all.
        String id = "anon"+uniqueKey.toString();
        return id;
    }
}
