/*
 * Clears tab stops on the terminal's screen, chosen by a list of selector numbers, and builds the
 * outgoing form of the same command. execute passes each selector to clearTabstop: 0 clears the
 * stop at the cursor's cell, and 3 clears every tab on the screen. The static block decodes the
 * prefix and canonical strings and then creates the shared instance that getInstance returns.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class TBCCommand implements ControlCommand
{

    private TBCCommand()
    {
    }

    public static TBCCommand getInstance()
    {
		return instance;
    }

    /**
     * A null or empty array acts as a single selector 0, so only the tab stop under the cursor is
     * cleared. Otherwise selectors run in array order.
     */
    public void execute(int parameters[], Terminal terminal)
    {
        if(parameters == null || parameters.length == 0)
        {
            clearTabstop(0, terminal);
            return;
        }
        for(int i = 0; i < parameters.length; i++)
        {
            clearTabstop(parameters[i], terminal);
        }

    }

    /**
     * With no parameters the fixed canonical form is sent. Otherwise the selectors follow the
     * prefix, joined by ';', and the sequence ends with 'g'. For example {0, 3} gives the prefix
     * followed by "0;3g".
     */
    public void send(int parameters[], Terminal terminal)
    {
        if(parameters == null || parameters.length == 0)
        {
            terminal.send(CANONICAL_FORM);
            return;
        }
        StringBuffer result = new StringBuffer(commandPrefix);
        for(int i = 0; i < parameters.length; i++)
        {
            result.append(parameters[i]);
            if(i < parameters.length - 1)
            {
                result.append(';');
            }
        }

        result.append('g');
        terminal.send(result.toString());
    }

    /**
     * Selectors other than 0 and 3 match no case and leave the tabs unchanged. Case 0 looks up the
     * cursor's cell at the moment of the call, so it acts on the cursor's current position.
     */
    private void clearTabstop(int mode, Terminal terminal)
    {
        switch(mode)
        {
        case 3:
            terminal.getScreen().clearTabs();
            return;

        case 0:
            terminal.getScreen().getCursor().getCell().setTabstop(false);
            return;
        }
    }

    // Decodes a string stored XOR-masked with a repeating five-value key.
    private static String decode(String text)
    {
        char[] chars = text.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
            case 0:
                key = 118;
                break;
            case 1:
                key = 48;
                break;
            case 2:
                key = 118;
                break;
            case 3:
                key = 10;
                break;
            default:
                key = 31;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String CANONICAL_FORM;
    private static final TBCCommand instance;
    private static String commandPrefix;

	/**
	 * The prefix and canonical form are assigned before the instance is built, so send never sees
	 * them unset.
	 */
	static 
    {
		commandPrefix = decode("");
        CANONICAL_FORM = decode("");
        instance = new TBCCommand();
	}

}
