/*
 * Holds the source string of one category's image, as parsed from responses.
 */
package com.veltatec.zaaboubstore

data class CategoryImage(val src: String)
