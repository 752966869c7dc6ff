package com.ironsource.apeapi.api.request;

import com.ironsource.apeapi.model.App;
import com.ironsource.apeapi.model.ProductFeed;

/**
 * Allows users to specify custom logic to handle the response of a request<br>
 * The request handler shall be added as a param to the 'RequestConfig'
 */
public interface RequestHandler {

    /**
     * Outcome of one handle() call: a success flag plus a free-form message. Both are set only
     * through the constructor shown here.
     */
    class Result {
        boolean success;
        String message;

        public Result(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public boolean getSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Allows developers to implement their own logic for processing an API request's results.
     * @param feed - the product feed.
     * @param app  - the app info.
     * @return the handling result, holding a success flag and a message.
     */
    Result handle(ProductFeed feed, App app);
}
