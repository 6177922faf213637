package com.elrorio.inet.sftp;

/**
 * Thrown when a filesystem resource cannot be accessed because access
 * rights are insufficient.
 */
public class SftpPermissionDeniedException extends SftpException {

    private String resource;

    // message prefix, stored masked and decoded once at class load
    private static String messagePrefix = decode("");

    /**
     * Constructs an SftpPermissionDeniedException.
     *
     * @param resource filesystem resource that cannot be accessed
     */
    public SftpPermissionDeniedException(String resource) {
        super(messagePrefix + resource);
        this.resource = resource;
    }

    /**
     * Obtains the filesystem resource that cannot be accessed.
     *
     * @return filesystem resource that cannot be accessed.
     */
    public String getResource() {
        return resource;
    }

    private static String decode(String encoded) {
        char[] buf = encoded.toCharArray();
        for(int i = 0; i < buf.length; i++) {
            int mask;
            switch(i % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 18;
                    break;
                case 2:
                    mask = 127;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 69;
                    break;
            }
            buf[i] = (char) (buf[i] ^ mask);
        }
        return new String(buf).intern();
    }

}
