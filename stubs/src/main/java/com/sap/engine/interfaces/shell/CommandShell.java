// Stand-in for the engine's shell: runs command lines through the registered commands, as the engine's console would.
package com.sap.engine.interfaces.shell;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * The shell: keeps the registered commands and runs a line "name arg1 "arg 2" ..." through the
 * command of that name (case does not matter; when two groups have the same name, the one
 * registered last wins, and "group/name" picks one). Built in: "help" lists the commands, "man
 * name" prints a command's help.
 */
public class CommandShell implements ShellInterface {

    private final Map<Integer, Command[]> mm_registered = new LinkedHashMap<Integer, Command[]>();
    private final Properties mm_variables = new Properties();
    private int mm_nextId = 1;

    private final Environment mm_environment = new Environment() {
        public String getVariable(String name) {
            return mm_variables.getProperty(name);
        }
    };

    public synchronized int registerCommands(Command[] commands) {
        int id = mm_nextId++;
        mm_registered.put(id, commands.clone());
        return id;
    }

    public synchronized void unregisterCommands(int id) {
        mm_registered.remove(id);
    }

    /** Sets a shell variable (null removes it). */
    public void setVariable(String name, String value) {
        if (value == null) {
            mm_variables.remove(name);
        } else {
            mm_variables.setProperty(name, value);
        }
    }

    /** The command of that name ("name" or "group/name"), or null. */
    public synchronized Command getCommand(String name) {
        String n = name.toLowerCase(Locale.ENGLISH);
        Command found = null;
        for (Command[] batch : mm_registered.values()) {
            for (Command c : batch) {
                String cn = c.getName().toLowerCase(Locale.ENGLISH);
                if (cn.equals(n) || (String.valueOf(c.getGroup()).toLowerCase(Locale.ENGLISH) + "/" + cn).equals(n)) {
                    found = c;
                }
            }
        }
        return found;
    }

    /** All registered commands, in registration order. */
    public synchronized Command[] getCommands() {
        List<Command> all = new ArrayList<Command>();
        for (Command[] batch : mm_registered.values()) {
            for (Command c : batch) {
                all.add(c);
            }
        }
        return all.toArray(new Command[all.size()]);
    }

    /**
     * Runs one command line. An empty line does nothing.
     *
     * @return false when the line names no command (a message says so on out)
     */
    public boolean execute(String line, InputStream in, OutputStream out) {
        PrintStream print = new PrintStream(out, true);
        String[] words = split(line);
        if (words.length == 0) {
            return true;
        }
        String name = words[0];
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        if (name.equalsIgnoreCase("help")) {
            for (Command c : getCommands()) {
                print.println(c.getGroup() + "/" + c.getName());
            }
            return true;
        }
        if (name.equalsIgnoreCase("man") && args.length == 1 && getCommand(args[0]) != null) {
            print.println(getCommand(args[0]).getHelpMessage());
            return true;
        }
        Command command = getCommand(name);
        if (command == null) {
            print.println("Unknown command: " + name + " (help lists the commands)");
            return false;
        }
        try {
            command.exec(mm_environment, in, out, args);
        } catch (RuntimeException e) {
            print.println("Command " + name + " failed: " + e);
            e.printStackTrace(print);
        }
        print.flush();
        return true;
    }

    /** Splits a line into words at blanks; double quotes keep blanks in a word. */
    static String[] split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (int i = 0; line != null && i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(ch) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(ch);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words.toArray(new String[words.size()]);
    }
}
