/*
 * Holds test and production endpoint pairs: API bases, H5 pages, upload, analytics, legal pages
 * and the record card entry.
 */
package com.hc.intelli_easy.network

object AppNetworkConfig {
    /**
     * Both bases end in "/", so relative service paths append after the final segment instead of
     * replacing it.
     */
    const val BASE_URL_TEST = "http://api-test.example/"
    const val BASE_URL_PRO = "https://app.example/user-service/"

    const val BASE_URL_TEST_H5 = "http://h5test.example/zhiyi/h5/home?wait_load=1"
    const val BASE_URL_PRO_H5 = "https://app.example/h5/home?wait_load=1"


    const val BASE_URL_TEST_H5_API = "http://h5test.example/ai-service/"
    const val BASE_URL_PRO_H5_API = "https://app.example/ai-service/"

    /**
     * These are complete endpoint URLs, not bases, so nothing should be appended to them.
     */
    const val BASE_URL_UPLOAD_TEST="http://10.150.23.86:9090/files/upload"
    const val BASE_URL_UPLOAD="https://app.example/ai-service/files/upload"

    const val AGENT_URL_TEST_H5 = "http://h5test.example/zhiyi/h5/feature-list?wait_load=1"
    const val AGENT_URL_PRO_H5 = "https://app.example/h5/feature-list?wait_load=1"


    const val BASE_SENSORS_URL_TEST = "https://analytics.example/sa?project=test"
    const val BASE_SENSORS_URL_PRO = "https://analytics.example/sa?project=production1"



    /** 服务协议和隐私政策，基于 baseUrl：测试 http://host/zhiyi，正式 https://host */
    const val PRIVACY_BASE_TEST="http://h5test.example/zhiyi"
    const val PRIVACY_BASE="https://app.example"
    /**
     * Each page path starts with "/" and is appended to a legal base that has no trailing slash,
     * for example PRIVACY_BASE + PRIVACY_POLICY.
     */
    const val TERMS_OF_SERVICE = "/terms-of-service.html"
    const val PRIVACY_POLICY = "/privacy-policy.html"

    /**
     * Everything after "#" is a client-side route, not a server path.
     */
    const val BASE_RECORD_CARD_URL = "https://notes.app.example/#/entry"
    const val BASE_RECORD_CARD_URL_TEST = "http://10.7.52.36:7001/#/entry"


}
