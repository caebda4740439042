/*
 * Passes on the customer's phone when the main label is picked, otherwise the second number.
 */
package ir.dordabex.customermanager

class CustomerDetailActivityChoosePhoneLambda(private val onPicked: (String) -> Unit, private val main: String, private val c: Customer, private val second: String) : (String) -> Unit {
    override fun invoke(picked: String) = onPicked(if (picked == main) c.phone else second)
}
