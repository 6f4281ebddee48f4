package pl.bravilix.nbank

import io.ktor.http.HeadersBuilder

class ApproveActionHeaders(private val userToken: String) : (HeadersBuilder) -> Unit {
    override fun invoke(builder: HeadersBuilder) {
        // Adds X-NBICC, then the userToken value as Authorization, to each request.
        builder.append("X-NBICC", htpiccode())
        builder.append("Authorization", userToken)
    }

}
