package com.elrorio.inet.ftp;

import java.text.ParseException;
import java.util.Date;

/**
 * One entry of a remote directory listing, as its parser read it from
 * the listing line.
 */
public class FtpFile {

    private String path;
    private String line;
    private FtpFileParser parser;
    private String filename;
    private String permission = "";
    private String owner;
    private String group;
    private String filesize;
    private String date;
    private String time;
    private String linkTarget;
    private boolean directory;
    private int style;

    public FtpFile(String path, String line, FtpFileParser parser) {
        this.path = path;
        this.line = line;
        this.parser = parser;
    }

    /** The remote folder of the entry ("" for the listed one). */
    public String getPath() {
        return path;
    }

    /** The listing line the entry was read from. */
    public String getLine() {
        return line;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFilesize() {
        return filesize;
    }

    public void setFilesize(String filesize) {
        this.filesize = filesize;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }

    /** Set by the parser, or read from a leading 'd' in a Unix permission string. */
    public boolean isDirectory() {
        return directory || permission != null && permission.startsWith("d");
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    /** The listing style the entry came from (0 Unix, 1 NT). */
    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /** The entry's date and time, read by its parser. */
    public Date getDateTime() throws ParseException {
        return parser.getDateTime(this);
    }

    public String toString() {
        return filename;
    }
}
