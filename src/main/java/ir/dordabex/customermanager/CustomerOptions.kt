package ir.dordabex.customermanager

/** Fixed choices of the customer form. */
object CustomerOptions {
    /** Values of the gender spinner, as stored in [Customer.gender] (see [GreetingHelper]). */
    val genders = listOf("آقا", "خانم", "شرکت / سازمان")
}
