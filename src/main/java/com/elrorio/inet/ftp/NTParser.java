package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Class to parse reply from the FTP server to NLST or LIST command on either a Windows or Unix system.
 */
public class NTParser
        implements FtpFileParser {

    private UnixParser unixParser = null;
    private static final String[] stringTable;

    // decodes the XOR-masked string constants
    static {
        String[] strings = new String[5];
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 80;
                break;
            case 4:
            default:
                key = 100;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 80;
                break;
            case 4:
            default:
                key = 100;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 80;
                break;
            case 4:
            default:
                key = 100;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 80;
                break;
            case 4:
            default:
                key = 100;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[3] = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 127;
                break;
            case 1:
                key = 51;
                break;
            case 2:
                key = 44;
                break;
            case 3:
                key = 80;
                break;
            case 4:
            default:
                key = 100;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        strings[4] = new String(chars).intern();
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
        String line = null;
        Vector dirEntries = new Vector();
        line = reader.readLine();
        // an NT listing line starts with the date digits
        boolean isNT = line == null || Character.isDigit(line.charAt(0));
        if (isNT) {
            unixParser = null;
            if (line != null) {
                FtpFile f = parseFileLine(line);
                if (f != null)
                    dirEntries.addElement(f);
            }
            while ((line = reader.readLine()) != null) {
                FtpFile f = parseFileLine(line);
                if (f != null)
                    dirEntries.addElement(f);
            }
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(line).append(stringTable[0]);
            while ((line = reader.readLine()) != null)
                sb.append(line).append(stringTable[0]);
            StringReader unixStringReader = new StringReader(sb.toString());
            unixParser = new UnixParser();
            return unixParser.parse(new BufferedReader(unixStringReader));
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
        if (unixParser == null) {
            SimpleDateFormat formatter = null;
            if (local != null)
                formatter = new SimpleDateFormat(stringTable[4], local);
            else
                formatter = new SimpleDateFormat(stringTable[4], Locale.US);

            if (timeZone != null)
                formatter.setTimeZone(timeZone);
            StringBuffer date = new StringBuffer();
            date.append(file.getDate()).append(" ").append(file.getTime());
            return formatter.parse(date.toString());
        } else
            return unixParser.getDateTime(file, timeZone, local);
    }

    /**
     * Convert one date/time component of a file to an actual date/time.
     *
     * @param file the FtpFile object to parse
     * @return the parsed date/time value
     * @throws ParseException if a parse error occurs
     */
    public Date getDateTime(FtpFile file) throws ParseException {
        return getDateTime(file, null, null);
    }

    /**
     * Parse one line as generated by a NT system for LIST options.
     *
     * @param line line to be parsed
     * @return FtpFile object representing the remote file
     */
    private FtpFile parseFileLine(String line) {
        StringTokenizer tokenizer = new StringTokenizer(line);
        if (tokenizer.countTokens() < 4)
            return null;
        FtpFile file = new FtpFile("", line, this);
        file.setDate(tokenizer.nextToken());
        file.setTime(tokenizer.nextToken());
        String token = tokenizer.nextToken();
        if (!token.equalsIgnoreCase(stringTable[1])) {
            file.setFilesize(token);
        } else {
            file.setDirectory(true);
        }
        StringBuffer nameBuffer = new StringBuffer(tokenizer.nextToken());
        while (tokenizer.hasMoreElements())
            nameBuffer.append(" ").append(tokenizer.nextToken());
        String filename = nameBuffer.toString();
        file.setFilename(filename);
        file.setStyle(1);
        return file;
    }

    /**
     * Convert a file date already on the server to an actual Date object.
     *
     * @param date the date string to parse
     * @return the parsed date value
     * @throws ParseException if a parse error occurs
     */
    public Date getFileDate(String date) throws ParseException {
        if (unixParser == null) {
            Date parsedDate = null;
            try {
                SimpleDateFormat sdformat = new SimpleDateFormat(stringTable[3]);
                parsedDate = sdformat.parse(date);
            } catch (ParseException pe) {
                SimpleDateFormat sdformat = new SimpleDateFormat(stringTable[2]);
                parsedDate = sdformat.parse(date);
            }
            return parsedDate;
        } else
            return unixParser.getFileDate(date);
    }
}
