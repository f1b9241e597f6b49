/*
 * OkHttp interceptor that adds generated authorization headers to each outgoing request and turns
 * error responses into ZallaVikServerException. For a 4xx status, the JSON body is parsed into an
 * ErrorResponse that the exception carries. For a 5xx status, only a text message is kept. Any
 * other status code, including one above 599, returns the response unchanged to the caller.
 */
package com.zallavik.interceptor;

import com.google.gson.Gson;
import com.zallavik.BaseConfiguration;
import com.zallavik.JsonSerialization;
import com.zallavik.model.ErrorResponse;
import com.zallavik.model.exceptions.ZallaVikServerException;
import com.zallavik.services.AuthorizationService;
import com.zallavik.services.NowDateProvider;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class AuthInterceptor implements Interceptor {

    private final AuthorizationService authorizationService;
    private final Gson gson = JsonSerialization.createGson();

    public AuthInterceptor(BaseConfiguration configuration) {
        authorizationService = new AuthorizationService(configuration, new NowDateProvider());
    }

    @NotNull
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        // Headers are generated anew for every request rather than once per interceptor.
        Map<String, String> headers = authorizationService.generateHeaders();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // addHeader appends rather than replaces, so a header with the same name already on
            // the request is kept alongside the new one.
            builder.addHeader(header.getKey(), header.getValue());
        }
        Response response = chain.proceed(builder.build());
        if (response.code() >= 400 && response.code() <= 499) {
            // The whole body is read as UTF-8. For an empty body Gson returns null, so the
            // exception then carries a null ErrorResponse.
            ErrorResponse errorResponse =
                    gson.fromJson(response.body().source().readUtf8(), ErrorResponse.class);
            throw new ZallaVikServerException(errorResponse);
        }
        // 5xx errors are rethrown with only a text message, taken from the ErrorResponse JSON body
        // when there is one, else the HTTP status alone.
        if (response.code() >= 500 && response.code() <= 599) {
            ErrorResponse errorResponse =
                    gson.fromJson(response.body().source().readUtf8(), ErrorResponse.class);
            if (errorResponse == null) {
                throw new ZallaVikServerException("Error: " + " code:" + response.code());
            }
            throw new ZallaVikServerException("Error: "
                    + " code:"
                    + errorResponse.getStatus()
                    + " status:"
                    + errorResponse.getCode()
                    + errorResponse.getMessage());
        }
        return response;
    }
}
