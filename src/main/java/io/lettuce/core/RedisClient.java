/*
 * Woven into Lettuce's RedisClient. Before the original connect runs, it stores the RedisURI on
 * the connection's weaveRedisURI field, then hands over through OriginMethod.call(), which the
 * loader turns into a call of the original with the same arguments.
 */
package io.lettuce.core;

import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.protocol.CommandHandler;
import io.lettuce.core.protocol.Endpoint;

import java.util.function.Supplier;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;

/**
 * Gives each standalone connection the address it is opened with, which the traced steps carry as dbc.
 */
@Weaving
public class RedisClient {
    @SuppressWarnings("unchecked")
    private <K, V, S> ConnectionFuture<S> connectStatefulAsync(StatefulRedisConnectionImpl<K, V> connection,
            RedisCodec<K, V> codec, Endpoint endpoint, RedisURI redisURI, Supplier<CommandHandler> commandHandlerSupplier) {
        // Set before the original runs, so the address is already on the connection when its
        // future completes and commands can be sent.
        connection.weaveRedisURI = redisURI;
        // The cast is unchecked because OriginMethod.call() returns Object.
        return (ConnectionFuture<S>) OriginMethod.call();
    }
}
