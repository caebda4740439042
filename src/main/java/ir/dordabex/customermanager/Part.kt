/*
 * Stock part data; all fields default, so Part() gives a blank one.
 */
package ir.dordabex.customermanager

data class Part(val id: Long = 0, val name: String = "", val quantityInStock: Int = 0, val unitPrice: Long = 0, val note: String = "")
