package com.iflytek.drippaysdk.network;

import android.os.Handler;

import com.iflytek.drippaysdk.utils.Logging;

/**
 * 回调的工具类
 * Delivers network responses to their requests.
 */
public class ExecutorDelivery {

    private final String TAG = "ExecutorDelivery";

    private static ExecutorDelivery instance;

    private Handler handler;

    private ExecutorDelivery(Handler handler) {
        this.handler = handler;
    }

    /**
     * Only the first call creates the instance. Later calls return it unchanged and ignore their
     * handler, so the first caller decides the callback thread for every request.
     */
    public static ExecutorDelivery createInstance(Handler handler){
        if(instance == null){
            synchronized(ExecutorDelivery.class){
                if(instance == null){
                    instance = new ExecutorDelivery(handler);
                }
            }
        }

        return instance;
    }

    /**
     * Returns the Delivery which will be used to deliver network responses.
     *
     * @return the {@link ExecutorDelivery} created by createInstance, or null if none was created.
     */
    public static ExecutorDelivery getInstance() {

        return instance;
    }

    /**
     * With a null handler the callback runs at once on the calling thread. Otherwise it is queued
     * to the handler's thread and runs later.
     */
    public void postResponse(final Request request, final Response response) {
        if(handler == null){
            new ResponseDeliveryRunnable(request, response).run();
        }else{
            handler.post(new ResponseDeliveryRunnable(request, response));
        }

    }

    /**
     * A Runnable used for delivering network responses to a listener,
     * either on the handler's thread or directly on the calling thread.
     */
    private class ResponseDeliveryRunnable implements Runnable {
        private final Request mRequest;
        private final Response mResponse;

        public ResponseDeliveryRunnable(Request request, Response response) {
            mRequest = request;
            mResponse = response;
        }

        @Override
        public void run() {
            Logging.d(TAG, "ResponseDeliveryRunnable.run");

            // A null request or response is dropped with only a log line. Neither listener method
            // is called.
            if (mRequest == null || mResponse == null){
                Logging.d(TAG, "ResponseDeliveryRunnable.run | mRequest or mResponse is null");
                return;

            }

            // Cancellation is checked when the callback runs, not when it is posted. A request
            // canceled after posting still gets no callback.
            if (mRequest.isCanceled()) {
                Logging.d(TAG, "ResponseDeliveryRunnable.run | it's canceled, return");
                return;
            }

            if (mResponse.isSuccess()) {
                Logging.d(TAG, "ResponseDeliveryRunnable.run | deliver succes");
                mRequest.deliverResponse(mResponse.result);
            } else {
                Logging.d(TAG, "ResponseDeliveryRunnable.run | deliver error");
                mRequest.deliverError(mResponse.desMsg);
            }
        }
    }
}
