/*
 * Interface combining Source and Handler for a single value type.
 */
package util.lookup;

import handlers.Handler;

public interface Resolver<R> extends Source<R>, Handler<R> {}
