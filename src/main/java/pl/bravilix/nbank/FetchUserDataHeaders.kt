/*
 * Appends the htpiccode() value as X-NBICC and UTkn's text as Authorization to a request's
 * headers.
 */
package pl.bravilix.nbank

import io.ktor.http.HeadersBuilder

object FetchUserDataHeaders: (HeadersBuilder) -> Unit {
    override fun invoke(builder: HeadersBuilder): Unit = builder.run {
        append("X-NBICC", htpiccode())
        append("Authorization", UTkn.toString())
    }
}
