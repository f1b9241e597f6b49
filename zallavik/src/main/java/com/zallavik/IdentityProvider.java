/*
 * Contract for producing a key string from an Android Context.
 */
package com.zallavik;

import android.content.Context;

public interface IdentityProvider {
	String getKey(Context context);
}
