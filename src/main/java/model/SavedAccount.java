/*
 * Plain holder that AccountHistory stores as one JSON object per login.
 */
package model;

/** A login kept for Login's drop-down: the typed name and password, and the tab ("0" device, "1" account). */
public class SavedAccount {
    public String name;
    public String password;
    public String type;
}
