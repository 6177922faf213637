package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Class to parse reply from the FTP server to NLST or LIST command on a Unix system.
 */
public class UnixParser
        implements FtpFileParser {

    private Locale locale = Locale.US;
    private final static int monthCount = 12;
    private static final String[] stringTable;

    // decodes the XOR-masked string constants
    static {
        String[] strings = new String[7];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[3] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[4] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[5] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 114;
                break;
            case 1:
                key = 30;
                break;
            case 2:
                key = 22;
                break;
            case 3:
                key = 52;
                break;
            case 4:
            default:
                key = 50;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[6] = new String(chars).intern();
        stringTable = strings;
    }

    /**
     * Parse a series of strings represented by a BufferedReader as a set of FtpFile objects.
     *
     * @param reader an input stream containing the data to be parsed
     * @return the parsed results
     * @throws IOException if an I/O error occurs
     */
    public Enumeration parse(BufferedReader reader) throws IOException {
        String line;
        Vector dirEntries = new Vector();
        while ((line = reader.readLine()) != null) {
            FtpFile f = parseUnixLine(line);
            if (f != null)
                dirEntries.addElement(f);
        }
        return dirEntries.elements();
    }

    /**
     * Converts one date/time component of a file to an actual date/time.
     *
     * @param file     the FtpFile object to parse
     * @param timeZone the time zone to use, or null for the default
     * @param local    the locale to use, or null for US
     * @return the parsed date/time value
     * @throws ParseException if a parse error occurs
     */
    public Date getDateTime(FtpFile file, TimeZone timeZone, Locale local) throws ParseException {
        SimpleDateFormat formatter = null;
        try {
            if (local != null)
                formatter = new SimpleDateFormat(stringTable[6], local);
            else
                formatter = new SimpleDateFormat(stringTable[6], Locale.US);

            if (timeZone != null)
                formatter.setTimeZone(timeZone);
            StringBuffer date = new StringBuffer();
            date.append(file.getDate()).append(" ").append(file.getTime());
            Date parsedDate = formatter.parse(date.toString());
            Calendar currDate = new GregorianCalendar();
            int currYear = currDate.get(Calendar.YEAR);
            Calendar parsedDatec = currDate;
            parsedDatec.setTime(parsedDate);
            parsedDatec.set(Calendar.YEAR, currYear);
            // a date more than a day ahead was listed last year
            if (parsedDatec.getTimeInMillis() > System.currentTimeMillis() + 86400000L)
                parsedDatec.add(Calendar.YEAR, -1);
            parsedDate = parsedDatec.getTime();
            return parsedDate;
        } catch (java.text.ParseException pe) {
            if (local != null)
                formatter = new SimpleDateFormat(stringTable[5], local);
            else
                formatter = new SimpleDateFormat(stringTable[5], Locale.US);
            if (timeZone != null)
                formatter.setTimeZone(timeZone);
        }
        StringBuffer date = new StringBuffer();
        date.append(file.getDate()).append(" ").append(file.getTime());
        Date parsedDate = formatter.parse(date.toString());
        return parsedDate;
    }

    /**
     * Convert one date/time component of a file to an actual date/time.
     *
     * @param file FtpFile object whose date/time components must be converted.
     * @return the parsed date/time value
     * @throws ParseException if a parse error occurs
     */
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    /**
     * Determines if line contains the month field.
     *
     * @param line Line to be parsed
     * @return <code>true</code> if the line contains the month field, <code>false</code> otherwise
     */
    private boolean hasMonthField(String line) {
        try {
            StringTokenizer tokenizer = new StringTokenizer(line);
            String str;
            int i;
            // skip the first five fields
            for (i = 0; i < 5; i++)
                str = tokenizer.nextToken();
            str = tokenizer.nextToken().toLowerCase();
            if (str.length() == 3)
                return isMonthName(str);
            return false;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Determines if given date is a month name.
     *
     * @param dateStr Date string to be parsed
     * @return <code>true</code> if the date string is a month name, <code>false</code> otherwise
     */
    private boolean isMonthName(String dateStr) {
        Calendar calendar = Calendar.getInstance();
        String shortMonthName = stringTable[4];
        SimpleDateFormat dateFormat = new SimpleDateFormat(shortMonthName, locale);
        calendar.set(Calendar.DATE, 1);
        for (int month = 0; month < monthCount; month++) {
            calendar.set(Calendar.MONTH, month);
            String monthName = dateFormat.format(calendar.getTime());
            if (dateStr.equalsIgnoreCase(monthName))
                return true;
        }

        return false;
    }

    /**
     * Parse one line as generated by a Unix system for LIST options.
     *
     * @param line line to be parsed
     * @return FtpFile object representing the remote file
     */
    private FtpFile parseUnixLine(String line) {
        boolean containsMonth = hasMonthField(line);
        StringTokenizer tokenizer = new StringTokenizer(line);
        FtpFile file = null;
        if (tokenizer.countTokens() >= 7) {
            file = new FtpFile("", line, this);
            String permissions = tokenizer.nextToken();
            file.setPermission(permissions);
            // link count
            tokenizer.nextToken();
            String owner = tokenizer.nextToken();
            file.setOwner(owner);
            String field6 = tokenizer.nextToken();
            if (containsMonth) {
                String group = field6;
                file.setGroup(group);
                String filesize = tokenizer.nextToken();
                file.setFilesize(filesize);
            } else {
                String group = "";
                file.setGroup(group);
                String filesize = field6;
                file.setFilesize(filesize);
            }
            StringBuffer date = new StringBuffer();
            String month = tokenizer.nextToken();
            date.append(month).append(" ");
            month = tokenizer.nextToken();
            date.append(month);
            String dates = date.toString();
            file.setDate(dates);
            String time = tokenizer.nextToken();
            if (time.indexOf("") != -1)
                file.setTime(time);
            else {
                date = new StringBuffer();
                date.append(file.getDate()).append(" ").append(time);
                dates = date.toString();
                file.setDate(dates);
                String defaultTime = stringTable[0];
                file.setTime(defaultTime);
            }
            int i = 0;
            int fieldCount = 0;
            StringTokenizer tok = new StringTokenizer(line, " ", true);
            String filename;
            while (tok.hasMoreTokens()) {
                filename = tok.nextToken();
                boolean isWhiteSpace = filename.equals(" ");
                if (!isWhiteSpace)
                    fieldCount++;

                i += filename.length();
                // the filename follows the 8th field, or the 7th when there is no group field
                if (fieldCount != 8 && !(fieldCount == 7 && file.getGroup().equals("")))
                    continue;
                // skip the whitespace in front of the filename
                while (tok.hasMoreTokens()) {
                    filename = tok.nextToken();
                    isWhiteSpace = filename.equals(" ");
                    if (!isWhiteSpace)
                        break;
                    i++;
                }
                break;
            }
            filename = line.substring(i);
            int arrowIndex = filename.indexOf(stringTable[1]);
            if (arrowIndex != -1) {
                String target = filename.substring(filename.indexOf(stringTable[1]) + 3).trim();
                file.setLinkTarget(target);
                filename = filename.substring(0, filename.indexOf(stringTable[1]));
            }
            file.setFilename(filename);
        }
        return file;
    }

    /**
     * Convert a file date already on the server to an actual Date object.
     *
     * @param date Date string to be parsed.
     * @return the parsed date value
     * @throws ParseException if a parse error occurs
     */
    public Date getFileDate(String date) throws ParseException {
        Date parsedDate = null;
        try {
            SimpleDateFormat sdformat = new SimpleDateFormat(stringTable[2], Locale.US);
            parsedDate = sdformat.parse(date);
            Calendar currDate = Calendar.getInstance();
            int currYear = currDate.get(Calendar.YEAR);
            Calendar parsedDatec = currDate;
            parsedDatec.setTime(parsedDate);
            parsedDatec.set(Calendar.YEAR, currYear);
            // a date more than a day ahead was listed last year
            if (parsedDatec.getTimeInMillis() > System.currentTimeMillis() + 86400000L)
                parsedDatec.add(Calendar.YEAR, -1);
            parsedDate = parsedDatec.getTime();
        } catch (ParseException pe) {
            SimpleDateFormat sdformat = new SimpleDateFormat(stringTable[3], Locale.US);
            parsedDate = sdformat.parse(date);
            Calendar currDate = Calendar.getInstance();
            int currYear = currDate.get(Calendar.YEAR);
            Calendar parsedDatec = currDate;
            parsedDatec.setTime(parsedDate);
            parsedDatec.set(Calendar.YEAR, currYear);
            if (parsedDatec.getTimeInMillis() > System.currentTimeMillis() + 86400000L)
                parsedDatec.add(Calendar.YEAR, -1);
            parsedDate = parsedDatec.getTime();
        }
        return parsedDate;
    }

    /**
     * Sets the Locale used for this parser.
     *
     * @param locale Locale to use for parsing
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
