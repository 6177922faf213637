package com.elrorio.inet.sftp;

/**
 * Thrown when a requested file is not found on the server.
 */
public class SftpFileNotFoundException extends SftpException {

    private String filename;

    // message parts, stored masked and decoded once at class load
    private static String[] messageParts = { decode(""), decode("") };

    /**
     * Constructs an SftpFileNotFoundException.
     *
     * @param filename file name
     */
    public SftpFileNotFoundException(String filename) {
        super(messageParts[1] + filename + messageParts[0]);
        this.filename = filename;
    }

    /**
     * Obtains the file name.
     *
     * @return the file name
     */
    public String getFilename() {
        return filename;
    }

    private static String decode(String encoded) {
        char[] buf = encoded.toCharArray();
        for(int i = 0; i < buf.length; i++) {
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 12;
                    break;
                case 1:
                    mask = 110;
                    break;
                case 2:
                    mask = 24;
                    break;
                case 3:
                    mask = 46;
                    break;
                default:
                    mask = 3;
                    break;
            }
            buf[i] = (char) (buf[i] ^ mask);
        }
        return new String(buf).intern();
    }

}
