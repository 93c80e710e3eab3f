/*
 * Holds the id that the id-and-collect block assigns from the runner's counter.
 */
package unnamed

class IdHolder {
    var id: Int = 0
}
