/*
 * Reads string fields from org.json objects, giving the default when a key is missing or holds
 * JSON null.
 */
package com.elritor.app

import org.json.JSONObject

/** 读取字符串字段：键缺失或为 JSON null 时返回 default。 */
fun safeStr(o: JSONObject, key: String, default: String = ""): String =
    if (o.isNull(key)) default else o.optString(key, default)

/**
 * Both functions would compile to the same static JVM signature, so this one needs its own JVM
 * name.
 */
@JvmName("safeStrOf")
fun JSONObject.safeStr(key: String, default: String = ""): String = safeStr(this, key, default)
