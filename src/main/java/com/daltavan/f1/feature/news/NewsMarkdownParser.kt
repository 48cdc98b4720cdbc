/*
 * Turns a markdown news body into a flat list of NewsMarkdownSegment runs. parseNewsMarkdown walks
 * trimmed lines and sorts each into a heading, a list item or a paragraph, where consecutive plain
 * lines are joined with "\n". Each block goes to appendBlock, which puts a separator in front of
 * it. parseInline then splits the block text on bold, italic and link spans, and appendPlain
 * merges adjacent unstyled text at the same heading level. Only the separator prefixed to each
 * block's first segment marks where blocks start, so concatenating all segment texts rebuilds the
 * visible text.
 */
package com.daltavan.f1.feature.news

private val HttpURLPattern = Regex("^https?://[^\\s]+$", RegexOption.IGNORE_CASE)
private val InlinePattern = Regex("\\*\\*([^*]+)\\*\\*|\\*([^*]+)\\*|\\[([^\\]]+)\\]\\(([^)]*)\\)")

private val String.isHttpURL: Boolean
    get() = HttpURLPattern.matches(this)

/** Parses a markdown string into a flat list of styled segments grouped into blocks. */
fun parseNewsMarkdown(content: String): List<NewsMarkdownSegment> {
    val normalized = content.replace("\r\n", "\n")
    // Blank or whitespace-only input yields an empty list rather than separators or empty
    // segments.
    if (normalized.trim().isEmpty()) return listOf()

    val lines = normalized.split("\n")
    val segments = mutableListOf<NewsMarkdownSegment>()
    var index = 0
    // isFirstBlock keeps the first emitted block free of a leading separator; previousWasListItem
    // lets consecutive list items be joined by a single newline instead of a blank line.
    var isFirstBlock = true
    var previousWasListItem = false

    while (index < lines.size) {
        val trimmed = lines[index].trim()
        index++
        if (trimmed.isEmpty()) continue

        // The heading check runs before the list check; a line like "#tag" with no space after the
        // hashes is not a heading and ends up as paragraph text.
        val headingContent = headingTextOf(trimmed)
        when {
            headingContent.isNotEmpty() -> {
                val separator = if (isFirstBlock) "" else blockSeparator(false, previousWasListItem)
                // The level is the number of leading '#' characters, e.g. "## Pit stops" gives
                // level 2 with text "Pit stops".
                appendBlock(segments, separator, headingContent, headingLevel = leadingHashLevel(trimmed))
                isFirstBlock = false
                previousWasListItem = false
            }
            // A line starting "**bold**" is not a list item, because the character after the
            // marker must be a space.
            listItemTextOf(trimmed).isNotEmpty() -> {
                val separator = if (isFirstBlock) "" else blockSeparator(true, previousWasListItem)
                appendBlock(segments, separator, listItemTextOf(trimmed), headingLevel = 0)
                isFirstBlock = false
                previousWasListItem = true
            }
            else -> {
                // Following non-blank lines that are neither headings nor list items join this
                // paragraph; a blank line, heading or list item ends it and is left unconsumed for
                // the outer loop.
                val group = mutableListOf(trimmed)
                while (index < lines.size) {
                    val next = lines[index].trim()
                    if (next.isEmpty() || headingTextOf(next).isNotEmpty() || listItemTextOf(next).isNotEmpty()) {
                        break
                    }
                    group.add(next)
                    index++
                }
                // A paragraph after a list item still gets "\n\n", since only list-after-list uses
                // a single newline.
                val separator = if (isFirstBlock) "" else blockSeparator(false, previousWasListItem)
                appendBlock(segments, separator, group.joinToString("\n"), headingLevel = 0)
                isFirstBlock = false
                previousWasListItem = false
            }
        }
    }

    return segments
}

/**
 * May return 0 or more than 6; headingTextOf enforces the valid range.
 */
private fun leadingHashLevel(line: String): Int {
    var count = 0
    while (count < line.length && line[count] == '#') count++
    return count
}

