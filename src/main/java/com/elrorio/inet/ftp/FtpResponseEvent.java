/*
 * Wraps one server reply string in an event that accept delivers to the listener's
 * responseReceived callback.
 */
package com.elrorio.inet.ftp;

public class FtpResponseEvent extends FtpEvent
{
    private String response;

    public FtpResponseEvent(Object source, String response)
    {
        super(source);
        this.response = response;
    }

    public String getResponse()
    {
        return response;
    }

    public void accept(FtpListener listener)
    {
        if(controlFlag != 0 || listener != null)
            listener.responseReceived(this);
    }
}
