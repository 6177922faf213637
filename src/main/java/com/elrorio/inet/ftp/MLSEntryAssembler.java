/*
 * Converts an MLSEntry to a single text line and parses such a line back into an MLSEntry.
 * storeEntry writes each non-null standard fact as key=value in a fixed order, then the extra
 * facts, then a space and the pathname. restoreEntry splits at the first space, splits the fact
 * list, and matches each key case-insensitively; any key that matches no known name is kept as an
 * additional fact. Dates go through two shared static formatters in UTC, which are only touched
 * inside static synchronized methods. Static initialisers run in textual order, so stringTable is
 * filled before the fact names and formatters that read it.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;
import com.elrorio.util.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Instances hold no fields; every piece of shared state is static, so one assembler can be reused
 * or created freely.
 */
public final class MLSEntryAssembler {

    /**
     * Index 0 is the message when no fact/pathname separator is found; index 1 is the message for
     * a malformed fact, type or date; indexes 2 and 3 are the seconds and milliseconds date
     * patterns.
     */
    private static final String[] stringTable;

    // XOR-decodes the error messages and date patterns
    static {
        String[] tmpStr = new String[4];
        char[] chars = "".toCharArray();
        // buf aliases chars, so each character is rewritten in place and the same array is then
        // wrapped in a String.
        char[] buf = chars;
        int length = chars.length;
        for(int index = 0; length > index; ++index) {
            char current = buf[index];
            byte key;
            // The key repeats every five characters, e.g. index 7 gives 7 % 5 = 2 and so key 10.
            switch(index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
            }
            buf[index] = (char)(current ^ key);
        }
        tmpStr[0] = (new String(buf)).intern();
        chars = "".toCharArray();
        buf = chars;
        length = chars.length;
        for(int index = 0; length > index; ++index) {
            char current = buf[index];
            byte key;
            switch(index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
            }
            buf[index] = (char)(current ^ key);
        }
        tmpStr[1] = (new String(buf)).intern();
        chars = "".toCharArray();
        buf = chars;
        length = chars.length;
        for(int index = 0; length > index; ++index) {
            char current = buf[index];
            byte key;
            switch(index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
            }
            buf[index] = (char)(current ^ key);
        }
        tmpStr[2] = (new String(buf)).intern();
        chars = "".toCharArray();
        buf = chars;
        length = chars.length;
        for(int index = 0; length > index; ++index) {
            char current = buf[index];
            byte key;
            switch(index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
            }
            buf[index] = (char)(current ^ key);
        }
        tmpStr[3] = (new String(buf)).intern();
        // Assigned only after all four entries are built, so the final field is set once.
        stringTable = tmpStr;
    }

    /**
     * These names are written verbatim by storeEntry and compared case-insensitively by
     * restoreEntry.
     */
    private static final String sizeKey = decode("");
    private static final String modifyKey = decode("");
    private static final String createKey = decode("");
    private static final String typeKey = decode("");
    private static final String uniqueIdKey = decode("");
    private static final String permissionsKey = decode("");
    private static final String languageKey = decode("");
    private static final String mediaTypeKey = decode("");
    private static final String charsetKey = decode("");
    /**
     * storeEntry writes these letters in this order, and parsePermissions accepts them in any
     * order.
     */
    private static final char permAppend = 'a';
    private static final char permCreate = 'c';
    private static final char permDelete = 'd';
    private static final char permEnter = 'e';
    private static final char permRename = 'f';
    private static final char permList = 'l';
    private static final char permMakeDir = 'm';
    private static final char permPurge = 'p';
    private static final char permRead = 'r';
    private static final char permWrite = 'w';
    /**
     * restoreEntry splits at the first occurrence, so the pathname may contain spaces but no fact
     * may.
     */
    private static final char factSeparator = ' ';
    private static final char keyValueSeparator = '=';
    private static final String emptyString = "";
    /**
     * SimpleDateFormat keeps mutable parse state, so both formatters are used only by the static
     * synchronized formatDate and parseDate.
     */
    private static final DateFormat secondsDateFormat;
    private static final DateFormat millisDateFormat;

