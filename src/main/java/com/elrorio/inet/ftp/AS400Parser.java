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
 * Parses the LIST reply of an AS/400 (OS/400, IBM i) server:
 * <pre>
 * OWNER  SIZE MM/DD/YY HH:MM:SS *TYPE  NAME
 *                               *MEM   FILE.FILE/MEMBER.MBR
 * </pre>
 * *DIR, *LIB and *FLR objects, and names that end in '/', are directories;
 * a *MEM line carries only its type and name. The type is kept as the
 * entry's permission field.
 */
public class AS400Parser implements FtpFileParser {

    public Enumeration parse(BufferedReader reader) throws IOException {
        Vector entries = new Vector();
        String line;
        while ((line = reader.readLine()) != null) {
            StringTokenizer tokens = new StringTokenizer(line);
            if (tokens.countTokens() < 2)
                continue;
            FtpFile file = new FtpFile("", line, this);
            String type = tokens.nextToken();
            if (!type.startsWith("*")) {
                if (tokens.countTokens() < 5)
                    continue;
                file.setOwner(type);
                file.setFilesize(tokens.nextToken());
                file.setDate(tokens.nextToken());
                file.setTime(tokens.nextToken());
                type = tokens.nextToken();
            }
            String name = line.substring(line.indexOf(type) + type.length()).trim();
            boolean directory = name.endsWith("/");
            if (directory)
                name = name.substring(0, name.length() - 1);
            file.setFilename(name);
            file.setPermission(type);
            file.setDirectory(directory || type.equals("*DIR") || type.equals("*LIB") || type.equals("*FLR"));
            entries.addElement(file);
        }
        return entries.elements();
    }

    public Date getDateTime(FtpFile file, TimeZone timeZone, Locale locale) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm:ss", locale != null ? locale : Locale.US);
        if (timeZone != null)
            format.setTimeZone(timeZone);
        return format.parse(file.getDate() + " " + file.getTime());
    }

    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    public Date getFileDate(String date) throws ParseException {
        return new SimpleDateFormat("MM/dd/yy", Locale.US).parse(date);
    }
}
