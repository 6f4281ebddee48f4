package pl.bravilix.nbank

import io.ktor.http.HeadersBuilder

class ApproveActionHeaders(private val utkn: String) : (HeadersBuilder) -> Unit {
    override fun invoke(builder: HeadersBuilder) {
        // Adds X-NBICC, then the utkn value as Authorization, to each request.
        builder.append("X-NBICC", htpiccode())
        builder.append("Authorization", utkn)
    }

}
