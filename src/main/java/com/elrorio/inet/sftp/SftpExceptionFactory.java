/*
 * Maps the status code in an SFTP server response to an exception object. Code 2 becomes a
 * file-not-found exception and code 3 a permission-denied exception, both carrying the caller's
 * text. Codes 1, 4, 5, 7 and 8 get fixed texts from a static table, and any other code falls back
 * to a generic SftpException. One overload reads the status out of a failed request and the other
 * takes the status directly. Only the status overload substitutes a table text when the caller's
 * message is null.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.sftp.packets.SshFxpStatus;

/**
 * Creates SFTP exceptions from status responses returned by the server.
 */
public class SftpExceptionFactory {

    /**
     * Built once at class load; codes pick indices 0, 1, 2, 4 and 6 in both overloads, while
     * indices 3 and 5 serve only as null-message defaults for codes 2 and 3 in the status
     * overload.
     */
    private static final String[] messages = new String[]{
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * Private so the class is used only through its static methods.
     */
    private SftpExceptionFactory() {

    }

    public static SftpException getException(RequestException re, String message) {

        // Casts the request's response to SshFxpStatus, so a request that failed with any other
        // response type throws ClassCastException here.
        switch (((SshFxpStatus) re.getResponse()).getCode()) {

            case 1:
                return new SftpException(messages[0]);
            case 2:
                return new SftpFileNotFoundException(message);
            case 3:
                return new SftpPermissionDeniedException(message);
            case 4:
                return new SftpException(messages[1]);
            case 5:
                return new SftpException(messages[4]);
            case 7:
                return new SftpException(messages[2]);
            case 8:
                return new SftpException(messages[6]);
            default:
                // Codes 0, 6 and anything above 8 land here; outside debug mode the request's own
                // message is rewrapped, or messages[1] if it has none, while in debug mode the
                // RequestException itself is returned as the SftpException.
                return SftpPacket.debugMode ? re : (re.getMessage() != null ? new SftpException(re.getMessage()) : new SftpException(messages[1]));
        }
    }

    public static SftpException getException(SshFxpStatus status, String message) {

        switch (status.getCode()) {

            case 1:
                return new SftpException(messages[0]);
            case 2:
                // The caller's message wins when present; for example, code 2 with a null message
                // yields SftpFileNotFoundException(messages[3]).
                return message != null ? new SftpFileNotFoundException(message) : new SftpFileNotFoundException(messages[3]);
            case 3:
                return message != null ? new SftpPermissionDeniedException(message) : new SftpPermissionDeniedException(messages[5]);
            case 4:
                return new SftpException(messages[1]);
            case 5:
                return new SftpException(messages[4]);
            case 7:
                return new SftpException(messages[2]);
            case 8:
                return new SftpException(messages[6]);
            default:
                // Unlisted codes keep the caller's message, with messages[1] used when it is null.
                return message != null ? new SftpException(message) : new SftpException(messages[1]);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {

        // Each character is XORed with one of five keys chosen by its position mod 5, so positions
        // 0, 5 and 10 share a key; an empty input yields an empty result.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning returns the canonical String instance, so equal results are the same object.
        return new String(chars).intern();
    }
}
