package com.elrorio.inet.email;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The addresses of an address header (RFC 5322), e.g.
 * {@code "Doe, Jane" <jane@example.org>, bob@example.org}: split at the
 * commas outside quotes and angle brackets. A display name keeps its
 * quotes.
 */
public class EmailAddressList {

    private Vector addresses = new Vector();

    public EmailAddressList(String list) {
        boolean quoted = false;
        boolean inAngle = false;
        int start = 0;
        for (int i = 0; i <= list.length(); i++) {
            char c = i < list.length() ? list.charAt(i) : 0;
            if (c == '"')
                quoted = !quoted;
            else if (!quoted && (c == '<' || c == '>'))
                inAngle = c == '<';
            else if (i == list.length() || (c == ',' && !quoted && !inAngle)) {
                add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
    }

    private void add(String entry) {
        if (entry.length() == 0)
            return;
        int open = entry.lastIndexOf('<');
        int close = entry.lastIndexOf('>');
        if (open == -1 || close < open) {
            addresses.addElement(new EmailAddress(null, entry));
        } else {
            addresses.addElement(new EmailAddress(entry.substring(0, open).trim(),
                entry.substring(open + 1, close).trim()));
        }
    }

    public Enumeration getEmailAddresses() {
        return addresses.elements();
    }
}
