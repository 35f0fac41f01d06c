/*
 * Empty base class that GameConnection extends; it declares no members.
 */
package app.poker.network;

public class ConnectionBase {
}
