/*
 * Turns MLSD and MLST lines into FtpFile entries by handing each line to MLSEntryAssembler, then
 * copying across the pathname, size, folder flag and modification time. Times are written back as
 * GMT text fields, and getDateTime joins them and parses them in the same zone, so the round trip
 * keeps the instant.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reads MLSD listings and MLST entries (RFC 3659) through MLSEntryAssembler
 * into FtpFile entries. Their times are UTC: the date field holds
 * yyyyMMdd, the time field HHmmss.
 */
public class MLSDParser implements FtpFileParser {

    private final MLSEntryAssembler assembler = new MLSEntryAssembler();

    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector entries = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0)
                continue;
            try {
                entries.addElement(parse(line));
            } catch (IllegalArgumentException e) {
                // A line the assembler rejects ends the whole listing with an IOException that
                // carries the line as its message; the entries read before it are dropped.
                throw new IOException(line, e);
            }
        }
        return entries.elements();
    }

    /** Reads one entry; the space that starts an MLST reply line is skipped. */
    public FtpFile parse(String line) {
        if (line.startsWith(" "))
            line = line.substring(1);
        MLSEntry entry = assembler.restoreEntry(line);
        FtpFile file = new FtpFile("", line, this);
        file.setFilename(entry.getPathname());
        if (entry.getSize() != null)
            file.setFilesize(entry.getSize().toString());
        MLSEntry.Type type = entry.getType();
        // Types are compared by reference, so only the shared MLSEntry.Type constants count, with
        // cdir and pdir taken as folders too.
        file.setDirectory(type == MLSEntry.Type.DIRECTORY || type == MLSEntry.Type.CURRENT_DIRECTORY
                || type == MLSEntry.Type.PARENT_DIRECTORY);
        Date modified = entry.getLastModificationDate();
        if (modified != null) {
            // Without a modification date, the date and time fields are left untouched.
            file.setDate(format("yyyyMMdd").format(modified));
            file.setTime(format("HHmmss").format(modified));
        }
        return file;
    }

    public Date getDateTime(FtpFile file, TimeZone timeZone, Locale locale) throws ParseException {
        // The time zone and locale are ignored: the yyyyMMdd date and the HHmmss time join into
        // one 14-digit string that is read as GMT.
        return getFileDate(file.getDate() + file.getTime());
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    public Date getFileDate(String date) throws ParseException {
        return format("yyyyMMddHHmmss").parse(date);
    }

    private static SimpleDateFormat format(String pattern) {
        // Each call builds a new formatter in Locale.US and GMT, so no formatter state is shared
        // between calls or threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
