/*
 * Adapts a RemoteResource to the PrinterChannel interface. prepare hands a message to the
 * resource's execute and rethrows its RemoteResourceException as PrinterError. close closes the
 * resource. setListener stores an AsyncClient and registers a RequestSender on the resource. That
 * sender passes each incoming request to the stored client and returns the client's result to the
 * resource's callback.
 */
package net.valvodex.adapter;

import fiscal.printer.AsyncClient;
import fiscal.printer.PrinterChannel;
import fiscal.printer.PrinterError;
import net.valvodex.message.RequestSender;
import remote.client.RemoteResource;
import remote.client.RemoteResourceException;
import udr.model.UdrStruct;

class RemoteConnectionAdapter implements PrinterChannel {
    private RemoteResource connection = null;
    private AsyncClient handler = null;
    
    public RemoteConnectionAdapter(RemoteResource connection) {
        this.connection = connection;
    }

    @Override
    public void setListener(final AsyncClient handler) {
        this.handler = handler;
        
        this.connection.setListener(new RequestSender() {
            @Override
            public void send(String request, final ResponseCallback callback) {
                // The handler field is read at every request, not captured once, so a request
                // arriving while it is null gets no call to its callback.
                if (RemoteConnectionAdapter.this.handler != null) {
                    RemoteConnectionAdapter.this.handler.fetch(request, new AsyncClient.Callback2() {
                        @Override
                        public void onResult(String result) {
                            callback.onResult(result);
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public UdrStruct prepare(UdrStruct message) throws PrinterError {
        try {
            return connection.execute(message);
        } catch (RemoteResourceException ex) {
            throw new PrinterError("[FPRemoteConnection:sendAndReceive]Błąd przy wykonywaniu rozkazu", ex);
        }
    }
    
    @Override
    public void close() {
        connection.close();
    }
}
