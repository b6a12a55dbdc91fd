/*
 * Empty final class with no fields or methods; nothing in the shown code refers to it.
 */
package top.misavan.entregador;

public final /* synthetic */ class RideWatchForegroundService$$ExternalSyntheticBackport0 {
}
