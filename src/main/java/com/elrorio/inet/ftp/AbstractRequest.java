package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

/**
 * A request that runs one command through a ClientProtocolInterpreter
 * and reads its reply.
 */
public abstract class AbstractRequest {

    public abstract boolean isValid();

    public abstract void execute(ClientProtocolInterpreter client) throws FtpException;

    protected void assertIsValid() {
        Checks.checkState(isValid(), "request is not complete");
    }

    /** Throws unless the reply starts with a 1xx, 2xx or 3xx code. */
    protected void assertIsPositive(String reply) throws FtpException {
        if (reply == null || reply.length() < 3 || "123".indexOf(reply.charAt(0)) < 0
                || !Character.isDigit(reply.charAt(1)) || !Character.isDigit(reply.charAt(2)))
            throw new FtpException(reply);
    }
}
