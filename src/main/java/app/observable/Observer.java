/*
 * Callbacks for values, errors, completion, and an RxJava Disposable subscription handle.
 */
package app.observable;

import io.reactivex.disposables.Disposable;

public interface Observer<T>
{
  void onError(Throwable e);

  void onComplete();

  void onSubscribe(Disposable disposable);

  void onNext(T t);
}
