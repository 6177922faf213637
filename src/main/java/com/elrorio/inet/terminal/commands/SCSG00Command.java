/*
 * Makes the special graphics set the terminal's G0 character set when executed, and sends one
 * fixed canonical string when transmitted. Neither method reads its parameters. The static
 * initializer decodes that string and then creates the single instance that getInstance shares.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class SCSG00Command
    implements ControlCommand
{

    private SCSG00Command()
    {
    }

    public static SCSG00Command getInstance()
    {
        return instance;
    }

    /**
     * Parameters are ignored, so null, an empty array or any values all have the same effect.
     */
    public void execute(int parameters[], Terminal terminal)
    {
        terminal.setG0(SpecialGraphic.getInstance());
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
                key = 108;
                break;
            case 1:
                key = 117;
                break;
            case 2:
                key = 94;
                break;
            case 3:
                key = 92;
                break;
            default:
                key = 10;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static final String CANONICAL_FORM;
    private static final SCSG00Command instance;

    /**
     * The canonical form is decoded before the instance exists, so send never sends an unset
     * value.
     */
    static 
    {
        CANONICAL_FORM = decode("");
        instance = new SCSG00Command();
    }
}
