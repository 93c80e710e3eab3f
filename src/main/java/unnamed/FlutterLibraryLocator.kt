/*
 * Marks the library-locating role of ChannelBridge(6), which getFlutterLibraryFile checks for.
 */
package unnamed

class FlutterLibraryLocator
