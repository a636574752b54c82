package brarolia.com.fbaba;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class Api_web {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * GET of a file under the push server's base: GCM_Config.BASE_URL, or the system property
     * push.base_url where it is set (tests and manual runs point it at the stub server).
     */
    public static void get(String relativeUrl, RequestParams params, final AsyncHttpResponseHandler responseHandler) {
        // Once the request is done the library reaches the handler only through a weak reference,
        // so its reply could be collected before the main thread runs it. The proxy queues a
        // holder of the handler behind its last reply.
        InvocationHandler keeper = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(responseHandler, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                } finally {
                    if (method.getName().equals("sendFinishMessage")) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                responseHandler.getRequestURI();
                            }
                        });
                    }
                }
            }
        };
        client.get(System.getProperty("push.base_url", GCM_Config.BASE_URL) + relativeUrl, params,
                (ResponseHandlerInterface) Proxy.newProxyInstance(Api_web.class.getClassLoader(),
                        new Class<?>[]{ResponseHandlerInterface.class}, keeper));
    }
}
