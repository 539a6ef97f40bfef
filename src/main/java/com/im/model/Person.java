/*
 * Data holder for a crew entry: name, role and character.
 */
package com.im.model;

public class Person {
    public String Name;
    public String Role;
    public String Character;
}
