package com.bilibili.lib.push

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.bilibili.gsdroid.ProcessUtils
import com.bilibili.gsdroid.thread.HandlerThreads
import com.bilibili.lib.push.utils.RomUtils

object RedDotHelper {

    private const val TAG = "RedDotHelper"

    /**
     * Cleared on the first reportRedDot call even when neither provider answers, so the read-back
     * event is attempted only once.
     */
    private var reportRedDotReport = true

    /**
     * Guards the clear-result event of clearBadgeWithUri; it is cleared only after the provider
     * calls have returned without throwing.
     */
    private var setBadgeNumReport = true

    /**
     * Guards the single badge-number event of reportOppoRedDotNum.
     */
    private var reportOppoRedDotReport = true

    /**
     * Guards reportOppoClear; it is cleared only after the RomUtils check passes there.
     */
    private var setOppoBadgeNumReport = true

    @JvmStatic
    fun clearRedDot(context: Context) {
        val pushConfig = BPush.getPushConfig()
        val allowClearRedDot = pushConfig.pushParams.clearReddot()
        if (allowClearRedDot) {
            BPushLog.i(TAG, "clearRedDot process = " + ProcessUtils.myProcName())
            if (ProcessUtils.isMainProcess()) {
                // setBadgeNum runs before reportRedDot so that the read-back sees the count just
                // written; both make synchronous provider calls off the caller's thread.
                BPush.getPushConfig().executor. submit {
                    setBadgeNum(context, 0)
                    reportRedDot(context)
                }
            }
        }
    }

    private fun reportRedDot(context: Context) {
        if (!reportRedDotReport) return
        reportRedDotReport = false
        // The count is read back from whichever launcher provider reports a MIME type, uriHonor
        // first, one second later on the HandlerThreads handler; a null type counts as empty for
        // TextUtils.isEmpty.
        val uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/")
        val uriHonor = Uri.parse("content://com.hihonor.android.launcher.settings/badge/")
        val honorType = context.contentResolver.getType(uriHonor)
        val emuiType = context.contentResolver.getType(uri) ?: ""
        if (!TextUtils.isEmpty(honorType)) {
            HandlerThreads.postDelayed(3, {
                val params: HashMap<String, String> = HashMap()
                params["uri"] = uriHonor.toString()
                params["badgenumber"] = getBadgenumber(uriHonor, context)
                BPushNeurons.trackT(false, "infra.push.reddot.number", params)
            }, 1000)

            return
        }
        if (!TextUtils.isEmpty(emuiType)) {
            HandlerThreads.postDelayed(3, {
                val params: HashMap<String, String> = HashMap()
                params["uri"] = uri.toString()
                params["badgenumber"] = getBadgenumber(uri, context)
                BPushNeurons.trackT(false, "infra.push.reddot.number", params)
            }, 1000)
            return
        }
    }

    /**
     * Asks the provider for getbadgeNumber, keyed by package and class, and returns the reply's
     * badgenumber as text. A reply without that key yields the text null; a null reply fails the
     * !! check, and any Throwable yields an empty string, so the event is still sent.
     */
    private fun getBadgenumber(uri: Uri, context: Context): String {
        val extra = Bundle()
        extra.putString("package", context.packageName)
        val pushConfig = BPush.getPushConfig()
        // startActivityName takes priority; dotClassName from the push params is used only when it
        // is null.
        val classNameStr =
            pushConfig?.startActivityName ?: pushConfig?.pushParams?.dotClassName()
        extra.putString("class", classNameStr)
        return try {
            val bundle =
                context.contentResolver.call(uri, "getbadgeNumber", null, extra)
            "${bundle!!.get("badgenumber")}"
        } catch (e: Throwable) {
            ""
        }
    }

    /**
     * Skips the clearReddot and main-process checks and runs on the caller's thread; it shares the
     * one-shot flags, so calling it first uses up the clear-result report.
     */
    @JvmStatic
    fun mockDot(context: Context, dotNumb: Int) {
        setBadgeNum(context, dotNumb)
    }

