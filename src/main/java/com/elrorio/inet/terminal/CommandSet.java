package com.elrorio.inet.terminal;

/**
 * A set of control commands the terminal answers to other than the
 * ANSI ones it starts with (RM 2 selects VT52Set).
 */
public interface CommandSet {
}
