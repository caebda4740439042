/*
 * Builds a Persian form of address from the customer's gender field, with a generic fallback.
 */
package ir.dordabex.customermanager

object GreetingHelper {
    fun titleFor(customer: Customer): String = when (customer.gender) {
        "آقا" -> "جناب آقای ${customer.name}"
        "خانم" -> "سرکار خانم ${customer.name}"
        "شرکت / سازمان" -> "شرکت محترم ${customer.name}"
        else -> "${customer.name} گرامی"
    }
}
