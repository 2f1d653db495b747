// Stand-in for the billing SDK (mm.purchasesdk), not the SDK itself: it runs the requests
// through the game's TaskThread and ReqHandler and answers every order unpaid (see b.b).
package mm.purchasesdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

public class Purchase {
    private static Purchase instance;
    private TaskThread taskThread;
    private OnPurchaseListener listener;

    public static Purchase getInstance() {
        if (instance == null) {
            instance = new Purchase();
        }
        return instance;
    }

    public void setAppInfo(String appId, String appKey) {
    }

    public void init(Context context, OnPurchaseListener listener) {
        mm.purchasesdk.k.d.context = context;
        this.listener = listener;
        taskThread = new TaskThread("TaskThread");
        taskThread.start();
        taskThread.setReplyHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    Purchase.this.listener.onInitFinish(msg.arg1);
                } else if (msg.what == 2) {
                    Bundle data = msg.peekData();
                    HashMap info = null;
                    if (data != null) {
                        info = new HashMap();
                        for (String key : data.keySet()) {
                            info.put(key, data.get(key));
                        }
                    }
                    Purchase.this.listener.onBillingFinish(msg.arg1, info);
                }
            }
        });
        taskThread.getHandler().obtainMessage(0, new b_2()).sendToTarget();
    }

    /** Message 2 with arg1 1 makes ReqHandler place the order (handleOrder). */
    public void order(Context context, String paycode, OnPurchaseListener listener) {
        this.listener = listener;
        Message msg = taskThread.getHandler().obtainMessage(2, 1, 0, new b_2());
        msg.getData().putString("Paycode", paycode);
        msg.sendToTarget();
    }

    public static String getReason(int code) {
        switch (code) {
            case 100:
                return "init ok";
            case 102:
            case 104:
                return "paid";
            case 401:
                return "not paid (billing stand-in)";
            default:
                return "code " + code;
        }
    }
}
