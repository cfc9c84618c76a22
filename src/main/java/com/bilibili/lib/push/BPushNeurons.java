/*
 * Routes each tracking event into BPushReportHelper.send, using the app stored by setup.
 */
package com.bilibili.lib.push;

import java.util.Map;

/**
 * Tracking events, sent as reports.
 */
final class BPushNeurons {

    static void trackT(boolean force, String eventId, Map<String, String> params) {
        BPushReportHelper.send(BPushFoundation.getApp(), eventId, params);
    }
}
