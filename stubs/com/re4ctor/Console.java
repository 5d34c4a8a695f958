/* Stand-in for the Reactor framework's console, the host program's; it prints to standard output. */
package com.re4ctor;

public class Console {

    public static void println(String line) {
        System.out.println(line);
    }
}
