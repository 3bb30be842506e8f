/*
 * Carries a trace context across the subscribe and dispatch boundaries of a reactive Redis
 * publisher. The context comes from the current thread or, failing that, from the Reactor
 * subscriber context under the key WTP-TXID. The subscription captures it in subscribe and reuses
 * it in dispatchCommand, possibly on another thread. Each intercepted method attaches that context
 * only if it differs from the thread's current one, calls OriginMethod.call(), then restores the
 * previous context or detaches.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.RedisCommand;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.reactivestreams.Subscriber;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce5_1.WeaveConf;

/**
 * RedisPublisher 위빙 클래스
 *
 * - 구독 및 명령 전송 시점에 TraceContext 를 현재 스레드에 연결하고, 끝나면 원래 상태로 복구
 */
@Weaving
class RedisPublisher<K, V, T> {
    public RedisPublisher(RedisCommand<K, V, T> staticCommand, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {

    }

    public RedisPublisher(Supplier<RedisCommand<K, V, T>> commandSupplier, StatefulConnection<K, V> connection, boolean dissolve, Executor publishOn) {

    }


    /**
     * Captured when the publisher is constructed. A value found later in the Reactor context is
     * stored here and reused by later subscribes on this instance.
     */
    private TraceContext wCtx = TraceContextManager.getLocalContext();

    public void subscribe(Subscriber<? super T> subscriber) {
        // 1. 현재 스레드의 상태 저장
        TraceContext previous = TraceContextManager.peekLocalContext();
        boolean switched = false;

        // A stored value of another type fails the implicit cast and ends in the catch, leaving
        // wCtx null.
        if (wCtx == null && subscriber instanceof CoreSubscriber) {
            try {
                Context reactorContext = ((CoreSubscriber<?>) subscriber).currentContext();
                TraceContext reactorTxContext = reactorContext.getOrDefault(
                        "WTP-TXID",
                        null
                );
                if (reactorTxContext != null) {
                    wCtx = reactorTxContext;
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
        }

        // 2. 교체 필요 시에만 연결
        if (wCtx != null && wCtx != previous) {
            // Tracking switched makes the finally block undo only this call's change. With
            // previous A and wCtx B, B is attached and then A is restored; if wCtx is already A,
            // nothing is touched.
            TraceContextManager.attach(wCtx);
            switched = true;
        }

        // 3. 원본 로직 수행
        try {
            OriginMethod.call();
        } finally {
            // 예외 발생 여부와 관계없이 반드시 실행
            if (switched) {
                if (previous != null) {
                    TraceContextManager.attach(previous); // 원래 주인에게 반환
                } else {
                    TraceContextManager.detach();         // 원래 아무것도 없었다면 청소
                }
            }
        }
    }

    @Weaving
    static class RedisSubscription<T> {
        private Executor executor;

        /**
         * Set in subscribe and read in dispatchCommand. Before subscribe runs, dispatchCommand
         * leaves the thread's context alone.
         */
        private TraceContext sCtx;

        void subscribe(Subscriber<? super T> subscriber) {
            try {
                sCtx = TraceContextManager.getLocalContext();
                if (sCtx == null) {
                    if (subscriber instanceof CoreSubscriber) {
                        Context reactorContext = ((CoreSubscriber<?>) subscriber).currentContext();

                        sCtx = reactorContext.getOrDefault(
                                "WTP-TXID",
                                null);

                    }
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }
            // Outside the try, so a failed lookup is logged and never stops the subscription.
            OriginMethod.call();
        }

        void dispatchCommand() {
            TraceContext previous = TraceContextManager.peekLocalContext();
            boolean switched = false;

            try {
                if (sCtx != null) {
                    // 1. ID 정합성 확보
                    Thread current = Thread.currentThread();
                    // Rebinds the shared context object to the dispatching thread. If it was
                    // subscribed on thread 12 and dispatched on thread 27, both fields become
                    // thread 27's.
                    if (sCtx.threadId != current.getId()) {
                        sCtx.thread = current;
                        sCtx.threadId = current.getId();
                    }

                    // 2. 교체 필요 시에만 실행
                    if (sCtx != previous) {
                        TraceContextManager.attach(sCtx);
                        switched = true;
                    }
                }
            } catch (Throwable t) {
                WeaveConf.logLettuceException(t);
            }

            // 3. 원본 로직 수행
            try {
                OriginMethod.call();
            } finally {
                // 4. 반드시 원래 상태로 복구
                if (switched) {
                    if (previous != null) {
                        TraceContextManager.attach(previous);
                    } else {
                        TraceContextManager.detach();
                    }
                }
            }
        }
    }

}
