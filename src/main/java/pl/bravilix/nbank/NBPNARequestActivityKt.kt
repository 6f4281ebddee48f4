@file:JvmName("NBPNARequestActivityKt")

package pl.bravilix.nbank

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Set in NBPNARequestActivity.onCreate; reading it before then throws.
 */
lateinit var fin: () -> Unit
val awaiting = mutableStateOf(true)
val nbpnaaction_typecode: MutableState<String> = mutableStateOf("")
val disnamee: MutableState<String> = mutableStateOf("")
val addataa: MutableState<Boolean> = mutableStateOf(false)
/**
 * Assigned only once the status response is parsed; earlier reads throw.
 */
lateinit var nbpnareqdata: Map<String, Any>
val ginfallowed: MutableState<Boolean> = mutableStateOf(false)
var nbpnatoken: String = ""
var fromscr = mutableStateOf(false)
var status = mutableStateOf("expired")
