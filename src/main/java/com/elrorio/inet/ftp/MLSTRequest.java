package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Class used to represent a MLST (Machine Listing) request.
 */
public final class MLSTRequest extends AbstractRequest {

    private static final String defaultCommand;
    private static final MLSDParser parser;
    private String filename;
    private FtpFile file;
    private static String commandPrefix;

    // decodes the XOR-masked string constants
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 33;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 122;
                break;
            case 4:
            default:
                key = 55;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        commandPrefix = new String(chars).intern();
        chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 33;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 7;
                break;
            case 3:
                key = 122;
                break;
            case 4:
            default:
                key = 55;
            }
            chars[i] = ((char) (chars[i] ^ key));
        }
        defaultCommand = new String(chars).intern();
        parser = new MLSDParser();
    }

    /**
     * Gets the filename of this MLST request.
     *
     * @return the filename
     */
    public String getFilename() {
        return filename;
    }

    /**
     * Sets the filename of this MLST request.
     *
     * @param filename the filename
     */
    public void setFilename(String filename) {
        Checks.checkNotNull(filename);
        this.filename = filename;
    }

    /**
     * Gets the returned FtpFile of this MLST request.
     *
     * @return the file for the specified filename
     */
    public FtpFile getFile() {
        return file;
    }

    /**
     * Determines if this MLST Request was configured properly or not.
     *
     * @return <code>true</code> if this MLST Request is valid or <code>false</code> if the request is invalid
     */
    public boolean isValid() {
        return filename != null;
    }

    /**
     * Executes this MLST Request.
     *
     * @param cpi the Client Protocol Interpreter
     * @throws FtpException if an exception occurs
     */
    public void execute(ClientProtocolInterpreter cpi) throws FtpException {
        Checks.checkNotNull(cpi);
        assertIsValid();
        String command = filename;
        command = command.length() > 0 ? commandPrefix + filename : defaultCommand;
        cpi.sendCommand(command);
        String message = cpi.receiveReply();
        assertIsPositive(message);
        BufferedReader reader = new BufferedReader(new StringReader(message));
        try {
            reader.readLine();
            String str = reader.readLine();
            file = parser.parse(str);
        } catch (Exception e) {
            throw new FtpException(e.getMessage(), e);
        }
    }
}
