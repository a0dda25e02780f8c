/*
 * An immutable pair of a friend's Facebook id and name, built by P.getFacebookJSONAsArr in the
 * order of the stored JSON.
 */
package com.netcompss.helpme.friends_locator;

/**
 * One of the user's Facebook friends.
 */
public class FacebookUserSelectedStruct {
    public final String facebookId;
    public final String name;

    public FacebookUserSelectedStruct(String facebookId, String name) {
        this.facebookId = facebookId;
        this.name = name;
    }
}
