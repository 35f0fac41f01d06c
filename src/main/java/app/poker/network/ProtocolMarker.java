/*
 * An empty type; the only use shown is as a SocketInputStream constructor parameter.
 */
package app.poker.network;

class ProtocolMarker {}
