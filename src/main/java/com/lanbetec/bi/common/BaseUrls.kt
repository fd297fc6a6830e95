package com.lanbetec.bi.common

/**
 * Base url to denote the respective network environment
 */
internal class BaseUrls(baseUrl: String) {
    /**
     * Kept exactly as passed in; this class makes no check on its form.
     */
    public val BASE_URL = baseUrl
}
