/*
 * Toggles the card-data button through shared Compose state. The label "Show card data" decides
 * the branch, so the same click either asks for a PIN or fills in the card fields.
 */
package pl.bravilix.nbank

import androidx.compose.runtime.MutableState

internal class RevealCardDataAction(
    private val hideBtnName: MutableState<String>,
    private val pinPrompt: MutableState<Boolean>,
    private val cvc: MutableState<String>,
    private val cardNumber: MutableState<String>,
    private val hideBtnImage: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // With this label, only the PIN prompt is raised; no card fields change here.
        if (hideBtnName.value == "Show card data") {
            pinPrompt.value = true
        } else {
            hideBtnName.value = "Show card data"
            // Each `as String` cast throws if the value in cardDetails is missing or not a String.
            cvc.value = cardDetails["cvc"] as String
            cardNumber.value = cardDetails["card_number"] as String
            hideBtnImage.value = R.drawable.eye
        }
    }
}
