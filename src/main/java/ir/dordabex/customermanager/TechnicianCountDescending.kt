/*
 * Sorts triples by the size of their second-element list, longest first; a list of three entries
 * ranks before a list of one.
 */
package ir.dordabex.customermanager

class TechnicianCountDescending<T> : Comparator<Triple<String, List<String>, Long>> {
    override fun compare(a: Triple<String, List<String>, Long>?, b: Triple<String, List<String>, Long>?): Int {
        return compareValues((b as Triple).second!!.size, (a as Triple).second!!.size)
    }
}
