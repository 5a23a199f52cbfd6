// Stand-in for the engine's lock table entry: owner, user, locked name and argument, mode and count.
package com.sap.engine.frame.core.locking;

import java.io.Serializable;

public class LockEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mm_owner;
    private final String mm_user;
    private final String mm_name;
    private final String mm_argument;
    private final char mm_mode;
    private final int mm_count;

    public LockEntry(String owner, String user, String name, String argument, char mode, int count) {
        mm_owner = owner;
        mm_user = user;
        mm_name = name;
        mm_argument = argument;
        mm_mode = mode;
        mm_count = count;
    }

    public String getOwner() {
        return mm_owner;
    }

    public String getUser() {
        return mm_user;
    }

    public String getName() {
        return mm_name;
    }

    public String getArgument() {
        return mm_argument;
    }

    /** 'S' shared, 'E' exclusive cumulative, 'X' exclusive non-cumulative, 'O' optimistic. */
    public char getMode() {
        return mm_mode;
    }

    /** How often the owner holds it (cumulative locks). */
    public int getCount() {
        return mm_count;
    }

    public String toString() {
        return mm_mode + " " + mm_name + "(" + mm_argument + ") owner=" + mm_owner + " user=" + mm_user + " x" + mm_count;
    }
}
