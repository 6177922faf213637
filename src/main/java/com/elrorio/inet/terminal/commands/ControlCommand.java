package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * An escape sequence: execute applies one received by the terminal,
 * send builds one and hands it to Terminal.send. Null or empty
 * parameters stand for the defaults.
 */
public interface ControlCommand {

    void execute(int[] params, Terminal terminal);

    void send(int[] params, Terminal terminal);
}
