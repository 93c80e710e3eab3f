/*
 * An instance in ChannelBridge.spans turns its log on.
 */
package unnamed

class Diagnostics
