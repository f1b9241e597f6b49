package com.zallavik;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallavik.dto.CheckResponse;
import com.zallavik.utils.CustomAdapter;
import com.zallavik.utils.ZonedDateTimeAdapter;

import java.time.ZonedDateTime;

public class JsonSerialization {

	/**
	 * Field names map camelCase to snake_case, and HTML escaping is off so characters like "<" and
	 * "=" stay literal. Custom adapters handle dates and one response type.
	 */
	public static Gson createGson() {
		return new GsonBuilder()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter())
				.disableHtmlEscaping()
				.registerTypeAdapter(CheckResponse.class, new CustomAdapter())
				.create();
	}
}
