/*
 * A source that hands values to each observer subscribed to it.
 */
package app.observable;

public interface Observable<T>
{
  void subscribe(Observer<? super T> observer);
}
