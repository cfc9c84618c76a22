package com.vivo.push;

import java.util.List;

/**
 * The app's callback for the results of its tag and alias requests.
 */
public interface PushMessageCallback
{
    void onSetTags(int code, List<String> successTags, List<String> failedTags, String requestId);

    void onSetAlias(int code, List<String> successAliases, List<String> failedAliases, String requestId);
}
