/*
 * Public-field holder for one system message: ids, text, type, send details, count and a sent
 * flag.
 */
package com.velravik.ipcpad.entity;

public class SystemMessage {
    public String id;
    public String others;
    public String title;
    public String content;

    public int type;
    public String sendType;
    public String sendTime;
    public int num;
    public boolean isSend;
}
