/*
 * Session state: auth token, watchlist ids, the member and their preferences.
 */
package com.im.model;

import java.util.List;

public class UserContext {
    public String AuthToken;
    public String WatchlistId;
    public List<WatchlistId> FollowedWatchlistIds;
    public Member Member;
    public UserPreferences UserPreferences;

    /**
     * True only for a non-null, non-empty auth token.
     */
    public boolean IsRegistered(){
        return (AuthToken == null || AuthToken.isEmpty()) ? false : true;
    }
}
