/*
 * Treats an HTTP status as success when integer division by 100 gives 2, so 204 passes and 302
 * fails.
 */
package com.algolia.search.util;

import com.algolia.search.models.HttpResponse;

public class HttpStatusCodeUtils {

    public static boolean isSuccess(HttpResponse httpResponse) {
        return isSuccess(httpResponse.getHttpStatusCode());
    }

    public static boolean isSuccess(int httpStatusCode) {
        return httpStatusCode / 100 == 2;
    }
}
