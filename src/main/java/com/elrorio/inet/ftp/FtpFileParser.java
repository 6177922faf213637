package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the lines of a directory listing of one server type into FtpFile
 * entries, and turns their date and time fields into dates.
 *
 * @see Ftp#setFtpFileParser
 */
public interface FtpFileParser {

    /** @return an Enumeration of FtpFile */
    Enumeration parse(BufferedReader reader) throws IOException;

    Date getDateTime(FtpFile file, TimeZone timeZone, Locale locale) throws ParseException;

    Date getDateTime(FtpFile file) throws ParseException;

    Date getFileDate(String date) throws ParseException;
}
