/*
 * Holds one push message in immutable public fields and can flatten it into a map.
 */
package com.bilibili.lib.push.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message to show: its text, and what a click on it carries.
 */
public class NotificationEntity {

    public final String taskId;
    public final String title;
    public final String body;
    public final String scheme;
    public final String extra;

    public NotificationEntity(String taskId, String title, String body, String scheme, String extra) {
        this.taskId = taskId;
        this.title = title;
        this.body = body;
        this.scheme = scheme;
        this.extra = extra;
    }

    /**
     * The keys task_id, scheme and extra match those MessageReceiver.createClickEvent reads. A
     * null field becomes a null value in the map.
     */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        map.put("task_id", taskId);
        map.put("title", title);
        map.put("body", body);
        map.put("scheme", scheme);
        map.put("extra", extra);
        return map;
    }
}
