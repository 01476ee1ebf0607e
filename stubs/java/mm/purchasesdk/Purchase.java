// Stand-in for MM billing's Purchase (billing): no billing service here, so every order ends with a failure code.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int ORDER_FAILED = 401;

	/** The code every order is answered with: unpaid by default; only a test may set it. */
	public static int orderCode = ORDER_FAILED;

	private static final Purchase INSTANCE = new Purchase();
	private final Handler main = new Handler(Looper.getMainLooper());

	public static Purchase getInstance() {
		return INSTANCE;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case ORDER_OK:
			return "订购成功";
		default:
			return "订购失败（" + code + "）";
		}
	}

	public void setAppInfo(String appId, String appKey) {
	}

	public void init(Context context, final OnPurchaseListener listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitFinish(INIT_OK);
			}
		});
	}

	public void order(Context context, String paycode, final OnPurchaseListener listener) {
		final int code = orderCode;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onBillingFinish(code, null);
			}
		});
	}
}
