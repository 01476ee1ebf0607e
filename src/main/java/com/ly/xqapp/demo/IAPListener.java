/*
 * Receives purchase SDK callbacks and turns each status code into a readable result string,
 * falling back to Purchase.getReason for codes outside the listed cases. Init and billing results
 * are posted as Messages to the IAPHandler with what values 10000 and 10001 for the handler to act
 * on. Query and unsubscribe results are only printed. Billing, query and unsubscribe callbacks
 * each close the progress dialog on the PayOffActivity given at construction. The download and
 * apply hooks do nothing.
 */
package com.ly.xqapp.demo;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.ly.xqapp.PayOffActivity;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {

    private final String TAG = "IAPListener";
    private PayOffActivity context;
    private IAPHandler iapHandler;

    /**
     * 定义IAP
     * @param context
     * @param handler
     */
    public IAPListener(Context context, IAPHandler handler) {
    	// The cast requires the given Context to be a PayOffActivity, otherwise construction
    	// throws ClassCastException; the stored activity is later used to dismiss its progress
    	// dialog.
    	this.context = (PayOffActivity)context;
    	this.iapHandler = handler;
    }

    // 初始化方法的回调
    public void onInitFinish(int code) {
        Log.d(TAG, "Init finish, status code = " + code);
        // 这里SDK已经初始化完毕，应用可以在此处发送初始化完毕的通知
        Message msg = iapHandler.obtainMessage(10000);
        // 根据status code，给出初始化的结果
        String result = "初始化结果：" + Purchase.getReason(code);
        msg.obj = result;
        // 发送结果到显示线程
        msg.sendToTarget();
    }

    /*
     * 购买方法的回调
     */
    public void onBillingFinish(int code, HashMap arg1) {
        Log.d(TAG, "billing finish, status code = " + code);
        // 根据status code，获取本次交易的情况
        String result =  "订购结果：订购成功";
        // Taken from iapHandler's message pool with what 10001, so the handler can tell billing
        // results apart from init results sent with 10000.
        Message msg = iapHandler.obtainMessage(10001);
        // Codes 1001, 104 and 102 keep the success text and may append extras; any other code
        // replaces it with the SDK's reason text and ignores the map.
        switch (code) {
        case 1001:
        case 104:
        case 102:
            if (arg1 != null) {
                String leftday = (String) arg1.get("LeftDay");
                // Each non-blank extra appends one labelled segment, and trim makes
                // whitespace-only values count as blank. Example: LeftDay "30" with OrderId " "
                // and the other keys absent appends only the remaining-time segment.
                if (leftday != null && leftday.trim().length() != 0)
                    result += ",剩余时间 ： " + leftday;
                String orderID = (String) arg1.get("OrderId");
                if (orderID != null && orderID.trim().length() != 0)
                    result += (",OrderID ： " + orderID);

                String paycode = (String) arg1.get("Paycode");
                if (paycode != null && paycode.trim().length() != 0)
                    result += (",Paycode:" + paycode);

                String tradeID = (String) arg1.get("TradeID");
                if (tradeID != null && tradeID.trim().length() != 0)
                    result += (",tradeID:" + tradeID);
                
                String ordertype = (String) arg1.get("OrderType");
                if (ordertype != null && ordertype.trim().length() != 0)
                    result += (",ORDERTYPE:" + ordertype);
            }
            break;
        default:
            // 以下为特殊结果的打印
            result = "订购结果：" + Purchase.getReason(code);
            break;
        }
        // The dialog is closed on every billing outcome, success or not, before the result is
        // posted.
        context.dismissProgressDialog();
        System.out.println(result);
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * license方法的回调
     */
    public void onQueryFinish(int code, HashMap arg1) {
        Log.d(TAG, "license finish, status code = " + code);
        String result = "查询成功,该商品已购买";
        iapHandler.obtainMessage(10002);

        // Code 101 reads LeftDay, OrderId and Paycode from the map, which must then be non-null;
        // any other code yields the SDK's reason text.
        switch (code) {
        case 101:
            String leftday = (String) arg1.get("LeftDay");
            if (leftday != null && leftday.trim().length() != 0)
                result += ",剩余时间 ： " + leftday;
            String orderID = (String) arg1.get("OrderId");
            if (orderID != null && orderID.trim().length() != 0)
                result += (",OrderID ： " + orderID);

            String paycode = (String) arg1.get("Paycode");
            if (paycode != null && paycode.trim().length() != 0)
                result += (",Paycode:" + paycode);
            break;
        default:
            result = "查询结果：" + Purchase.getReason(code);
            break;
        }
        System.out.println(result);
        context.dismissProgressDialog();
    }

    /**
     * Reports the unsubscribe outcome only through standard output, then closes the dialog.
     */
    public void onUnsubscribeFinish(int code) {
        String result = "退订结果：" + Purchase.getReason(code);
        System.out.println(result);
        context.dismissProgressDialog();
    }

    @Override
    public void onAfterApply() {
    }

    @Override
    public void onAfterDownload() {
    }

    @Override
    public void onBeforeApply() {
    }

    @Override
    public void onBeforeDownload() {
    }
}
