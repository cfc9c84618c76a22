package com.bilibili.lib.push;

/**
 * A clicked notification: its task id, its scheme and the extra it carried.
 */
final class ClickInfo {

    String mTasId;
    final String mContent;
    final String mExtra;

    ClickInfo(String tasId, String content, String extra) {
        this.mTasId = tasId;
        this.mContent = content;
        this.mExtra = extra;
    }
}
