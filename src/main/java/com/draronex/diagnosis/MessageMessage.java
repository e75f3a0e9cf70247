/*
 * Holds a message's title and text with an index and a flag.
 */
package com.draronex.diagnosis;

public class MessageMessage {
    public int index;
    public int flag;
    public String title;
    public String text;
}