    private fun setBadgeNum(context: Context, dotNumb: Int) {
        val uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/")
        val uriHonor = Uri.parse("content://com.hihonor.android.launcher.settings/badge/")

        val honorType = context.contentResolver.getType(uriHonor)
        val emuiType = context.contentResolver.getType(uri) ?: ""

        // The order of checks picks the path: if uriHonor has a type, uri is ignored; if neither
        // has one, the generic provider is tried on any device.
        if (!TextUtils.isEmpty(honorType)) {
            clearBadgeWithUri(context, dotNumb, uriHonor, "honor")
            return
        }
        if (!TextUtils.isEmpty(emuiType)) {
            clearBadgeWithUri(context, dotNumb, uri, "huawei")
            return
        }
        setOppoBadgeNum(context, dotNumb)
        return
    }

    /**
     * Writes app_badge_count via setAppBadgeCount and treats only an echoed count of 0 as success.
     * For example, mockDot with 5, echoed back as 5, is reported as a failure with info
     * badgeNum_5.
     */
    private fun setOppoBadgeNum(context: Context, dotNumb: Int) {
        try {
            val mainData = Bundle()
            mainData.putInt("app_badge_count", dotNumb)
            val bundle = context.contentResolver.call(
                Uri.parse("content://com.android.badge/badge"),
                "setAppBadgeCount",
                null,
                mainData
            )
            val bundleNum = StringBuilder()
            // A null reply is reported as a failure, and the number event is skipped.
            if (bundle == null) {
                val info = "bundle is null"
                reportOppoClear(false, "content://com.android.badge/badge", info)
                return
            } else {
                if (bundle.containsKey("app_badge_count")) {
                    val badgeCount = bundle.getInt("app_badge_count")
                    bundleNum.append("badgeNum_").append(badgeCount)
                    // The echoed count is sent as the badge-number event whether or not it is 0.
                    reportOppoRedDotNum("content://com.android.badge/badge", badgeCount)
                    val isSuccess = badgeCount == 0
                    BPushLog.i(
                        TAG, "clearBadgeBy " +
                                "content://com.android.badge/badge success"
                    )
                    if (isSuccess) {
                        reportOppoClear(isSuccess, "content://com.android.badge/badge", null)
                        return
                    }
                } else {
                    bundleNum.append("not containsKey app_badge_count")
                }
                val info = bundleNum.toString()

                reportOppoClear(false, "content://com.android.badge/badge", info)
                return
            }
        } catch (e: Exception) {
            // An exception thrown by the provider call is reported as a failure, with its message
            // as the info.
            BPushLog.i(TAG, e.toString())
            e.printStackTrace()
            BPushLog.i(
                TAG, "clearBadgeBy content://com.android.badge/badge failure"
            )
            reportOppoClear(false, "content://com.android.badge/badge", e.message)
            return
        }

    }

    private fun reportOppoRedDotNum(uri: String, number: Int) {
        if (!reportOppoRedDotReport) return
        reportOppoRedDotReport = false
        HandlerThreads.postDelayed(3, {
            val params: HashMap<String, String> = HashMap()
            params["uri"] = uri
            params["badgenumber"] = number.toString()
            BPushNeurons.trackT(false, "infra.push.reddot.number", params)
            BPushLog.i(TAG, "reportOppoRedDotNum $uri number = $number")
        }, 1000)
    }

    private fun reportOppoClear(isSuccess: Boolean, uri: String, failureInfo: String?) {
        // Only the three RomUtils checks let the event through; on other devices nothing is sent
        // and the flag stays set.
        if (!(RomUtils.isOppoRom() || RomUtils.isOnePlusRom() || RomUtils.isRealmeRom()))
            return
        if (!setOppoBadgeNumReport) return
        setOppoBadgeNumReport = false
        if (isSuccess) {
            val params: HashMap<String, String> = HashMap()
            params["uri"] = uri
            params["result_code"] = "0"
            BPushNeurons.trackT(false, "infra.push.reddot.clear", params)
            BPushLog.i(TAG, "reportOppoClear $uri success")
            return
        }
        val params: HashMap<String, String> = HashMap()
        params["uri"] = uri
        params["info"] = failureInfo ?: ""
        params["result_code"] = "1"
        BPushNeurons.trackT(false, "infra.push.reddot.clear", params)
        BPushLog.i(TAG, "reportOppoClear $uri failure")
        return
    }

