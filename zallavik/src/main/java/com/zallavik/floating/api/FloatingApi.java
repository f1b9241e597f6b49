/*
 * Retrofit declaration of the three floating-license HTTP calls, each POSTing its request object
 * as the body. Each returns an RxJava Single, so a request runs only when subscribed. Both release
 * calls return the raw body, while borrowing returns a typed response.
 */
package com.zallavik.floating.api;

import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.dto.FloatingFeatureReq;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FloatingApi {

    @POST("floating/release")
    Single<ResponseBody> releaseLicense(@Body LicenseRequest request);

    @POST("floating/borrow")
    Single<LicenseBorrowResponse> borrowLicense(@Body LicenseBorrowRequest borrowRequest);

    @POST("floating/feature_release")
    Single<ResponseBody> releaseFloatingFeature(@Body FloatingFeatureReq request);
}
