package com.bilibili.lib.push;

/**
 * The token and push type a report is about.
 */
final class EventInfo {

    final String token;
    final int pushType;

    EventInfo(String token, int pushType) {
        this.token = token;
        this.pushType = pushType;
    }
}
