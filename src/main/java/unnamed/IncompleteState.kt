/*
 * The state of a CompletableResult until it is completed.
 */
package unnamed

class IncompleteState
