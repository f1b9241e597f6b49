/*
 * Supplies the formatted date text that request signatures include as "date".
 */
package com.zallavik.services;

public interface DateProvider {
    String getFormattedDate();
}
