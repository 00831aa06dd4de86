/*
 * Value holder that pairs a size, which can be changed later, with a fixed period; only the size
 * has a setter.
 */
package com.velravik.ipcpad.entity;

/**
 * An account's cloud storage: size in GB and the period it runs for (months).
 */
public class AccountCloudSize {

    private int size;
    private final int time;

    public AccountCloudSize(int size, int time) {
        this.size = size;
        this.time = time;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getTime() {
        return time;
    }
}
