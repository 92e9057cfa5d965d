/*
 * Holds one request outcome: ExecutorDelivery passes result on when isSuccess is true, and desMsg
 * otherwise.
 */
package com.iflytek.drippaysdk.network;

class Response {

        boolean isSuccess;

        String result;
        String desMsg;

        public boolean isSuccess(){
            return isSuccess;
        }

        public Response(String response, String desMsg, boolean isSuccess){
            this.result = response;
            this.desMsg = desMsg;
            this.isSuccess = isSuccess;
        }
}
