package com.zallavik.floating.api;

import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.dto.FloatingFeatureReq;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.model.exceptions.ZallaVikException;

import io.reactivex.Single;

import okhttp3.ResponseBody;

/**
 * Every method throws ZallaVikException at call time instead of returning a failing Single.
 * Callers therefore get the error synchronously, before any subscription, and must catch it around
 * the call itself.
 */
public class OfflineFloatingApi implements FloatingApi {

    @Override
    public Single<ResponseBody> releaseLicense(LicenseRequest req) {
        throw new ZallaVikException("offline mode, cannot call FloatingApi");
    }

    @Override
    public Single<LicenseBorrowResponse> borrowLicense(LicenseBorrowRequest borrowRequest) {
        throw new ZallaVikException("offline mode, cannot call FloatingApi");
    }

    @Override
    public Single<ResponseBody> releaseFloatingFeature(FloatingFeatureReq req) {
        throw new ZallaVikException("offline mode, cannot call FloatingApi");
    }
}
