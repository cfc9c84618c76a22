package com.base.qrcodeinterface;

import java.util.Map;

/**
 * Receives the scanner's tracking events: "page", "gallery" and "finish".
 */
public interface ITrackData {
    void scanTrackData(String event, Map<String, String> data);
}
