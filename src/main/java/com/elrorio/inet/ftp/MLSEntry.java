/*
 * Holds one MLST/MLSD entry, with typed fields for the standard facts, a map for any other fact,
 * and nested classes for the type and perm facts. Every field except the pathname and the map
 * starts as null, or false inside Permissions, and is filled only through its setter, so a null
 * getter result means the fact was never set. MLSDParser reads the pathname, size, type and
 * modification date.
 */
package com.elrorio.inet.ftp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One entry of an MLST/MLSD reply (RFC 3659): the pathname and its facts.
 *
 * @see MLSEntryAssembler
 */
public class MLSEntry {

    private String pathname;
    /**
     * A Long rather than a long, so a missing size fact is null instead of 0; MLSDParser copies it
     * only when it is non-null.
     */
    private Long size;
    /**
     * The only date MLSDParser copies, formatting it as GMT.
     */
    private Date lastModificationDate;
    private Date creationDate;
    /**
     * null when no type fact was set; MLSDParser then marks the entry as not a folder.
     */
    private Type type;
    private String uniqueId;
    /**
     * null when no perm fact was set, which differs from a Permissions object with every flag
     * false.
     */
    private Permissions permissions;
    private String language;
    private String mediaType;
    private String charset;
    /**
     * Keyed by fact name; a second value for the same name replaces the first, as HashMap.put
     * does.
     */
    private Map additionalFacts = new HashMap();

    public MLSEntry(String pathname) {
        this.pathname = pathname;
    }

    public String getPathname() {
        return pathname;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Date getLastModificationDate() {
        return lastModificationDate;
    }

    public void setLastModificationDate(Date date) {
        lastModificationDate = date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date date) {
        creationDate = date;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Permissions getPermissions() {
        return permissions;
    }

    public void setPermissions(Permissions permissions) {
        this.permissions = permissions;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /** The facts that have no field of their own, by name. */
    public Map getAdditionalFacts() {
        // Returns the live map, not a copy, so changes made through it show in the entry.
        return additionalFacts;
    }

    public void setAdditionalFact(String name, String value) {
        additionalFacts.put(name, value);
    }

    /** The type fact: file, cdir, pdir, dir, or an OS-specific OS.name=value type. */
    public static class Type {

        /**
         * The four standard types share an empty osName; Type does not override equals, so these
         * instances must be compared by reference, as MLSDParser does.
         */
        public static final Type FILE = new Type("", "file");
        public static final Type CURRENT_DIRECTORY = new Type("", "cdir");
        public static final Type PARENT_DIRECTORY = new Type("", "pdir");
        public static final Type DIRECTORY = new Type("", "dir");

        private String osName;
        private String name;

        /**
         * Public so that OS-specific types can be built with their OS name in osName; a Type built
         * here is never == to one of the four constants, even with the same names.
         */
        public Type(String osName, String name) {
            this.osName = osName;
            this.name = name;
        }

        public String getOsName() {
            return osName;
        }

        public String getName() {
            return name;
        }
    }

    /** The perm fact: what the user may do with the entry. */
    public static class Permissions {

        /**
         * Each flag starts false, so an entry allows nothing until its setters are called.
         */
        private boolean fileAppending;
        private boolean fileCreation;
        private boolean deletion;
        private boolean directoryEntering;
        private boolean renaming;
        private boolean listing;
        private boolean directoryCreation;
        private boolean directoryPurging;
        private boolean fileReading;
        private boolean fileWriting;

        public boolean isFileAppendingAllowed() {
            return fileAppending;
        }

        public void setFileAppendingAllowed(boolean allowed) {
            fileAppending = allowed;
        }

        public boolean isFileCreationAllowed() {
            return fileCreation;
        }

        public void setFileCreationAllowed(boolean allowed) {
            fileCreation = allowed;
        }

        public boolean isDeletionAllowed() {
            return deletion;
        }

        public void setDeletionAllowed(boolean allowed) {
            deletion = allowed;
        }

        public boolean isDirectoryEnteringAllowed() {
            return directoryEntering;
        }

        public void setDirectoryEnteringAllowed(boolean allowed) {
            directoryEntering = allowed;
        }

        public boolean isRenamingAllowed() {
            return renaming;
        }

        public void setRenamingAllowed(boolean allowed) {
            renaming = allowed;
        }

        public boolean isListingAllowed() {
            return listing;
        }

        public void setListingAllowed(boolean allowed) {
            listing = allowed;
        }

        public boolean isDirectoryCreationAllowed() {
            return directoryCreation;
        }

        public void setDirectoryCreationAllowed(boolean allowed) {
            directoryCreation = allowed;
        }

        public boolean isDirectoryPurgingAllowed() {
            return directoryPurging;
        }

        public void setDirectoryPurgingAllowed(boolean allowed) {
            directoryPurging = allowed;
        }

        public boolean isFileReadingAllowed() {
            return fileReading;
        }

        public void setFileReadingAllowed(boolean allowed) {
            fileReading = allowed;
        }

        public boolean isFileWritingAllowed() {
            return fileWriting;
        }

        public void setFileWritingAllowed(boolean allowed) {
            fileWriting = allowed;
        }
    }
}
