/*
 * Stand-in for the Reactor framework's controller, the host program that loads the screens. It is
 * there without any set-up; its hook manager has no listeners, so it prints each hook it is thrown.
 */
package com.re4ctor;

import java.util.HashMap;

public class ReactorController {
    public static ReactorController reactorController = new ReactorController();
    private HookManager hookManager = new HookManager();

    public HookManager getHookManager() {
        return hookManager;
    }

    public static class HookManager {

        public void throwHook(String name, HashMap<String, Object> data) {
            Console.println("hook " + name + " " + data);
        }
    }
}
