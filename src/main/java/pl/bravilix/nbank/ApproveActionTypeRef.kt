/*
 * Jackson type token that reads a JSON object as a map.
 */
package pl.bravilix.nbank

import com.fasterxml.jackson.core.type.TypeReference

class ApproveActionTypeRef : TypeReference<Map<String, Any>>()
