package com.draronex.model;

/**
 * One check item in a system and its display state.
 */
public class InfoListModel {
    public boolean status; //项的正常或异常
    public boolean isWait;//项是等待or结果
    public String text; //名称
}
