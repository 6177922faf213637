/*
 * Makes US ASCII the terminal's G1 character set when executed, and sends one fixed canonical
 * string when transmitted. Neither method reads its parameters. The static initializer decodes
 * that string and then creates the single instance that getInstance shares.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class SCSG1BCommand
    implements ControlCommand
{

    private SCSG1BCommand()
    {
    }

    public static SCSG1BCommand getInstance()
    {
        return instance;
    }

    /**
     * Parameters are ignored, so null, an empty array or any values all have the same effect.
     */
    public void execute(int parameters[], Terminal terminal)
    {
        terminal.setG1(USAscii.getInstance());
    }

    /**
     * The same string is sent whatever parameters are passed.
     */
    public void send(int parameters[], Terminal terminal)
    {
        terminal.send(CANONICAL_FORM);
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
                key = 115;
                break;
            case 1:
                key = 122;
                break;
            case 2:
                key = 14;
                break;
            case 3:
                key = 22;
                break;
            default:
                key = 50;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String CANONICAL_FORM;
    private static final SCSG1BCommand instance;

    /**
     * The canonical form is decoded before the instance exists, so send never sends an unset
     * value.
     */
    static 
    {
        CANONICAL_FORM = decode("");
        instance = new SCSG1BCommand();
    }
}
