/*
 * Abstract base that extends AbstractSocketHandler and implements the SocketHandlerMarker
 * interface, adding nothing.
 */
package unnamed

internal abstract class AbstractPlatformAdapter : AbstractSocketHandler(),
    SocketHandlerMarker
