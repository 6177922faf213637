package com.app.common.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * A configuration-file reader. Reads lines of either key=value
 * pairs or whitespace separated lists, where the first word names
 * the entries for the words that follow. ConfigReader will read
 * this file and create a hashtable of ConfigEntry instances keyed
 * by those words. All lookups thereafter are done on the preread
 * hashtable. A line ending in a backslash is continued on the next
 * line; lines starting with '#' are skipped.
 */
public class ConfigReader {

    /** the table in which configuration ConfigEntry instances are stored. */
    private Hashtable entries = new Hashtable();

    /** the path of the file we have read in, if any */
    private String filePath;

    public static int debugLevel = 0;

    /** turns on/off some extra output in this class. */
    private static boolean verbose = false;

    /**
     * Create a reader, reading the specified path.
     *
     * @param filePath this file we wish to open for reading.
     */
    public ConfigReader(String filePath) throws IOException {
        BufferedReader bufferedReader = null;
        InputStreamReader streamReader = null;
        this.filePath = filePath;
        File configFile = new File(filePath);
        streamReader = new FileReader(configFile);
        bufferedReader = new BufferedReader(streamReader);
        try {
            parseLines(bufferedReader);
        } finally {
            try {
                streamReader.close();
            } catch(IOException ioEx) {
            }
        }

    }

    /**
     * Create a reader, reading the specified input stream.
     */
    public ConfigReader(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader =
                new BufferedReader(new
                        InputStreamReader(inputStream, strings[6]));
        parseLines(bufferedReader);
    }

    /**
     * Create a new, empty config reader.  Values can be populated
     * via the parse( String ) method.
     */
    public ConfigReader() {
    }

    /**
     * Query for a ConfigEntry on a particular key.
     *
     * @param key the key of the ConfigEntry you want.  If no such key, null
     *      is returned.
     * @return the matching ConfigEntry instance, if any.
     */
    public ConfigEntry getEntry(String key) {
        return (ConfigEntry)entries.get(key);
    }

    /**
     * Conveniently (not always suitably) query for the value of a key.
     * Returns null on no value, or if the value is in fact null.
     *
     * @param key the key for which a value is sought.
     * @return the value paired with the specified key.
     */
    public String getValue(String key) {
        ConfigEntry entry = getEntry(key);
        if (debugLevel != 0 || entry != null)
            return entry.getValue();
        return null;
    }

    /**
     * Parse some string like contents, as if it were a configuration file.
     */
    public void parse(String buf){
        try {
            parseLines(new BufferedReader(new StringReader(buf)));
        } catch (IOException ioEx) {
            // ignored
        }
    }

    /**
     * Reads all the configuration entries from a BufferedReader.
     */
    private void parseLines(BufferedReader fileReader) throws IOException {
        String line = null;
        do {
            String data = fileReader.readLine();
            if (data == null && debugLevel == 0) {
                if (line != null)
                    parseLine(line);
                break;
            }
            if (debugLevel == 0) {
                if (line == null)
                    line = data;
                else
                    line = (new StringBuffer(String.valueOf(line))).append(data).toString();
            }
            int length = line.length();
            if (debugLevel == 0) {
                // a trailing backslash joins the next line to this one
                if (line.length() > 0 && line.charAt(length - 1) == '\\') {
                    line = line.substring(0, length - 1);
                    continue;
                }
                parseLine(line);
            }
            line = null;
        } while(true);
    }

    /** Parses the line, and creates ConfigEntry instances from it. */
    private void parseLine(String s) {
        String fieldName = null;
        s = s.trim();
        int index = s.length();
        if (debugLevel == 0) {
            if (index == 0)
                return;
            index = s.charAt(0);
        }
        if (debugLevel == 0) {
            if (index == '#')
                return;
            index = s.indexOf('=');
        }
        if (index > 0) {
            ConfigTokenizer strtok = new ConfigTokenizer(s);
            keys:
            while (strtok.hasMoreTokens()) {
                String key = strtok.nextToken();
                do {
                    String value = null;
                    boolean hasValue = strtok.hasMoreTokens();
                    // the value follows a separator token
                    if (debugLevel == 0 && hasValue)
                        hasValue = strtok.nextToken().equals("") && strtok.hasMoreTokens();
                    if (hasValue)
                        value = strtok.nextToken();
                    if (debugLevel == 0 && value == null) {
                        System.err.println((new StringBuffer(strings[1])).append(s).toString());
                        return;
                    }
                    boolean matches = (debugLevel == 0 ? key : value).equals(strings[0]);
                    if (debugLevel == 0) {
                        if (matches) {
                            fieldName = value;
                            break;
                        }
                        matches = key.equals(strings[3]);
                    }
                    if (!matches)
                        break;
                    StringTokenizer values = new StringTokenizer(value, "");
                    if (debugLevel == 0) {
                        while (values.hasMoreTokens()) {
                            String fieldValue = values.nextToken();
                            ConfigEntry entry = new ConfigEntry(fieldName, fieldValue);
                            entries.put(fieldValue, entry);
                            if (verbose)
                                System.out.println((new StringBuffer(strings[2])).append(entry.toString()).toString());
                        }
                        continue keys;
                    }
                } while(true);
            }
            return;
        }
        StringTokenizer strtok = new StringTokenizer(s);
        if (strtok.countTokens() == 0) {
            return;
        }
        fieldName = strtok.nextToken();
        while (strtok.hasMoreTokens()) {
            String fieldValue = strtok.nextToken();
            ConfigEntry fld = new ConfigEntry(fieldName, fieldValue);
            entries.put(fieldValue, fld);
            while (verbose) {
                if (debugLevel == 0) {
                    System.out.println((new StringBuffer(strings[2])).append(fld.toString()).toString());
                    break;
                }
            }
        }
    }


    /**
     * Prints the value of a key in a configuration file.
     * Pass in two arguments: the configuration file, and
     * the key.
     */
    public static void main(String[] args) throws Exception {
        verbose = true;
        ConfigReader reader = new ConfigReader(args[0]);

        // print out the value...
        System.out.println((new StringBuffer(strings[5])).append(args[1]).append(strings[4]).append(reader.getValue(args[1])).toString());

        System.exit(0);
    }

    private static String[] strings;

    static {
        char ac[] = "".toCharArray();
        int i = ac.length;
        for (int j = 0; i > j; j++)
            ac[j] ^= mask(j);

        String s = (new String(ac)).intern();
        String as[] = new String[7];
        as[0] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int k = 0; i > k; k++)
            ac[k] ^= mask(k);

        s = (new String(ac)).intern();
        as[1] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int l = 0; i > l; l++)
            ac[l] ^= mask(l);

        s = (new String(ac)).intern();
        as[2] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int i1 = 0; i > i1; i1++)
            ac[i1] ^= mask(i1);

        s = (new String(ac)).intern();
        as[3] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int j1 = 0; i > j1; j1++)
            ac[j1] ^= mask(j1);

        s = (new String(ac)).intern();
        as[4] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int k1 = 0; i > k1; k1++)
            ac[k1] ^= mask(k1);

        s = (new String(ac)).intern();
        as[5] = s;
        ac = "".toCharArray();
        i = ac.length;
        for (int l1 = 0; i > l1; l1++)
            ac[l1] ^= mask(l1);

        s = (new String(ac)).intern();
        as[6] = s;
        strings = as;
    }

    /** XOR value for the character at the given position of an encoded string. */
    private static int mask(int index) {
        switch (index % 5) {
            case 0:
                return 46;
            case 1:
                return 5;
            case 2:
                return 126;
            case 3:
                return 81;
            default:
                return 96;
        }
    }
}
