/*
 * Sends the FEAT command and keeps the feature lines of a positive multi-line reply, which
 * getFeatures hands out as a copy.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * FEAT FTP command.
 *
 */
public final class FeatRequest extends AbstractRequest {
    private static final String featCommand;
    private static final String featurePrefix;
    private String[] features;

    /**
     * Returns a copy so callers cannot change the stored array; features is set only by execute,
     * so that must run first.
     */
    public String[] getFeatures() {
        return (String[]) features.clone();
    }

    public boolean isValid() {
        return true;
    }

    public void execute(ClientProtocolInterpreter client) throws FtpException {
        Checks.checkNotNull(client);
        assertIsValid();
        client.sendCommand(featCommand);
        String response = client.receiveReply();
        assertIsPositive(response);

        BufferedReader buffer = new BufferedReader(new StringReader(response));
        List lines = new ArrayList();
        try {
            // the first line is the reply header
            buffer.readLine();
            String line;
            while ((line = buffer.readLine()) != null) {
                // Only the line is lower-cased, so the prefix matches only if it has no upper-case
                // letters; the matching line and every line after it are not kept.
                if (line.toLowerCase().startsWith(featurePrefix)) {
                    break;
                }
                lines.add(line);
            }
        } catch (Exception e) {
            // Any failure while reading the reply is wrapped into FtpException, keeping the cause.
            throw new FtpException(e.getMessage(), e);
        }
        features = (String[]) lines.toArray(new String[lines.size()]);
    }

    static {
        featCommand = "".intern();
        featurePrefix = "".intern();

    }
}
