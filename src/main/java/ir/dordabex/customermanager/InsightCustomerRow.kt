/*
 * Customer id, name and phone as read by InsightsDao.customers.
 */
package ir.dordabex.customermanager

data class InsightCustomerRow(val id: Long, val name: String, val phone: String)
