/*
 * Wraps a RemoteResource in a PrinterChannel by returning a new RemoteConnectionAdapter around it.
 */
package net.valvodex.adapter;

import fiscal.printer.PrinterChannel;
import remote.client.RemoteResource;

public class ConnectionAdapters {
    public static PrinterChannel create(RemoteResource connection) {
        return new RemoteConnectionAdapter(connection);
    }
}
