/*
 * Builds an SbbListener as a dynamic proxy, so each interface method call is routed to invoke.
 * invoke logs the method name and its first argument in two parallel lists, and last searches that
 * log from the newest entry backwards.
 */
package com.nortador.smartbackbrace.activity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** A listener that records each callback it gets, as "name" or "name value", in order. */
public final class Recorder implements InvocationHandler {
    public final List<String> calls = new ArrayList<>();
    public final List<Object> values = new ArrayList<>();
    public final SbbBluetoothService.SbbListener listener = (SbbBluetoothService.SbbListener) Proxy.newProxyInstance(
            SbbBluetoothService.SbbListener.class.getClassLoader(),
            new Class<?>[]{SbbBluetoothService.SbbListener.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // hashCode and equals answer by identity, so the proxy can be added to and found in
        // listener collections. Without this, those calls would be logged as callbacks.
        if (method.getName().equals("hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (method.getName().equals("equals")) {
            return proxy == args[0];
        }
        // Only the first argument is kept. A call with no arguments is stored as a null value with
        // just the bare name.
        values.add(args == null ? null : args[0]);
        calls.add(method.getName() + (args == null ? "" : " " + args[0]));
        return null;
    }

    /** The value that the last call of that name got. */
    public Object last(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            // split keeps the text before the first space, so an entry "onReadStrain 1234" matches
            // the name onReadStrain.
            if (calls.get(i).split(" ")[0].equals(name)) {
                return values.get(i);
            }
        }
        throw new AssertionError("no " + name + " in " + calls);
    }
}
