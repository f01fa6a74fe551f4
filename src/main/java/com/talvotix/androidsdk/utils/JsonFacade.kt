/*
 * Serializes a string-keyed map to JSON text through org.json's JSONObject.
 */
package com.talvotix.androidsdk.utils

import org.json.JSONObject

object JsonFacade {
    fun mapToJson(map: Map<String, Any?>): String = JSONObject(map).toString()
}
