/*
 * One styled text run; fields are mutable because the parser edits them.
 */
package com.daltavan.f1.feature.news

data class NewsMarkdownSegment(
    var text: String,
    var bold: Boolean = false,
    var italic: Boolean = false,
    var headingLevel: Int = 0,
    var link: String = "",
)
