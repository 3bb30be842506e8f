/*
 * Adds one field, _ctx_, to ClusterCommand and weaves in nothing else, so the field stays null
 * until other code sets it.
 */
package io.lettuce.core.cluster;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

/**
 * Carries the trace context of the thread that wrote the command, for ClusterDistributionChannelWriter.writeCommand.
 */
@Weaving
class ClusterCommand<K, V, T> {
	TraceContext _ctx_;
}
