package com.appyet.data;

/**
 * A module of the app; the forum module reads the forum at its address.
 */
public class Module {
    public long id;
    public String name;
    public String address;
}
