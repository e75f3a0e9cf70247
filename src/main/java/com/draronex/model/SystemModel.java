/*
 * Scanned system with name, title, status flags and a list of item results that starts empty.
 */
package com.draronex.model;

import java.util.ArrayList;
import java.util.List;

public class SystemModel {
    public String name;
    public String title;
    public boolean status;   //系统的正常或异常
    public boolean scaned;   //是否已扫描
    public List<InfoListModel> infoList = new ArrayList<>();//每个系统里各个检测项的状态
}
