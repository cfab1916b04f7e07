/*
 * Version data read from app-version.json: the newest version number and its update URL.
 */
package com.veltatec.zaaboubstore

data class UpdateResponse(
    val latest_version: Int,
    val update_url: String
)
