/*
 * Reads an OpenVMS LIST reply one line at a time into FtpFile entries, joining a name that stands
 * alone on its line with the next line before splitting the text into fields on whitespace. A line
 * is kept only if its first field has a version mark and its size field is a number; getDateTime
 * later reads the stored date and time text back into a Date.
 */
package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Parses the LIST reply of an OpenVMS server:
 * <pre>
 * NAME.EXT;VERSION  USED/ALLOCATED  DD-MMM-YYYY HH:MM:SS  [GROUP,OWNER]  (PROTECTION)
 * </pre>
 * A long name stands alone on its line and the fields follow on the next.
 * The version is dropped, a .DIR name is a directory, sizes are blocks of
 * 512 bytes; the heading and "Total of" lines are skipped.
 */
public class VMSParser implements FtpFileParser {

    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector entries = new Vector();
        String line;
        String pending = null;
        while ((line = reader.readLine()) != null) {
            // A held name is put before the next line: "LONGNAME.TXT;1" and then "  4/6 ..." give
            // "LONGNAME.TXT;1 4/6 ...", and the FtpFile keeps this joined text.
            if (pending != null)
                line = pending + " " + line.trim();
            pending = null;
            StringTokenizer tokens = new StringTokenizer(line);
            if (!tokens.hasMoreTokens())
                continue;
            String name = tokens.nextToken();
            int version = name.indexOf(';');
            // Heading and total lines have no ';' in their first field, so they are skipped here.
            if (version < 0)
                continue;
            if (!tokens.hasMoreTokens()) {
                pending = name;
                continue;
            }
            FtpFile file = new FtpFile("", line, this);
            name = name.substring(0, version);
            if (name.toUpperCase().endsWith(".DIR")) {
                name = name.substring(0, name.length() - 4);
                file.setDirectory(true);
            }
            file.setFilename(name);
            String blocks = tokens.nextToken();
            int slash = blocks.indexOf('/');
            try {
                long used = Long.parseLong(slash < 0 ? blocks : blocks.substring(0, slash));
                // Only the used count before the '/' is taken: "4/6" gives 4 blocks, or 2048
                // bytes. A size field that is not a number drops the line.
                file.setFilesize(Long.toString(used * 512));
            } catch (NumberFormatException e) {
                continue;
            }
            if (tokens.hasMoreTokens())
                file.setDate(tokens.nextToken());
            if (tokens.hasMoreTokens())
                file.setTime(tokens.nextToken());
            while (tokens.hasMoreTokens()) {
                String field = tokens.nextToken();
                if (field.startsWith("[")) {
                    // "[GRP,OWN]" gives group GRP and owner OWN; with no comma the group is null
                    // and the whole text becomes the owner, since comma + 1 is then 0.
                    String owner = field.substring(1, field.length() - (field.endsWith("]") ? 1 : 0));
                    int comma = owner.indexOf(',');
                    file.setGroup(comma < 0 ? null : owner.substring(0, comma));
                    file.setOwner(owner.substring(comma + 1));
                } else if (field.startsWith("(")) {
                    file.setPermission(field);
                }
            }
            entries.addElement(file);
        }
        return entries.elements();
    }

    public Date getDateTime(FtpFile file, TimeZone timeZone, Locale locale) throws ParseException {
        String time = file.getTime();
        // Fractional seconds are cut off, so "12:30:45.50" becomes "12:30:45"; a length above 5
        // picks the pattern with seconds, while "12:30" gets the one without.
        int seconds = time.indexOf('.');
        if (seconds > 0)
            time = time.substring(0, seconds);
        String pattern = time.length() > 5 ? "d-MMM-yyyy HH:mm:ss" : "d-MMM-yyyy HH:mm";
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.US);
        // Without a time zone, the formatter keeps the JVM default zone.
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.parse(file.getDate() + " " + time);
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    public Date getFileDate(String date) throws ParseException {
        return new SimpleDateFormat("d-MMM-yyyy", Locale.US).parse(date);
    }
}
