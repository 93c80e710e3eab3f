/*
 * What a suspending call resumes when it is done. The result is the call's value, or a failure
 * value from Results that carries what the call threw.
 */
package unnamed

interface CoroutineCaller {
    fun resumeWith(result: Any?)
}
