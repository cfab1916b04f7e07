/*
 * Describes one product category; parent links it to another category, and image may be null.
 */
package com.veltatec.zaaboubstore

data class CategoryResponse(
    val id: Int,
    val name: String,
    val slug: String,
    val parent: Int,
    val image: CategoryImage?
)
