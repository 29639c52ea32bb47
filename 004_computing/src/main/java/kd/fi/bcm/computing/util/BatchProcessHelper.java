/*
 * Runs work on two shared thread pools built once in the static initializer: a sync pool of twice
 * the processor count and a two-thread low-priority async pool. batchHandle splits a list into
 * contiguous slices, runs one task per slice and concatenates the results in slice order; handle
 * runs one task per element. submit and handleAsync return without waiting, while handleSync
 * blocks until its runnable ends. Each task first sets the caller's OperationContext on the worker
 * thread. batchConsume and pageConsume run on the calling thread.
 */
package kd.fi.bcm.computing.util;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    /**
     * 线程池最大线程数
     */
    private static final int TOTAL_THREAD_SIZE = Runtime.getRuntime().availableProcessors() * 2;

    /* 线程默认超时时长 */
    public static final int COMMON_THREAD_TIMEOUT_SEC = 1000;
    /* cpu密集型场景，推荐最大线程数为：8 */
    public static final int CPU_SCENE_RECOMMEND_THREAD = Math.min(Runtime.getRuntime().availableProcessors(), 8);

    /**
     * Created once in the static block and shared by every caller in the JVM; it backs
     * batchHandle, handle, submit and handleSync.
     */
    private static ThreadPool SYNC_THREAD_POOL = null;
    private static ThreadPool ASYNC_THREAD_POOL = null;

    static {
        // Core and maximum size are both TOTAL_THREAD_SIZE, e.g. 16 threads on 8 processors. The
        // queue is unbounded, so surplus tasks wait instead of being rejected. Core timeout is
        // enabled, so idle threads end after one minute.
        ThreadPoolExecutor syncExecutor = new ThreadPoolExecutor(
                TOTAL_THREAD_SIZE, TOTAL_THREAD_SIZE,
                1, TimeUnit.MINUTES,
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    private AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "/fi/bcm/batchprocesshelper/sync-" + atomicInteger.incrementAndGet());
                    }
                });
        syncExecutor.allowCoreThreadTimeOut(true);
        // Wrapped by ThreadLifeCycleManager and bound to the OperationContext of the thread that
        // first loads this class.
        SYNC_THREAD_POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(syncExecutor), OperationContext.get(), x -> {
        });


        ThreadPoolExecutor asyncExecutor = null;
        int asyncThreadSize = 2;
        // Two threads with a 20-second idle timeout and an unbounded queue, so async work runs at
        // most two at a time.
        asyncExecutor = new ThreadPoolExecutor(
                asyncThreadSize, asyncThreadSize,
                20L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new ThreadFactory() {
                    private final AtomicInteger atomicInteger = new AtomicInteger(0);

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "/fi/bcm/batchprocesshelper/async-" + atomicInteger.incrementAndGet());
                        // Caps priority at 2, below the normal 5; a lower inherited priority is
                        // kept.
                        thread.setPriority(Math.min(thread.getPriority(), 2));
                        return thread;
                    }
                });
        asyncExecutor.allowCoreThreadTimeOut(true);

        ASYNC_THREAD_POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(asyncExecutor), OperationContext.get(), x -> {
        });
    }

    public enum Scene {

        IO, CPU

    }

    private BatchProcessHelper() {
    }

    /**
     * 批量处理 并返回结果
     *
     * @param data            待处理的数据
     * @param batchThreshold  当数据集中的数据多于该batchThreshold的数值才启用多线程处理
     * @param minBatchSize    每个批次数据不能少于这个数据量
     * @param processFunction 处理方法
     * @param timeoutSeconds  单个等待超时时间(秒)
     * @param applyScene      指定应用场景，据此判定使用的线程数，不可空
     */
    public static <R, T> List<R> batchHandle(List<T> data, int batchThreshold, int minBatchSize,
                                             Function<List<T>, List<R>> processFunction,
                                             Integer timeoutSeconds, Scene applyScene) {
        if (Objects.isNull(applyScene)) {
            throw new IllegalArgumentException("param applyScene must be specific.");
        }
        int specificThreadCnt = Runtime.getRuntime().availableProcessors();
        if (applyScene != null) {
            switch (applyScene) {
                case IO:
                    // IO uses the pool size minus two, at least 1; e.g. 8 processors give 16 - 2 =
                    // 14 threads.
                    specificThreadCnt = Math.max(1, TOTAL_THREAD_SIZE - 2);
                    break;
                case CPU:
                    // CPU uses one thread per minBatchSize items plus one, capped at
                    // CPU_SCENE_RECOMMEND_THREAD; e.g. 100 items with minBatchSize 30 give 100 /
                    // 30 + 1 = 4. A minBatchSize of 0 throws ArithmeticException.
                    specificThreadCnt = Math.min((data.size() / minBatchSize) + 1, CPU_SCENE_RECOMMEND_THREAD);
                    break;
            }
        }
        return batchHandle(data, batchThreshold, processFunction, timeoutSeconds, specificThreadCnt);
    }

    /**
     * 批量处理 并返回结果
     *
     * @param batchThreshold    当数据集中的数据多于该batchThreshold的数值才启用多线程处理
     * @param specificThreadCnt 指定的线程数，不超过线程池最大线程数
     */
    public static <R, T> List<R> batchHandle(List<T> data, int batchThreshold, Function<List<T>, List<R>> processFunction,
                                             Integer timeoutSeconds, int specificThreadCnt) {
        // Guava's checkState throws IllegalStateException for a threshold of 0 or less.
        Preconditions.checkState(batchThreshold > 0, "param batchThreshold must exceed 0");
        // A null or non-positive timeout becomes 1000 seconds, applied to each future separately.
        if (Objects.isNull(timeoutSeconds) || timeoutSeconds <= 0) {
            timeoutSeconds = COMMON_THREAD_TIMEOUT_SEC;
        }
        // Null or empty input returns an immutable empty list without calling processFunction.
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyList();
        }
        List<R> itemResults = new ArrayList<>(data.size());
        // Only lists longer than the threshold are split; otherwise processFunction runs once on
        // the calling thread and its list is returned as is.
        if (data.size() > batchThreshold) {
            int threadSize = Math.min(specificThreadCnt, TOTAL_THREAD_SIZE);
            // batchSize rounds down and the last slice takes the remainder: 10 items on 3 threads
            // give batchSize 3 and slices [0,3), [3,6), [6,10). A specificThreadCnt of 0 makes
            // this division throw.
            int batchSize = Math.max(1, data.size() / threadSize);
            List<Future<List<R>>> futures = new ArrayList<>(threadSize);

            int consumListIndex = 0;
            for (int k = 0; k < threadSize; k++) {
                consumListIndex = k < threadSize - 1 ?
                        (k + 1) * batchSize < data.size() ? (k + 1) * batchSize : data.size()
                        : data.size();
                // subList returns a view of data, so data must not be structurally changed while
                // the tasks run.
                List<T> batchData = data.subList(k * batchSize, consumListIndex);
                // Captured on the caller's thread and set inside the worker, so the task runs with
                // the caller's OperationContext; RequestContext.get() goes along with the
                // submission.
                OperationContext oc = OperationContext.get();
                futures.add(SYNC_THREAD_POOL.submit(() -> {
                    try {
                        OperationContext.set(oc);
                        return processFunction.apply(batchData);
                    } catch (Exception e) {
                        LOG.error("batch_process_fail on: " + e.getMessage(), e);
                        // Logged in the worker, then rethrown so the future completes
                        // exceptionally.
                        throw e;
                    }
                }, RequestContext.get()));
                // Stops once a slice reaches the end, which happens early when there are fewer
                // items than threads: 3 items on 8 threads give batchSize 1 and three single-item
                // tasks.
                if (consumListIndex >= data.size()) {
                    break;
                }
            }
            //check-execution-result
            for (Future<List<R>> future : futures) {
                try {
                    // Futures are read in submission order, so results keep slice order. Each get
                    // waits up to timeoutSeconds on its own, so the total wait can be a multiple
                    // of it.
                    List<R> batchItemResults = future.get(timeoutSeconds, TimeUnit.SECONDS);
                    itemResults.addAll(batchItemResults);
                } catch (ExecutionException | TimeoutException e) {
                    LOG.error("failed_to_process_dimension_import on: " + e.getMessage(), e);
                    // The first failed or timed-out slice ends the call with KDBizException;
                    // nothing here cancels the futures still pending.
                    throw new KDBizException(threadExecutionErr(e.getMessage()));
                } catch (InterruptedException e) {
                    LOG.error("interrupted_to_process_dimension_import on: " + e.getMessage(), e);
                    Thread.currentThread().interrupt();
                    throw new KDBizException(threadExecutionErr(e.getMessage()));
                }
            }
        } else {
            itemResults = processFunction.apply(data);
        }
        return itemResults;
    }


    /**
     * Runs processFunction once per element, each as a separate pool task, and returns results in
     * input order. There is no threshold, so a large list queues one task per element. The timeout
     * default, empty input and context handling match batchHandle.
     */
    public static <R, T> List<R> handle(List<T> data, Function<T, R> processFunction, Integer timeoutSeconds) {
        if (Objects.isNull(timeoutSeconds) || timeoutSeconds <= 0) {
            timeoutSeconds = COMMON_THREAD_TIMEOUT_SEC;
        }
        if (CollectionUtils.isEmpty(data)) {
            return Collections.emptyList();
        }
        List<Future<R>> futures = new ArrayList<>(data.size());
        List<R> itemResults = new ArrayList<>(data.size());

        for (T task : data) {
            OperationContext oc = OperationContext.get();
            futures.add(SYNC_THREAD_POOL.submit(() -> {
                try {
                    OperationContext.set(oc);
                    return processFunction.apply(task);
                } catch (Exception e) {
                    LOG.error("batch_process_fail on: " + e.getMessage(), e);
                    throw e;
                }
            }, RequestContext.get()));
        }
        for (Future<R> future : futures) {
            try {
                R taskResult = future.get(timeoutSeconds, TimeUnit.SECONDS);
                itemResults.add(taskResult);
            } catch (ExecutionException | TimeoutException e) {
                LOG.error("batchprocess_error on: " + e.getMessage(), e);
                // Unlike batchHandle, the KDBizException here keeps the cause and carries a system
                // error code.
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(threadExecutionErr(e.getMessage())));
            } catch (InterruptedException e) {
                LOG.error("interrupted_batchprocess on: " + e.getMessage(), e);
                Thread.currentThread().interrupt();
                throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(threadExecutionErr(e.getMessage())));
            }
        }
        return itemResults;
    }

    /**
     * 提交处理任务入池，不阻塞等待结果
     */
    @SuppressWarnings("unchecked")
    public static void submit(List<Callable> processFunctions) {
        // The OperationContext is captured once for all callables, and the futures are discarded,
        // so nothing here observes their results or failures.
        if (!CollectionUtils.isEmpty(processFunctions)) {
            OperationContext oc = OperationContext.get();
            processFunctions.forEach(x -> {
                SYNC_THREAD_POOL.submit(() -> {
                    OperationContext.set(oc);
                    return x.call();
                }, RequestContext.get());
            });
        }
    }

    /**
     * 单线程-批量处理数据
     *
     * @param dataList  待处理的数据
     * @param batchSize 批量大小
     * @param consumer  处理每批数据
     * @param <T>       集合中数据类型
     */
    public static <T> void batchConsume(List<T> dataList, int batchSize, Consumer<List<T>> consumer) {
        // Null or empty input makes no call; a list shorter than batchSize is passed whole.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        if (dataList.size() < batchSize) {
            consumer.accept(dataList);
        } else {
            List<T> batch = null;
            int endIndex = 0;
            // Passes consecutive subList views of batchSize, the last one shorter: 7 items with
            // batchSize 3 give [0,3), [3,6), [6,7). The loop advances by batchSize, so batchSize
            // must be positive.
            for (int startIndex = 0; startIndex < dataList.size(); startIndex = endIndex) {
                endIndex = startIndex + batchSize;
                if (endIndex > dataList.size()) {
                    endIndex = dataList.size();
                }
                batch = dataList.subList(startIndex, endIndex);
                consumer.accept(batch);
            }
        }
    }

    /**
     * 单线程-分页处理数据
     * 与批量处理不同，此方法不会一次性加载所有数据进内存，边查边处理，更节约内存
     *
     * @param totalSize 总数据量
     * @param pageSize  分页查询条数
     * @param consumer  消费处理方法，需要在此方法中自行分页查询数据
     */
    @SuppressWarnings("unused")
    public static void pageConsume(int totalSize, int pageSize, Consumer<Integer> consumer) {
        // A totalSize below 1 makes no call, and one below pageSize makes a single call with page
        // 0.
        if (totalSize < 1) {
            return;
        }
        if (totalSize < pageSize) {
            consumer.accept(0);
        } else {
            int pageIndex = 0;
            // Ceiling division gives the page count, and pages are passed as zero-based indexes:
            // 25 items with pageSize 10 give pages 0, 1 and 2.
            int all = totalSize % pageSize == 0 ? totalSize / pageSize : totalSize / pageSize + 1;
            for (int start = 0; start < all; start++) {
                consumer.accept(start);
            }
        }
    }

    /**
     * 异步处理runnable
     */
    public static void handleAsync(Runnable runnable) {
        // Returns at once; the runnable runs later on the two-thread low-priority pool with the
        // caller's OperationContext.
        OperationContext oc = OperationContext.get();
        ASYNC_THREAD_POOL.execute(() -> {
            OperationContext.set(oc);
            runnable.run();
        }, RequestContext.get());
    }

    /**
     * 同步处理runnable
     */
    public static void handleSync(Runnable runnable) {
        OperationContext oc = OperationContext.get();
        // The latch is released in finally, so the caller wakes even when the runnable throws; the
        // exception is then thrown again in the caller.
        CountDownLatch latch = new CountDownLatch(1);
        // A one-element array hands the failure back to the waiting thread; the latch countdown
        // before await returns makes that write visible to the caller.
        Throwable[] failure = new Throwable[1];
        SYNC_THREAD_POOL.execute(() -> {
            OperationContext.set(oc);
            try {
                runnable.run();
            } catch (RuntimeException | Error e) {
                failure[0] = e;
            } finally {
                latch.countDown();
            }
        }, RequestContext.get());
        try {
            latch.await();
        } catch (InterruptedException e) {
            // An interrupted wait surfaces as a RuntimeException wrapping the
            // InterruptedException.
            throw new RuntimeException(e);
        }
        // Errors and RuntimeExceptions are rethrown with their original type.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (RuntimeException) failure[0];
        }
    }

    /**
     * Fills errMsg into the localized template that ResManager loads under key
     * BatchProcessHelper_0.
     */
    public static String threadExecutionErr(String errMsg) {
        return String.format(ResManager.loadKDString("批处理线程执行异常：%s", "BatchProcessHelper_0", "fi-bcm-computing"), errMsg);
    }
}