    /**
     * Sends change_badge with package, class and badgenumber. A null reply falls back to
     * setAppBadgeCount on the generic provider, and degrade records that finalUrl now names that
     * provider.
     */
    private fun clearBadgeWithUri(context: Context, dotNumb: Int, uri: Uri, rom: String) {
        try {
            val mainData = Bundle()
            mainData.putString("package", context.packageName)
            val pushConfig = BPush.getPushConfig()
            val classNameStr =
                pushConfig?.startActivityName ?: pushConfig?.pushParams?.dotClassName()
            mainData.putString("class", classNameStr)
            mainData.putInt("badgenumber", dotNumb)
            var finalUrl = uri.toString()
            var bundle =
                context.contentResolver.call(uri, "change_badge", null, mainData)
            var degrade = false
            BPushLog.i(TAG, "clearBadgeBy $uri success")
            val deltaNum = StringBuilder()
            if (bundle == null) {
                // Fall back to the generic badge provider and report against it
                degrade = true
                finalUrl = "content://com.android.badge/badge"
                val mainData2 = Bundle()
                mainData2.putInt("app_badge_count", dotNumb)
                mainData2.putString("app_shortcut_class_name", classNameStr)
                bundle = context.contentResolver.call(
                    Uri.parse("content://com.android.badge/badge"),
                    "setAppBadgeCount",
                    null,
                    mainData2
                )
            }
            // The flag is checked after the provider calls, so the badge is still written on every
            // call while only the first outcome is reported.
            if (!setBadgeNumReport) return
            setBadgeNumReport = false
            if (bundle != null) {
                // A result containing success reports code 0 with that text. In degrade mode, a
                // reply with no result but app_badge_count 0 reports code 0 with degrade clear
                // success. Every other case falls through to code 1: for example, result fail
                // gives info fail, and a null reply after the fallback gives empty info.
                if (!bundle.containsKey("result") && !(degrade && bundle.containsKey("app_badge_count"))) {
                    deltaNum.append("not containsKey result")
                } else if (bundle.containsKey("result")) {
                    if ("${bundle.get("result")}".contains("success")) {
                        val params: HashMap<String, String> = HashMap()
                        params["uri"] = finalUrl
                        params["info"] = "${bundle.get("result")}"
                        params["result_code"] = "0"
                        BPushNeurons.trackT(false, "infra.push.reddot.clear", params)
                        BPushLog.i(TAG, "reportClear $uri success")
                        return
                    }
                    deltaNum.append("${bundle.get("result")}")
                } else if (degrade && bundle.containsKey("app_badge_count")) {
                    if (bundle.getInt("app_badge_count") == 0) {
                        val params: HashMap<String, String> = HashMap()
                        params["uri"] = finalUrl
                        params["info"] = "degrade clear success"
                        params["result_code"] = "0"
                        BPushNeurons.trackT(false, "infra.push.reddot.clear", params)
                        BPushLog.i(TAG, "reportClear $uri success")
                        return
                    }
                    deltaNum.append("degrade clear failed")
                }
            }
            val params: HashMap<String, String> = HashMap()
            params["uri"] = finalUrl
            params["info"] = deltaNum.toString()
            params["result_code"] = "1"
            BPushNeurons.trackT(false, "infra.push.reddot.clear", params)
            BPushLog.i(TAG, "reportClear $uri failure")
        } catch (e: Exception) {
            BPushLog.i(TAG, e.toString())
            BPushLog.i(TAG, "clearBadgeBy $uri failure")
        }
    }
}
