/*
 * Fixed apart from checked: the constructor sets the message fields once and the getters expose
 * them, while the list toggles checked.
 */
package model;

/**
 * One voice or picture message of a device, as the voice screen lists it. Status "1" is a voice
 * message, anything else a picture; the path is the URL of its file.
 */
public class VoiceItem {
    private String id;
    /**
     * Kept as the server's text, so it must be compared with the string "1", not a number.
     */
    private String status;
    /**
     * Taken from the reply's isSent flag.
     */
    private boolean sent;
    private String title;
    private String detail;
    private String path;
    /** Ticked in the list's edit mode. */
    public boolean checked;

    /**
     * Argument order matches VoiceComm's parsing: id, status, isSent, title, detail, path.
     */
    public VoiceItem(String id, String status, boolean sent, String title, String detail, String path) {
        this.id = id;
        this.status = status;
        this.sent = sent;
        this.title = title;
        this.detail = detail;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isSent() {
        return sent;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public String getPath() {
        return path;
    }
}
