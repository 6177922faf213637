package com.elrorio.inet.email;

import java.io.Serializable;

/**
 * One mail address with its display name as written (null when none).
 */
public class EmailAddress implements Serializable {

    private String name;
    private String email;

    public EmailAddress(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
