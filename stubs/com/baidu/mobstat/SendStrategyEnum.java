package com.baidu.mobstat;

/**
 * Stand-in for the analytics SDK's send strategy (the SDK is not in the tree or any registry).
 * Only the constant App uses.
 */
public enum SendStrategyEnum {
    APP_START
}
