package com.draronex.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;
import com.draronex.ad10.MainApplication;
import com.draronex.common.ACache;
import com.draronex.common.SystemUtil;
import com.draronex.common.VersionUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Rows live in the "oper" table; id is assigned by create, not by the database.
 */
@Table("oper")
public class OperModel {
    @PrimaryKey(AssignType.BY_MYSELF)
    public String id;//记录id
    public String username;//用户名
    public String time;//时间
    public String method;//方法
    public String api;//接口
    public String reqcontent;//请求内容

    //0: 准备要发送
    //1： 已发送
    public int state;
    public String exception;//错误信息范围
    public int lvl;//错误等级

    public String version;//app的version
    public String remark;
    public String result;


    /**
     * The username stays null when no cached user exists. The id starts with the time to the
     * second, as in "240105140309", followed by a random suffix, so logs made in the same second get
     * distinct keys. Time and id come from two separate Date calls, so they may differ by a second.
     * State starts at 0, ready to send.
     */
    public static OperModel create(String method, String api, String reqcontent, String exception,String result,int lvl) {
        MainApplication instance = MainApplication.getInstance();
        OperModel operationLog = new OperModel();
        String asString = ACache.get(instance).getAsString("user");
        if (!TextUtils.isEmpty(asString)) {
            User user = new Gson().fromJson(asString, User.class);
            operationLog.username = user.name;
        }
        operationLog.time = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
        operationLog.id = (new SimpleDateFormat("yyMMddHHmmss")).format(new Date()) + "-" + UUID.randomUUID().toString();
        operationLog.version = VersionUtil.getVersionName(instance);
        operationLog.state = 0;
        operationLog.method = method;
        operationLog.api = api;
        operationLog.reqcontent = reqcontent;
        operationLog.exception = exception;
        operationLog.result = result;
        operationLog.lvl = lvl;
        operationLog.remark = SystemUtil.getResult();
        return operationLog;
    }
}
