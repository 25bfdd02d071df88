/*
 * Carries a list command's text, an optional description and an optional longer introduction for
 * the list: the text is shown, the description goes beneath it, and speech reads all three joined
 * by commas.
 */
package com.elvator.common;

/**
 * A list command: its string id doubles as its command id; cmdDes is shown under it.
 */
public class CommandListItem extends ListItem {
    public int cmdStrId;
    private String cmdText;
    public String cmdDes;
    public String detailedIntro;

    public CommandListItem() {
    }

    public CommandListItem(int cmdStrId, String cmdText) {
        this(cmdStrId, cmdText, null);
    }

    public CommandListItem(int cmdStrId, String cmdText, String cmdDes) {
        this.cmdStrId = cmdStrId;
        this.cmdText = cmdText;
        this.cmdDes = cmdDes;
    }

    @Override
    protected String getItem() {
        return cmdText;
    }

    @Override
    protected String getDescription() {
        return cmdDes == null ? "" : cmdDes;
    }

    @Override
    protected String getSpeakString() {
        // Null or empty parts are skipped: text Open with description Opens a page and no intro
        // speaks "Open, Opens a page".
        StringBuilder sb = new StringBuilder(cmdText == null ? "" : cmdText);
        if (cmdDes != null && cmdDes.length() > 0) {
            sb.append(", ").append(cmdDes);
        }
        if (detailedIntro != null && detailedIntro.length() > 0) {
            sb.append(", ").append(detailedIntro);
        }
        return sb.toString();
    }
}
