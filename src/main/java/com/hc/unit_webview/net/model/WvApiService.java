/*
 * Each call takes a full URL and passes headers and parameters as maps. Results are the raw
 * Response, so the status code and headers stay readable alongside the map-shaped body.
 */
package com.hc.unit_webview.net.model;

import java.util.HashMap;

import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The requests a page makes through the bridge action "request".
 */
public interface WvApiService {

    /**
     * Map entries become query parameters on the given URL.
     */
    @GET
    Observable<Response<HashMap<String, Object>>> getRequest(@Url String url, @HeaderMap HashMap<String, Object> headers, @QueryMap HashMap<String, Object> query);

    @FormUrlEncoded
    @POST
    Observable<Response<HashMap<String, Object>>> postRequest(@Url String url, @HeaderMap HashMap<String, Object> headers, @FieldMap HashMap<String, Object> fields);

    /**
     * The body map goes through the Retrofit instance's converter instead of being form-encoded.
     */
    @POST
    Observable<Response<HashMap<String, Object>>> postRequestJson(@Url String url, @HeaderMap HashMap<String, Object> headers, @Body HashMap<String, Object> body);
}
