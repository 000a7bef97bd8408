/*
 * Shares one parsed "application/json" media type for OkHttp request bodies.
 */
package com.galvinor.employee.helper;

import okhttp3.MediaType;

public final class MediaTypes {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
}
