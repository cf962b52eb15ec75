/*
 * Data source whose blocking load is built on its asynchronous load: isAsyncFirst is fixed to
 * true, and loadDataNow_Impl waits on the future from startLoading_Impl.
 */
package cache;

import java.util.concurrent.ExecutionException;

public abstract class AsyncSource <TKey,TData> extends DataSource <TKey,TData>
{
    public AsyncSource(CacheManager cacheMan, Class<TKey> keyClass, Class <TData > dataClass)
    {
        super(cacheMan, keyClass, dataClass);
    }

    @Override
    protected final boolean isAsyncFirst ()
    {
        return true;
    }

    @Override
    protected final TData loadDataNow_Impl (TKey key) throws InterruptedException, ExecutionException
    {
        return startLoading_Impl(key).get();
    }
}
