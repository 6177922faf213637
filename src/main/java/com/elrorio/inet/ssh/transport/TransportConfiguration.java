/*
 * Holds the mutable settings a transport is built from: logging level and stream, the MAC and
 * server key signature switches, the version strings, host key pairs, and the service, algorithm
 * and host key verifier objects. The constructor fills every field with a default. Setters replace
 * the values, and the create methods build a fresh logger or ProtocolVersion from whatever is
 * stored at call time. Host keys are kept in a synchronized map and handed out only as a copy, so
 * a TransportServer works from the keys present when it was built.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.ServiceFactory;
import com.elrorio.inet.ssh.util.HostKeyFingerprintVerifier;
import com.elrorio.inet.ssh.util.SshHostKeys;
import com.elrorio.util.Checks;
import com.elrorio.util.Flags;
import com.elrorio.util.Level;

import java.io.PrintStream;
import java.security.KeyPair;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TransportConfiguration {

    private Level loggerLevel;
    private PrintStream loggerStream;
    private boolean checkMac;
    private boolean checkServerKeySignature;
    private String banner;
    private String protocolVersion;
    private String softVersion;
    private String comments;
    /**
     * Maps a host key format's algorithm name to its KeyPair; nothing outside this class reaches
     * it except through the copy made by getKeys.
     */
    private final Map keys;
    private ServiceFactory factory;
    private AlgorithmFactory algorithmFactory;
    private HostKeyVerifier hostKeyVerifier;

    /**
     * Written once by the static initializer; index 0 becomes the default soft version and index 1
     * the default protocol version.
     */
    private static String strings[];

    // Decodes the obfuscated default version strings
    static {
        String values[] = new String[2];
        String s = "";
        // Each character is XORed with a key chosen by its position mod 5, e.g. index 7 gives 7 %
        // 5 = 2 and key 31; running the same loop over the result again restores the input.
        char chars[] = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 60; break;
                case 1: key = 104; break;
                case 2: key = 31; break;
                case 3: key = 71; break;
                default: key = 33; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        // Interned, so an equal string elsewhere in the JVM is the same instance.
        values[0] = (new String(chars)).intern();
        s = "";
        chars = s.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: key = 60; break;
                case 1: key = 104; break;
                case 2: key = 31; break;
                case 3: key = 71; break;
                default: key = 33; break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        values[1] = (new String(chars)).intern();
        strings = values;
    }

    public TransportConfiguration() {
        loggerLevel = Level.LEVEL_4;
        loggerStream = System.out;
        checkMac = true;
        checkServerKeySignature = true;
        banner = "";
        // The indexes are crossed on purpose: the second decoded value is the protocol version and
        // the first is the soft version.
        protocolVersion = strings[1];
        softVersion = strings[0];
        comments = "";
        // Wrapping makes the map's own operations lock on a shared monitor, so addKey and the copy
        // in getKeys from different threads do not interleave inside the map.
        keys = Collections.synchronizedMap(new HashMap());
        // Stays null until setFactory is called; TransportServer reads it in its constructor and
        // later calls isServiceSupported and createService on it, so it must be set before a
        // server is built.
        factory = null;
        algorithmFactory = new AlgorithmFactory();
        hostKeyVerifier = new HostKeyFingerprintVerifier(new SshHostKeys());
    }

    public Level getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(Level level) {
        Checks.notNull(level);
        loggerLevel = level;
    }

    public PrintStream getLoggerStream() {
        return loggerStream;
    }

    public void setLoggerStream(PrintStream stream) {
        Checks.notNull(stream);
        loggerStream = stream;
    }

    /**
     * Each call builds a new Flags from the current level and stream, so changing either setting
     * later leaves loggers already created unchanged.
     */
    public Flags createLogger() {
        return new Flags(loggerLevel, loggerStream);
    }

    public boolean checkMac() {
        return checkMac;
    }

    /**
     * Overloaded with the getter above: the boolean argument selects the setter.
     */
    public void checkMac(boolean flag) {
        checkMac = flag;
    }

    public boolean checkServerKeySignature() {
        return checkServerKeySignature;
    }

    public void checkServerKeySignature(boolean flag) {
        checkServerKeySignature = flag;
    }

    public String getBanner() {
        return banner;
    }

    /**
     * Unlike the logger, factory and verifier setters, the string setters do no null check, so a
     * null goes straight into createProtocolVersion.
     */
    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public ProtocolVersion createProtocolVersion() {
        // Takes the four strings as they are at call time; a later setter call does not change a
        // ProtocolVersion already created.
        return new ProtocolVersion(banner, protocolVersion, softVersion, comments);
    }

    public Map getKeys() {
        // Returns a new HashMap with the same entries, so changes by the caller never reach this
        // configuration and a later addKey never reaches a copy already handed out.
        return new HashMap(keys);
    }

    /** algorithm: the host key format's name (KeyFormat.getAlgorithm()) that TransportServer looks the key up by */
    public void addKey(String algorithm, KeyPair keyPair) {
        // A second pair for the same algorithm replaces the first.
        keys.put(algorithm, keyPair);
    }

    public ServiceFactory getFactory() {
        return factory;
    }

    public void setFactory(ServiceFactory serviceFactory) {
        Checks.notNull(serviceFactory);
        factory = serviceFactory;
    }

    public AlgorithmFactory getAlgorithmFactory() {
        return algorithmFactory;
    }

    public void setAlgorithmFactory(AlgorithmFactory factory) {
        Checks.notNull(factory);
        algorithmFactory = factory;
    }

    public HostKeyVerifier getHostKeyVerifier() {
        return hostKeyVerifier;
    }

    public void setHostKeyVerifier(HostKeyVerifier verifier) {
        Checks.notNull(verifier);
        hostKeyVerifier = verifier;
    }

}