    // XOR-decodes an encoded fact name
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for(int index = 0; index < chars.length; ++index) {
            byte key;
            switch(index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 117;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        return (new String(chars)).intern();
    }

    /**
     * Null properties are skipped, so a missing fact is simply absent from the line rather than
     * written empty.
     */
    public String storeEntry(MLSEntry entry) {
        Checks.checkNotNull(entry);
        StringBuffer buffer = new StringBuffer();
        if(entry.getSize() != null) {
            this.appendFact(sizeKey, entry.getSize().toString(), buffer);
        }

        if(entry.getLastModificationDate() != null) {
            this.appendFact(modifyKey, this.formatDate(entry.getLastModificationDate()), buffer);
        }

        if(entry.getCreationDate() != null) {
            this.appendFact(createKey, this.formatDate(entry.getCreationDate()), buffer);
        }

        if(entry.getType() != null) {
            MLSEntry.Type type = entry.getType();
            // A non-empty OS name is prefixed with '=', e.g. OS name "OS" and name "x" give the
            // value "OS=x"; restoreEntry then splits that fact at its first '=', so the key stays
            // intact and the value keeps "OS=x".
            this.appendFact(typeKey, (type.getOsName().length() > 0?(new StringBuffer()).append(type.getOsName()).append('=').toString():emptyString) + type.getName(), buffer);
        }

        if(entry.getUniqueId() != null) {
            this.appendFact(uniqueIdKey, entry.getUniqueId(), buffer);
        }

        if(entry.getPermissions() != null) {
            MLSEntry.Permissions permissions = entry.getPermissions();
            this.appendFact(permissionsKey, this.formatPermissions(permissions), buffer);
        }

        if(entry.getLanguage() != null) {
            this.appendFact(languageKey, entry.getLanguage(), buffer);
        }

        if(entry.getMediaType() != null) {
            this.appendFact(mediaTypeKey, entry.getMediaType(), buffer);
        }

        if(entry.getCharset() != null) {
            this.appendFact(charsetKey, entry.getCharset(), buffer);
        }

        // Extra facts follow the standard ones in the map's key-set iteration order.
        this.appendAdditionalFacts(entry.getAdditionalFacts(), buffer);
        // One space separates the facts from the pathname; a null pathname is appended by
        // StringBuffer as the text "null".
        buffer.append(factSeparator);
        buffer.append(entry.getPathname());
        return buffer.toString();
    }

    private void appendFact(String key, String value, StringBuffer buffer) {
        // Every fact, including the last one, ends with the same terminator before the space is
        // added.
        buffer.append(key).append(keyValueSeparator).append(value).append("");
    }

    /**
     * keySet is called directly, so the map must not be null; keys and values are cast to String,
     * and any other type throws ClassCastException.
     */
    private void appendAdditionalFacts(Map additionalFacts, StringBuffer buffer) {
        Set keys = additionalFacts.keySet();
        Iterator iterator = keys.iterator();

        while(true) {
            String key;
            String value;
            // The inner loop skips keys whose value is null and returns once the iterator is
            // exhausted.
            do {
                if(!iterator.hasNext()) {
                    return;
                }

                key = (String)iterator.next();
                value = (String)additionalFacts.get(key);
            } while(value == null);

            this.appendFact(key, value, buffer);
        }
    }

    public MLSEntry restoreEntry(String entryStr) {
        Checks.checkNotNull(entryStr);
        // Example: "K=V /a b" has its first space at index 3, giving facts "K=V" and pathname "/a
        // b"; with no space, indexOf returns -1 and the check fails with stringTable[0].
        int factSeparatorIdx = entryStr.indexOf(factSeparator);
        Checks.checkNotLessThan(factSeparatorIdx, 0L, stringTable[0]);
        String factsStr = entryStr.substring(0, factSeparatorIdx);
        String pathname = entryStr.substring(factSeparatorIdx + 1);
        MLSEntry entry = new MLSEntry(pathname);
        String[] facts = Strings.split(factsStr, "", false);
        int i = 0;

        while(i < facts.length) {
            String fact = facts[i];
            // The split is at the first '=', so a value may itself contain '='.
            int idx = fact.indexOf(keyValueSeparator);
            Checks.checkNotLessThan(idx, 0L, stringTable[1]);
            String key = fact.substring(0, idx);
            String value = fact.substring(idx + 1);
            if(sizeKey.equalsIgnoreCase(key)) {
                // A non-numeric size makes the Long constructor throw NumberFormatException.
                entry.setSize(new Long(value));
            } else if(modifyKey.equalsIgnoreCase(key)) {
                entry.setLastModificationDate(this.parseDate(value));
            } else if(createKey.equalsIgnoreCase(key)) {
                entry.setCreationDate(this.parseDate(value));
            } else if(typeKey.equalsIgnoreCase(key)) {
                entry.setType(this.parseType(value));
            } else if(uniqueIdKey.equalsIgnoreCase(key)) {
                entry.setUniqueId(value);
            } else if(permissionsKey.equalsIgnoreCase(key)) {
                // The value is lowercased first, so an upper-case letter such as 'R' still counts
                // as read.
                entry.setPermissions(this.parsePermissions(value.toLowerCase()));
            } else if(languageKey.equalsIgnoreCase(key)) {
                entry.setLanguage(value);
            } else if(mediaTypeKey.equalsIgnoreCase(key)) {
                entry.setMediaType(value);
            } else if(charsetKey.equalsIgnoreCase(key)) {
                entry.setCharset(value);
            } else {
                // Unrecognised keys are kept with their original case.
                entry.setAdditionalFact(key, value);
            }

            ++i;
        }

        return entry;
    }

    private static synchronized String formatDate(Date date) {
        // Whole seconds use the shorter pattern: a time of 2000 gives 2000 % 1000 = 0 and the
        // seconds format, while 1500 gives 500 and the milliseconds format.
        return (date.getTime() % 1000L == 0L?secondsDateFormat:millisDateFormat).format(date);
    }

    /**
     * DateFormat.parse(String) need not consume the whole text, so the order of attempts decides
     * which pattern wins when both could match the start. Milliseconds are tried first; if both
     * attempts fail, an IllegalArgumentException carries stringTable[1].
     */
    private static synchronized Date parseDate(String dateStr) {
        try {
            return millisDateFormat.parse(dateStr);
        } catch (ParseException e) {
            try {
                return secondsDateFormat.parse(dateStr);
            } catch (ParseException e1) {
                throw new IllegalArgumentException(stringTable[1]);
            }
        }
    }

    /**
     * Returns the shared constant for any of the four predefined names, ignoring case. Any other
     * text must contain '=' and is split at the first one, e.g. "OS=x" gives "OS" and "x"; text
     * without '=' fails the check with stringTable[1].
     */
    private MLSEntry.Type parseType(String typeStr) {
        if(MLSEntry.Type.FILE.getName().equalsIgnoreCase(typeStr)) {
            return MLSEntry.Type.FILE;
        }

        if(MLSEntry.Type.CURRENT_DIRECTORY.getName().equalsIgnoreCase(typeStr)) {
            return MLSEntry.Type.CURRENT_DIRECTORY;
        }

        if(MLSEntry.Type.PARENT_DIRECTORY.getName().equalsIgnoreCase(typeStr)) {
            return MLSEntry.Type.PARENT_DIRECTORY;
        }

        if(MLSEntry.Type.DIRECTORY.getName().equalsIgnoreCase(typeStr)) {
            return MLSEntry.Type.DIRECTORY;
        }

        int idx = typeStr.indexOf('=');
        Checks.checkNotLessThan(idx, 0L, stringTable[1]);
        return new MLSEntry.Type(typeStr.substring(0, idx), typeStr.substring(idx + 1));
    }

    private String formatPermissions(MLSEntry.Permissions permissions) {
        // Output order is fixed by the sequence of checks, not by how the flags were set. When no
        // flag is set the result is empty, and the fact is still written.
        StringBuffer buffer = new StringBuffer();
        if(permissions.isFileAppendingAllowed()) {
            buffer.append(permAppend);
        }

        if(permissions.isFileCreationAllowed()) {
            buffer.append(permCreate);
        }

        if(permissions.isDeletionAllowed()) {
            buffer.append(permDelete);
        }

        if(permissions.isDirectoryEnteringAllowed()) {
            buffer.append(permEnter);
        }

        if(permissions.isRenamingAllowed()) {
            buffer.append(permRename);
        }

        if(permissions.isListingAllowed()) {
            buffer.append(permList);
        }

        if(permissions.isDirectoryCreationAllowed()) {
            buffer.append(permMakeDir);
        }

        if(permissions.isDirectoryPurgingAllowed()) {
            buffer.append(permPurge);
        }

        if(permissions.isFileReadingAllowed()) {
            buffer.append(permRead);
        }

        if(permissions.isFileWritingAllowed()) {
            buffer.append(permWrite);
        }

        return buffer.toString();
    }

    private MLSEntry.Permissions parsePermissions(String permissions) {
        MLSEntry.Permissions perms = new MLSEntry.Permissions();
        int i = 0;

        // The checks are independent, so repeated letters are harmless and unknown letters are
        // ignored. Only flags whose letter appears are set to true; the others keep the values the
        // new Permissions object starts with.
        for(int len = permissions.length(); i < len; ++i) {
            char ch = permissions.charAt(i);
            if(permAppend == ch) {
                perms.setFileAppendingAllowed(true);
            }

            if(permCreate == ch) {
                perms.setFileCreationAllowed(true);
            }

            if(permDelete == ch) {
                perms.setDeletionAllowed(true);
            }

            if(permEnter == ch) {
                perms.setDirectoryEnteringAllowed(true);
            }

            if(permRename == ch) {
                perms.setRenamingAllowed(true);
            }

            if(permList == ch) {
                perms.setListingAllowed(true);
            }

            if(permMakeDir == ch) {
                perms.setDirectoryCreationAllowed(true);
            }

            if(permPurge == ch) {
                perms.setDirectoryPurgingAllowed(true);
            }

            if(permRead == ch) {
                perms.setFileReadingAllowed(true);
            }

            if(permWrite == ch) {
                perms.setFileWritingAllowed(true);
            }
        }

        return perms;
    }

    static {
        // This block must stay after the one that fills stringTable, because static initialisers
        // run in textual order.
        secondsDateFormat = new SimpleDateFormat(stringTable[2]);
        millisDateFormat = new SimpleDateFormat(stringTable[3]);
        // the facts' times are UTC
        secondsDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        millisDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
}
