/*
 * A Jackson type token that keeps the Map<String, Any?> target type through generic erasure.
 */
package pl.bravilix.nbank

import com.fasterxml.jackson.core.type.TypeReference

class ShowcaseMapTypeReference : TypeReference<Map<String, Any?>>()
