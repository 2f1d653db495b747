/*
 * Runs purchase SDK work on its own HandlerThread: callers start the thread, set a reply handler,
 * then send requests to the ReqHandler returned by getHandler. Each operation computes a status
 * code, records it in PurchaseCode, and posts a reply whose what names the operation (0 init, 2
 * auth or order, 3 status check, 4 auth status, d.X for queries), whose arg1 is the code and whose
 * obj is the request. The auth manager and the busy flag are static, so every TaskThread shares
 * them.
 */
package mm.purchasesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mm.purchasesdk.a.b;
import mm.purchasesdk.b.a;
import mm.purchasesdk.c.j;
import mm.purchasesdk.k.d;
import mm.purchasesdk.k.e;

/**
 * 任务线程
 */
public class TaskThread extends HandlerThread {
    /** 接收消息 */
    Handler handler;
    /** 发送处理结果用 */
    Handler replyHandler;
    /**
     * Created lazily by checkAuth or checkAuthStatus; handleOrder passes it as it is, so it is
     * still null there if neither of those ran first.
     */
    private static a authManager;
    static boolean busy = false;

    /**
     * 构造方法
     * 
     * @param paramString String
     */
    public TaskThread(String paramString) {
        super(paramString);
    }

    /**
     * 鉴权处理方法
     * 
     * @param requestParam b_2
     * @return int
     */
    int checkAuth(b_2 requestParam) {

        if (authManager == null) {
            authManager = new a();
        }

        // All three outcomes reply with what 2 and return 104; null and true forward the status
        // code as the check left it, while false first replaces it with 240.
        Boolean isAuth = b.a(authManager);

        if (isAuth == null) {
            e.e("TaskThread", "AuthManager checkAuth ret = null." + "code=" + PurchaseCode.getStatusCode());
            Message message = replyHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = requestParam;
            message.sendToTarget();
            return 104;
        }

        if (isAuth) {
            e.c("TaskThread", "AuthManager checkAuth ret = " + PurchaseCode.getStatusCode());
            Message message = replyHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = requestParam;
            message.sendToTarget();
            return 104;
        } else {
            PurchaseCode.setStatusCode(240);
            Message message = replyHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = requestParam;
            message.sendToTarget();
        }
        return 104;
    }

    /**
     * Returns null until one of the auth checks has run.
     */
    public static a getAuthManager() {
        return authManager;
    }

    /**
     * 执行初始化返回码
     * 
     * @param request b_2
     */
    final void initSdk(b_2 request) {
        e.c("TaskThread", "init() called");

        // Each step returns 0 to continue; the first nonzero code is posted with what 0 and ends
        // init, so the later steps never run.
        int statusCode;
        statusCode = e_2.c(d.getContext());
        if (statusCode != 0) {
            postResult(request, statusCode);

            return;
        }

        statusCode = mm.purchasesdk.e.b.e();
        if (statusCode != 0) {
            postResult(request, statusCode);
            return;
        }

        // Both branches pass the same value to d.R before posting and differ only in which j call
        // produces the code.
        if (d.g()) {
            statusCode = j.b(request);
            d.R(mm.purchasesdk.e.b.a().a_3.Y);
            postResult(request, statusCode);
        } else {
            statusCode = j.d();
            d.R(mm.purchasesdk.e.b.a().a_3.Y);
            postResult(request, statusCode);
        }
    }

    final void handleOrder(b_2 request, Bundle bundle) {
        int result = mm.purchasesdk.b.b.a(authManager, bundle);

        PurchaseCode.setStatusCode(result);
        // On 104 the recorded and replied code both become 102, the three bundle fields are handed
        // to d, and the bundle rides along on the reply; on any other result that result itself is
        // replied, with no bundle.
        if (result == 104) {
            PurchaseCode.setStatusCode(102);

            String orderID = bundle.getString("OrderId");
            String reserved2 = bundle.getString("LeftDay");
            String reserved3 = bundle.getString("OrderType");
            d.T(orderID);
            d.b(reserved2);
            d.y(reserved3);
            Message message = replyHandler.obtainMessage();
            message.what = 2;
            message.arg1 = 102;
            message.obj = request;
            message.setData(bundle);
            message.sendToTarget();

        } else {
            e.e("TaskThread", " order fail =" + result);
            Message message = replyHandler.obtainMessage();
            message.what = 2;
            message.arg1 = PurchaseCode.getStatusCode();
            message.obj = request;
            message.sendToTarget();
        }
        return;
    }

    public static boolean isBusy() {
        return busy;
    }

    /**
     * 查询订购关系
     * 
     * @param request b_2
     */
    final void queryStatus(b_2 request) {
        int queryRet = mm.purchasesdk.h.a.f();
        e.c("TaskThread", "query code=" + queryRet);

        // A nonzero query result is not posted itself; the reply carries whatever PurchaseCode
        // already holds, and only 0 maps to 101.
        if (queryRet != 0) {
            postOrderResult(request, PurchaseCode.getStatusCode());
        } else {
            PurchaseCode.setStatusCode(101);
            postOrderResult(request, 101);
        }
    }

    /**
     * 执行初始化返回码
     * 
     * @param request b_2
     * @param statusCode int
     */
    private void postResult(b_2 request, int statusCode) {
        Message message = replyHandler.obtainMessage();
        message.what = 0;
        message.arg1 = statusCode;
        message.obj = request;
        message.sendToTarget();
    }

    private void runCheckAuth(b_2 request) {
        checkAuth(request);
        return;
    };

    /**
     * 查询订购关系
     * 
     * @param request b_2
     * @param statusCode int
     */
    private void postOrderResult(b_2 request, int statusCode) {
        Message message = replyHandler.obtainMessage();
        message.what = d.X;
        message.arg1 = statusCode;
        message.obj = request;
        message.sendToTarget();
    }

    final void checkStatus(b_2 request) {
        mm.purchasesdk.j.a ts = new mm.purchasesdk.j.a();
        // A new j.a instance is made on each call; its h result becomes both the recorded and the
        // replied code.
        int isInit = ts.h();

        PurchaseCode.setStatusCode(isInit);

        Message message = replyHandler.obtainMessage();
        message.what = 3;
        message.arg1 = isInit;
        message.obj = request;

        message.sendToTarget();
    }

    /**
     * 鉴权处理
     * 
     * @param request b_2
     */
    final void checkAuthStatus(b_2 request) {
        if (authManager == null) {
            authManager = new a();
        }
        Boolean isAuth = b.a(authManager);
        // Only an explicit false changes the code; this reply carries no request in obj, unlike
        // the other replies.
        if(isAuth != null && !isAuth){
            PurchaseCode.setStatusCode(240);
        }
        
        Message message = replyHandler.obtainMessage();
        message.what = 4;
        message.arg1 = PurchaseCode.getStatusCode();
        message.sendToTarget();
    }

    /**
     * 获取消息处理Handler
     * 
     * @return Handler
     */
    public Handler getHandler() {
        // start() must come first, because init binds the ReqHandler to getLooper().
        if (handler == null) {
            init();
        }

        return handler;
    }

    public void setReplyHandler(Handler replyHandler) {
        this.replyHandler = replyHandler;
    }

    /**
     * 初始化
     */
    public void init() {
        handler = new ReqHandler(this, getLooper());
    }

}
