package com.netcompss.helpme.friends_locator;

/**
 * A friend's name and latest location ("lat,lng,provider", or null when none is known).
 */
public class FriendLocationInformation {
    public final String name;
    public final String location;

    public FriendLocationInformation(String name, String location) {
        this.name = name;
        this.location = location;
    }
}
