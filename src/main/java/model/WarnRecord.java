/*
 * Public fields for list binding; getId exposes the id to code that expects a getter.
 */
package model;

/** One alarm message of a GetWarnList page, as the message lists show and select it. */
public class WarnRecord {
    public int id;
    public String createDate;
    public String name;
    public String warn;
    /**
     * checked and read start false until the list code sets them.
     */
    public boolean checked;
    public boolean read;

    public int getId() {
        return id;
    }
}
