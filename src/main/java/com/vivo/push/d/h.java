/*
 * Handles the result of a tag or alias operation. It splits the success and failure entries by
 * prefix and records the successful names through the com.vivo.push.e singleton. It then stores a
 * result code for the request id and posts an i or j object carrying the lists to com.vivo.push.m.
 * Tags are processed before aliases, and each group runs only when it has entries.
 */
package com.vivo.push.d;

import java.util.ArrayList;
import java.util.List;

final class h extends z
{
    h(com.vivo.push.o command)
    {
        super(command);
    }

    @Override
    protected final void a(com.vivo.push.o command)
    {
        com.vivo.push.b.t result = (com.vivo.push.b.t) command;
        List<String> successItems = result.d();
        List<String> failedItems = result.e();
        List<String> successTags = new ArrayList<>();
        List<String> successAliases = new ArrayList<>();
        List<String> failedTags = new ArrayList<>();
        List<String> failedAliases = new ArrayList<>();
        int resultCode = result.h();
        String requestId = result.g();
        // Entries are prefixed with "ali/" for aliases and "tag/" for tags
        if (successItems != null)
        {
            for (String item : successItems)
            {
                if (item.startsWith("ali/"))
                {
                    // replace removes every occurrence, not just the prefix: "ali/fooali/bar"
                    // becomes "foobar". Entries with neither prefix are dropped, and a null list
                    // counts as empty.
                    successAliases.add(item.replace("ali/", ""));
                    continue;
                }
                if (item.startsWith("tag/"))
                    successTags.add(item.replace("tag/", ""));
            }
        }
        if (failedItems != null)
        {
            for (String item : failedItems)
            {
                if (item.startsWith("ali/"))
                {
                    failedAliases.add(item.replace("ali/", ""));
                    continue;
                }
                if (item.startsWith("tag/"))
                    failedTags.add(item.replace("tag/", ""));
            }
        }
        if (successTags.size() > 0 || failedTags.size() > 0)
        {
            if (successTags.size() > 0)
                com.vivo.push.e.a().b(successTags);
            // Any failed tag makes the stored code 10000, while the posted i object still receives
            // the original resultCode.
            com.vivo.push.e.a().a(result.g(), failedTags.size() > 0 ? 10000 : resultCode);
            com.vivo.push.m.b(new i(this, resultCode, successTags, failedTags, requestId));
        }
        // This return only skips the alias step; the tag results above were already recorded.
        if (successAliases.size() <= 0 && failedAliases.size() <= 0)
        {
            return;
        }
        if (successAliases.size() > 0)
            com.vivo.push.e.a().c(successAliases);
        com.vivo.push.e.a().a(result.g(), resultCode);
        com.vivo.push.m.b(new j(this, resultCode, successAliases, failedAliases, requestId));
    }
}
