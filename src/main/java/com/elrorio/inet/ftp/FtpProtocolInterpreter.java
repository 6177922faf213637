/*
 * Adapts an FtpBaseImplementation to the ClientProtocolInterpreter interface by forwarding each
 * command to it and reading each reply back from it.
 */
package com.elrorio.inet.ftp;

import com.elrorio.util.Checks;

final class FtpProtocolInterpreter implements ClientProtocolInterpreter {

    private FtpBaseImplementation implementation;

    public FtpProtocolInterpreter(FtpBaseImplementation implementation) {
        Checks.checkNotNull(implementation);
        this.implementation = implementation;
    }

    public FtpBaseImplementation getImplementation() {
        return implementation;
    }

    public void sendCommand(String cmd) throws FtpException {
        implementation.sendCommand(cmd);
    }

    public String receiveReply() throws FtpException {
        // The reply is read before it is fetched, so getResponse runs only after readResponse has
        // completed.
        implementation.readResponse();
        return implementation.getResponse();
    }
}
