/*
 * Represents a status reply that carries the superclass's code plus a human-readable message and a
 * language tag. readFrom reads the request id, code, message and tag in that order. writeTo must
 * keep the same order after the superclass's fields. toString joins the superclass text with
 * labels built when the class loads.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus2 extends SshFxpStatus {

    /**
     * A static flag shared by all instances. toString here reads it, and SshFxpSymlink.toString
     * can flip it.
     */
    public static boolean verbose = false;

    /**
     * Reads from the stream starting at the request id, so the caller must already have consumed
     * everything before it.
     */
    public static SftpPacket readFrom(InputStream input) throws IOException {
        long id = SshUint32.readLongFrom(input);
        int code = SshUint32.readIntFrom(input);
        String message = SshString.readStringFrom(input);
        String langTag = SshString.readStringFrom(input);
        // The constructor takes no id, so the id is set after construction.
        SftpPacket packet = new SshFxpStatus2(code, message, langTag);
        packet.setId(id);
        return packet;
    }

    protected final String message;
    protected final String languageTag;

    /**
     * Null message or tag is rejected, but empty strings are accepted.
     */
    public SshFxpStatus2(int code, String message, String languageTag) {
        super(code);
        Checks.checkNotNull(message);
        Checks.checkNotNull(languageTag);
        this.message = message;
        this.languageTag = languageTag;
    }

    public String getMessage() {
        return message;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeStringTo(message, out);
        SshString.writeStringTo(languageTag, out);
    }

    /**
     * The output is the superclass text, then labels2[1] with the message, then labels2[0] with
     * the language tag.
     */
    public String toString() {
        boolean bl = SshFxpStatus2.verbose;
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(super.toString());
        stringBuffer.append(labels2[1]).append(this.message);
        stringBuffer.append(labels2[0]).append(this.languageTag).append("");
        String result = stringBuffer.toString();
        if (bl) Checks.counter++;
        return result;
    }

    /**
     * Built once at class load, with the entries in the order toString expects.
     */
    private static String[] labels2;
    static {
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        int n2 = chars.length;
        char[] cArray = chars;
        for (int i2 = 0; n2 > i2; ++i2) {
            char[] cArray2 = cArray;
            int n3 = i2;
            char c2 = cArray[n3];
            int n4 = '7';//55
            // Each character is XORed with a key chosen by position mod 5, for example position 6
            // gives 6 % 5 = 1 and key 109.
            switch (i2 % 5) {
            case 0: {
                n4 = '+';
                //43
                break;
            }
            case 1: {
                n4 = 'm';
                //109
                break;
            }
            case 2: {
                n4 = 't';
                //116
                break;
            }
            case 3: {
                n4 = '-';
                //45
                break;
            }
            default: {
                n4 = '7';
            }
            }
            // toCharArray returns a new array, so the XOR changes that copy in place and leaves
            // the literal untouched.
            cArray2[n3] = (char)(c2 ^ n4);
        }
        String string = new String(cArray).intern();
        String string2 = string;
        strings[0] = string;
        char[] chars2 = "".toCharArray();
        int n5 = chars2.length;
        char[] cArray3 = chars2;
        // This second loop repeats the same five-key cycle for entry 1.
        for (int i3 = 0; n5 > i3; ++i3) {
            char[] cArray4 = cArray3;
            int n6 = i3;
            char c3 = cArray3[n6];
            int n7 = '7';
            //55
            switch (i3 % 5) {
            case 0: {
                n7 = '+';
                //43
                break;
            }
            case 1: {
                n7 = 'm';
                //109
                break;
            }
            case 2: {
                n7 = 't';
                //116
                break;
            }
            case 3: {
                n7 = '-';
                //45
                break;
            }
            default: {
                n7 = '7';
            }
            }
            cArray4[n6] = (char)(c3 ^ n7);
        }
        string = new String(cArray3).intern();
        string2 = string;
        strings[1] = string;
        SshFxpStatus2.labels2 = strings;
    }

}
