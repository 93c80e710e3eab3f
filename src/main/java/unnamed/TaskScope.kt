/*
 * The scope that a picker-result block is invoked in; the body does not use it.
 */
package unnamed

interface TaskScope
