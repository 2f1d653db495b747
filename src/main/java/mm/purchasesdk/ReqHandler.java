/*
 * Dispatches request messages on the TaskThread's looper to that thread's operations, choosing the
 * operation by msg.what and, for code 2, by arg1. Every message must carry a b_2 request in obj.
 * Each operation answers through the owner's reply handler rather than here.
 */
package mm.purchasesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import mm.purchasesdk.k.e;

/**
 * 请求消息通知
 */
class ReqHandler extends Handler {
    final TaskThread owner;

    /**
     * 构造方法
     * 
     * @param taskThread TaskThread
     * @param looper Looper
     */
    ReqHandler(TaskThread taskThread, Looper looper) {
        super(looper);
        owner = taskThread;
    }

    /**
     * 处理各种消息
     * 
     * @param msg Message
     */
    @Override
    public void handleMessage(Message msg) {
        b_2 request = (b_2) msg.obj;
        e.c("TaskThread", "ReqHandler Handler id:" + Thread.currentThread().getId());
        e.c("TaskThread", "ReqHandler Handler name:" + Thread.currentThread().getName());
        // busy is true only while an order is handled.
        TaskThread.busy = false;
        switch (msg.what) {
            case 0:
                owner.initSdk(request);
                break;
            case 1:
                owner.queryStatus(request);
                break;
            case 2:
                int statusCode = msg.arg1;
                Bundle bundle = msg.getData();
                // arg1 0 leads to the auth check, 2 to a status query, and any other value to
                // handleOrder with the message's data bundle; e.g. arg1 5 places an order.
                if (statusCode == 0) {
                    owner.checkAuth(request);
                    break;
                }else if(statusCode == 2){
                    owner.queryStatus(request);
                }else {
                    TaskThread.busy = true;
                    owner.handleOrder(request,bundle);
                    TaskThread.busy = false;
                }
                break;
            case 3:
                owner.checkStatus(request);
                break;
            case 4:
                owner.checkAuthStatus(request);
                break;
        }

        super.handleMessage(msg);
    }
}
