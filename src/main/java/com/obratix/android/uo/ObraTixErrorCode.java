package com.obratix.android.uo;

/**
 * The SDK's own errors. Init errors are -10x, login -104, payment -20x.
 */
public final class ObraTixErrorCode {
	public static ObraTixError payCancelled() {
		return new ObraTixError(-202, "用户取消支付");
	}

	public static ObraTixError payFailed() {
		return new ObraTixError(-203, "支付失败");
	}
}
