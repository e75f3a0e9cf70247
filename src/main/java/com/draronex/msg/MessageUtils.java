/*
 * Process-wide registry that maps a class-name string to one BaseMessage, held in a single eagerly
 * created static instance. put keeps the first message stored under a name, and getMessage returns
 * it or null; the no-argument form looks up the entry keyed by DiagnosisMessage's class name and
 * casts it.
 */
package com.draronex.msg;

import java.util.HashMap;

public class MessageUtils {
    private static MessageUtils utils = new MessageUtils();
    private HashMap<String,BaseMessage> map;
    private MessageUtils(){
        map = new HashMap<>();
        map.clear();
    }

    public static MessageUtils getInstance(){
        return utils;
    }

    public BaseMessage getMessage(String className) {
        if(!map.containsKey(className)){
            return null;
        }
        return map.get(className);
    }

    public DiagnosisMessage getMessage(){
        if(!map.containsKey(DiagnosisMessage.class.getName())){
            return null;
        }
        // The cast throws ClassCastException if a different BaseMessage subtype was stored under
        // DiagnosisMessage's class name.
        return (DiagnosisMessage) map.get(DiagnosisMessage.class.getName());
    }

    public void put(String className,BaseMessage message){
        if(map.containsKey(className))return;
        map.put(className,message);
    }
}
