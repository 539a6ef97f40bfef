/*
 * Data holder for an account: id, display name, email, admin flag and join date as text.
 */
package com.im.model;

public class Member {
    public String MemberId;
    public String DisplayName;
    public String EmailAddress;
    public boolean Admin;
    public String JoinDate;
}
