/*
 * Ktor header block that appends an X-NBICC value from htpiccode() and an Authorization value from
 * UTkn's string form.
 */
package pl.bravilix.nbank

import io.ktor.http.HeadersBuilder

internal object ShowcaseHeadersBlock : (HeadersBuilder) -> Unit {
    override fun invoke(headers: HeadersBuilder) {
        headers.append("X-NBICC", htpiccode())
        headers.append("Authorization", UTkn.toString())
    }
}
