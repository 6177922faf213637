/*
 * Maps host names to their known fingerprints through a synchronized map, so threads can share the
 * store.
 */
package com.elrorio.inet.ssh.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The known host key fingerprints, by host name.
 */
public class SshHostKeys {

    private final Map fingerprints = Collections.synchronizedMap(new HashMap());

    public void put(String host, String fingerprint) {
        // A second put for a host replaces its fingerprint.
        fingerprints.put(host, fingerprint);
    }

    public String getFingerprint(String host) {
        // Returns null for a host that has no entry.
        return (String) fingerprints.get(host);
    }
}
