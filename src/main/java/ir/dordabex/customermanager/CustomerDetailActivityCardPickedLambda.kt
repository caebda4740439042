/*
 * Sends the number of the first registered card whose label matches the pick; no match does
 * nothing.
 */
package ir.dordabex.customermanager

class CustomerDetailActivityCardPickedLambda(private val registeredCards: List<Pair<Int, String>>, private val activity: CustomerDetailActivity, private val customer: Customer) : (String) -> Unit {
    override fun invoke(picked: String) = registeredCards.find { it.second == picked }?.let { activity.sendSelectedCard(customer, it.first) } ?: Unit
}
