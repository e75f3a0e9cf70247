/*
 * Turns each cordova.exec action into a message class and runs it. execute resolves the class name
 * and reuses the instance cached in MessageUtils, or creates one by reflection. It then attaches
 * the current activity and callback and dispatches: HardwareMessage runs on the UI thread,
 * BaseMapMessage goes through invoke, which picks a public method by the func name, and any other
 * message runs its own execute. Unknown or unusable classes return false to Cordova.
 */
package com.draronex.ad10;

import com.draronex.model.BaseModel;
import com.draronex.msg.BaseMapMessage;
import com.draronex.msg.BaseMessage;
import com.draronex.msg.BluetoothMessage;
import com.draronex.msg.HardwareMessage;
import com.draronex.msg.MessageUtils;
import com.google.gson.Gson;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands each cordova.exec call of the page to the message classes:
 * cordova.exec(ok, err, "MessagePlugin", "&lt;MessageClass&gt;", [{func: "...", data: ...}]).
 * One instance per class, kept in MessageUtils; every reply is left to the message.
 */
public class MessagePlugin extends CordovaPlugin {

    private static final String PACKAGE = "com.draronex.msg.";

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        // A short action such as "BluetoothMessage" becomes "com.draronex.msg.BluetoothMessage";
        // an action containing a dot is used as the full name.
        String className = action.contains(".") ? action : PACKAGE + action;
        BaseMessage msg = MessageUtils.getInstance().getMessage(className);
        if (msg == null) {
            msg = create(className);
            if (msg == null) {
                // Returning false makes Cordova report an invalid action to the page.
                return false;
            }
            MessageUtils.getInstance().put(className, msg);
        }
        // The cached instance is shared across calls, so its activity and callback are replaced
        // each time and the reply goes to the latest call.
        msg.activity = cordova.getActivity();
        msg.callbackContext = callbackContext;
        msg.Init(callbackContext);
        BaseMessage message = msg;
        if (message instanceof HardwareMessage) {
            // its funcs change window flags: UI thread only
            cordova.getActivity().runOnUiThread(() -> message.execute(args));
        } else if (message instanceof BaseMapMessage) {
            // A missing or non-object first argument becomes an empty object, which has no func
            // and so ends in the 406 reply.
            invoke(message, args.optJSONObject(0) == null ? new JSONObject() : args.optJSONObject(0));
        } else {
            message.execute(args);
        }
        return true;
    }

    private static BaseMessage create(String className) {
        try {
            Class<?> c = Class.forName(className);
            // Rejects classes that are not BaseMessage subclasses, and abstract ones, before any
            // instance is made.
            if (!BaseMessage.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) {
                return null;
            }
            if (c == BluetoothMessage.class) {
                // BluetoothMessage keeps its own singleton, so the cache holds that same instance.
                return BluetoothMessage.getInstance();
            }
            // Needs a no-argument constructor; without one the ReflectiveOperationException ends
            // in null.
            return (BaseMessage) c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** Calls the public method the func names, with the object, with nothing, or with its data text. */
    private static void invoke(BaseMessage msg, JSONObject o) throws JSONException {
        String name = o.optString("func");
        Class<?> c = msg.getClass();
        try {
            // Tries three signatures in order: (JSONObject), then (), then (String). For
            // {func:"foo", data:"x"} with only foo(String) declared, foo receives "x"; if data is
            // absent it receives null.
            Method m = find(c, name, JSONObject.class);
            if (m != null) {
                m.invoke(msg, o);
                return;
            }
            m = find(c, name);
            if (m != null) {
                m.invoke(msg);
                return;
            }
            m = find(c, name, String.class);
            if (m != null) {
                m.invoke(msg, o.optString("data", null));
                return;
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            // The cause the method threw is rethrown instead of the reflection wrapper.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        // Reached only when no public method of the three signatures has the func name.
        BaseModel<String> model = new BaseModel<>();
        model.code = 406;
        model.msg = "not find func";
        msg.setResult(new JSONObject(new Gson().toJson(model)));
    }

    private static Method find(Class<?> c, String name, Class<?>... types) {
        try {
            // getDeclaredMethod sees only methods declared in the class itself, not inherited
            // ones, and only public ones are used.
            Method m = c.getDeclaredMethod(name, types);
            return Modifier.isPublic(m.getModifiers()) ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
