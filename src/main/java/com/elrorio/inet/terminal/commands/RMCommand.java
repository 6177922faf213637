/*
 * Handles a control command that switches terminal modes off, given a list of integer mode
 * numbers. execute hands each number to resetMode, which changes the matching setting on the
 * Terminal, and send builds the outgoing form of the same command. The static block decodes the
 * prefix and canonical strings and then creates the one shared instance that getInstance returns.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;

public class RMCommand implements ControlCommand
{

    private RMCommand()
    {
    }

    public static RMCommand getInstance()
    {
        return instance;
    }

    /**
     * A null or empty array leaves the terminal unchanged. Otherwise each mode is reset in array
     * order, so a repeated number is just reset again.
     */
    public void execute(int parameters[], Terminal terminal)
    {
        if(parameters == null)
        {
            return;
        }
        if(parameters.length <= 0)
        {
            return;
        }
        for(int i = 0; i < parameters.length; i++)
        {
            resetMode(parameters[i], terminal);
        }

    }

    /**
     * With no parameters the fixed canonical form is sent. Otherwise the numbers follow the
     * prefix, joined by ';', and the sequence ends with 'l'. For example {20, 7} gives the prefix
     * followed by "20;7l".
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

        result.append('l');
        terminal.send(result.toString());
    }

    /**
     * Any number without a case falls into default and is ignored. Mode 2 does not clear a flag:
     * it replaces the terminal's whole command set with the VT52 set.
     */
    private void resetMode(int mode, Terminal terminal)
    {
        switch(mode)
        {
        default:
            break;

        case 20:
            terminal.setLNMMode(false);
            break;

        case 2:
            terminal.setCommandSet(VT52Set.getInstance());
            break;

        case 6:
            terminal.getScreen().setOriginMode(false);
            break;

        case 7:
            terminal.setAutoWrapMode(false);
            break;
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
                key = 36;
                break;
            case 1:
                key = 56;
                break;
            case 2:
                key = 57;
                break;
            case 3:
                key = 116;
                break;
            default:
                key = 27;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String CANONICAL_FORM;
    private static final RMCommand instance;
    private static String commandPrefix;

    /**
     * The prefix and canonical form are assigned before the instance is built, so send never sees
     * them unset.
     */
    static
    {
        commandPrefix = decode("");
        CANONICAL_FORM = decode("");
        instance = new RMCommand();
    }

}
