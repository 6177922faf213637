/*
 * Turns a text directory listing into FtpFile entries and converts their stored date and time text
 * back into Date values. parse passes each line to parseLine, which splits it on whitespace into
 * permission, owner, group, size, date, time and name. getDateTime and getFileDate then read those
 * texts with patterns from the shared labels table and fill in the current year.
 */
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
 * ConnectEnterpriseParser FTP directory listing parser.
 *
 */
public class ConnectEnterpriseParser implements FtpFileParser {

    /**
     * Shared text table: index 0 stands in for an unrecognised time token, 1 and 2 are the
     * fallback and primary patterns of getDateTime, and 3 is the pattern of getFileDate.
     */
    private static String[] labels = {
        "".intern(),
        "".intern(),
        "".intern(),
        "".intern(),
    };

    /**
     * Reads the input to its end before returning, so the enumeration holds every accepted line in
     * input order; lines that parseLine rejects are dropped.
     */
    public Enumeration parse(BufferedReader input) throws IOException {
        Vector vector = new Vector();
        String line;
        FtpFile file;

        while((line = input.readLine()) != null) {
            file = parseLine(line);
            if(file != null)
                vector.add(file);
        }

        return vector.elements();
    }

    public Date getDateTime(FtpFile file, TimeZone timezone, Locale locale) throws ParseException {
        Date date = null;
        SimpleDateFormat format = null;
        Calendar calendar = null;

        try {
            if (locale != null)
                format = new SimpleDateFormat(labels[2], locale);
            else
                format = new SimpleDateFormat(labels[2], Locale.US);
            if (timezone != null)
                format.setTimeZone(timezone);
            date = format.parse(file.getDate() + " " + file.getTime());
            // take the current year, the listing does not carry one; a date more than a day ahead was listed last year
            calendar = new GregorianCalendar();
            int year = calendar.get(Calendar.YEAR);
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, year);
            // Example: read in March, a December entry becomes December of this year, which lies
            // ahead, so it moves back one year.
            if (calendar.getTimeInMillis() > System.currentTimeMillis() + 86400000L)
                calendar.add(Calendar.YEAR, -1);
            date = calendar.getTime();
        } catch(ParseException pe) {
            if (locale != null)
                format = new SimpleDateFormat(labels[1], locale);
            else
                format = new SimpleDateFormat(labels[1], Locale.US);
            if (timezone != null)
                format.setTimeZone(timezone);
            date = format.parse(file.getDate() + " " + file.getTime());
        }

        return date;
   }

    /**
     * With no locale this means Locale.US and the formatter's default time zone.
     */
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }


    private FtpFile parseLine(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line);

        // Lines with too few tokens, such as a blank line, yield null and parse skips them.
        if(tokenizer.countTokens() < 7)
            return null;

        FtpFile file = new FtpFile("", line, this);
        StringBuffer date = null;
        String temp = null;

        file.setPermission(tokenizer.nextToken());
        // The second column is read and discarded.
        tokenizer.nextToken();
        file.setOwner(tokenizer.nextToken());
        file.setGroup(tokenizer.nextToken());
        file.setFilesize(tokenizer.nextToken());

        date = new StringBuffer();
        date.append(tokenizer.nextToken());
        date.append(" ");
        date.append(tokenizer.nextToken());
        file.setDate(date.toString());

        temp = tokenizer.nextToken();
        // If the token contains the marker it becomes the time; otherwise labels[0] is stored and
        // the token is lost.
        if(temp.indexOf("") != -1) {
            file.setTime(temp);
        } else {
            file.setTime(labels[0]);
        }

        date = new StringBuffer();

        // All remaining tokens form the name, joined by single spaces, so runs of spaces inside a
        // name collapse to one.
        while(tokenizer.hasMoreTokens()) {
            date.append(tokenizer.nextToken());
            if(tokenizer.hasMoreTokens())
                date.append(" ");
        }

        file.setFilename(date.toString());

        return file;
   }


    /**
     * Uses labels[3], Locale.US and the default time zone, then the same current-year rule as
     * getDateTime.
     */
    public Date getFileDate(String fileDate) throws ParseException {
        Date date = null;

        try {
            SimpleDateFormat format = new SimpleDateFormat(labels[3], Locale.US);
            date = format.parse(fileDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            if (calendar.getTimeInMillis() > System.currentTimeMillis() + 86400000L)
                calendar.add(Calendar.YEAR, -1);
            date = calendar.getTime();
        } catch(ParseException pe) {
            throw pe;
        }

        return date;
    }
}
