/*
 * Plain account record with ids, profile, contact, region, token and status fields; newAccount is
 * the only int.
 */
package com.draronex.model;

public class User {

    public String _id;
    public String _ID;
    public String nickname;
    public String headImg;
    public String email;
    public String userid;
    public String name;  //提交用户名，对应nickname
    public String psw;
    public String phone;
    public String region;
    public String token;
    public int newAccount;
    public String status;
}
