/*
 * Handles a control command that switches terminal modes on, given a list of integer mode numbers.
 * execute hands each number to setMode, which turns on the matching Terminal or screen setting,
 * and send builds the outgoing form of the same command. The static block decodes the prefix and
 * canonical strings and then creates the one shared instance that getInstance returns.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class SMCommand implements ControlCommand
{

    private SMCommand()
    {
    }

    public static SMCommand getInstance()
    {
        return instance;
    }

    /**
     * A null or empty array leaves the terminal unchanged. Otherwise each mode is set in array
     * order, and repeating a number has no further effect.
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
            setMode(parameters[i], terminal);
        }

    }

    /**
     * With no parameters the fixed canonical form is sent. Otherwise the numbers follow the
     * prefix, joined by ';', and the sequence ends with 'h'. For example {6, 20} gives the prefix
     * followed by "6;20h".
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

        result.append('h');
        terminal.send(result.toString());
    }

    /**
     * Only 20, 6 and 7 have cases here. Mode 2 has none, so it falls into default and is ignored
     * like any other unknown number.
     */
    private void setMode(int mode, Terminal terminal)
    {
        switch(mode)
        {
        default:
            break;

        case 20:
            terminal.setLNMMode(true);
            break;

        case 6:
            terminal.getScreen().setOriginMode(true);
            break;

        case 7:
            terminal.setAutoWrapMode(true);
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
                key = 111;
                break;
            case 1:
                key = 20;
                break;
            case 2:
                key = 121;
                break;
            case 3:
                key = 107;
                break;
            default:
                key = 104;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String CANONICAL_FORM;
    private static final SMCommand instance;
    private static String commandPrefix;

    /**
     * The prefix and canonical form are assigned before the instance is built, so send never sees
     * them unset.
     */
    static 
    {
        commandPrefix = decode("");
        CANONICAL_FORM = decode("");
        instance = new SMCommand();
    }
}
