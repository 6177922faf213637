package com.elrorio.inet.ftp;

/**
 * Event triggered whenever the FTP client issues a command to the FTP server.
 * <br>
 * Use the {@link #getCommand()} method to retrieve the command after it was
 * submitted to the FTP server.
 * <br>
 * Events of this type are passed to the {@link FtpListener#commandSent(FtpCommandEvent)}
 * method.
 *
 * @see FtpListener#commandSent(FtpCommandEvent)
 *
 */
public class FtpCommandEvent extends FtpEvent {
	
	private String command;
	
	/**
	 * Constructor for an FtpCommand Event.
	 * @param source the object on which the Event initially occured.
	 * @param command the command that was submitted to the FTP server.
	 */
	public FtpCommandEvent(Object source, String command) {
		super(source);
		this.command = command;
	}

	/**
	 * Returns the command that was submitted to the FTP server.
	 * @return the command that was submitted to the FTP server.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Accepts an FtpListener; a null listener is ignored.
	 * @param listener an FtpListener
	 */
	public void accept(FtpListener listener) {
		if (listener == null) {
			return;
		}
		listener.commandSent(this);
	}
}