private fun headingTextOf(line: String): String {
    val count = leadingHashLevel(line)
    // Requires 1 to 6 hashes followed by a space, so "#######  x", "#x" and a bare "#" (what "# "
    // becomes after trimming) all return "".
    if (count !in 1..6 || line.length <= count || line[count] != ' ') return ""
    return line.substring(count + 1).trim()
}

/**
 * Only "- " or "* " markers count; "-x" or a lone "-" returns "", leaving the line as paragraph
 * text.
 */
private fun listItemTextOf(line: String): String {
    if (line.length < 2) return ""
    val marker = line[0]
    if ((marker != '-' && marker != '*') || line[1] != ' ') return ""
    return line.substring(2).trim()
}

/**
 * For example, list after list gives "\n", while heading after list gives "\n\n".
 */
private fun blockSeparator(currentIsListItem: Boolean, previousWasListItem: Boolean): String {
    return if (currentIsListItem && previousWasListItem) "\n" else "\n\n"
}

private fun appendBlock(
    segments: MutableList<NewsMarkdownSegment>,
    separator: String,
    text: String,
    headingLevel: Int,
) {
    // Parsing into a fresh list stops appendPlain from merging this block's first run into the
    // previous block's last one; the separator is then prefixed by mutating that first segment's
    // text.
    val inline = mutableListOf<NewsMarkdownSegment>()
    parseInline(segments = inline, text = text, headingLevel = headingLevel)
    if (inline.isEmpty()) return
    inline[0].text = separator + inline[0].text
    segments.addAll(inline)
}

private fun parseInline(
    segments: MutableList<NewsMarkdownSegment>,
    text: String,
    headingLevel: Int,
) {
    var lastEnd = 0
    // At each position the bold alternative is tried before italic, so "**F1**" becomes bold
    // rather than italic; text between matches is appended as plain.
    for (match in InlinePattern.findAll(text)) {
        if (match.range.first > lastEnd) {
            appendPlain(segments, text.substring(lastEnd, match.range.first), headingLevel)
        }
        val boldText = match.groupValues[1]
        val italicText = match.groupValues[2]
        val linkText = match.groupValues[3]
        // The URL group is empty for "[a]()", and it is trimmed before the http check.
        val linkURL = match.groupValues[4].trim()
        when {
            boldText.isNotEmpty() -> appendStyled(segments, boldText, headingLevel, bold = true, italic = false, link = "")
            italicText.isNotEmpty() -> appendStyled(segments, italicText, headingLevel, bold = false, italic = true, link = "")
            linkText.isNotEmpty() -> {
                // Only http or https URLs without whitespace become links; "[x](/local)" is kept
                // verbatim, brackets included, as plain text.
                if (linkURL.isHttpURL) {
                    appendStyled(segments, linkText, headingLevel, bold = false, italic = false, link = linkURL)
                } else {
                    appendPlain(segments, match.value, headingLevel)
                }
            }
        }
        // range.last is inclusive, hence the +1.
        lastEnd = match.range.last + 1
    }
    if (lastEnd < text.length) {
        appendPlain(segments, text.substring(lastEnd), headingLevel)
    }
}

private fun appendPlain(
    segments: MutableList<NewsMarkdownSegment>,
    text: String,
    headingLevel: Int,
) {
    if (text.isEmpty()) return
    val last = segments.lastOrNull()
    // Plain text is merged only into an unstyled segment at the same heading level, by mutating
    // its text.
    if (last != null && !last.bold && !last.italic && last.link.isEmpty() && last.headingLevel == headingLevel) {
        last.text += text
    } else {
        appendStyled(segments, text, headingLevel, bold = false, italic = false, link = "")
    }
}

private fun appendStyled(
    segments: MutableList<NewsMarkdownSegment>,
    text: String,
    headingLevel: Int,
    bold: Boolean,
    italic: Boolean,
    link: String,
) {
    // Empty text never produces a segment.
    if (text.isEmpty()) return
    segments.add(
        NewsMarkdownSegment(
            text = text,
            bold = bold,
            italic = italic,
            headingLevel = headingLevel,
            link = link,
        ),
    )
}
