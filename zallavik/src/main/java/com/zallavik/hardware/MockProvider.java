/*
 * Identity provider that returns the same fixed key on every call and ignores the context.
 */
package com.zallavik.hardware;

import android.content.Context;

import com.zallavik.IdentityProvider;

public class MockProvider implements IdentityProvider {
    public MockProvider() {
    }

    @Override
    public String getKey(Context context) {
        return "mock-ima-id";
    }
}
