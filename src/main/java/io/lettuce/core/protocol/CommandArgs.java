/*
 * Woven into Lettuce's CommandArgs. It reads the arguments already collected for a command to
 * build the parameter text of a traced step.
 */
package io.lettuce.core.protocol;

import java.util.List;

import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce5_1.WeaveConf;

@Weaving
public class CommandArgs<K, V> {
    // CommandArgs' own list of arguments.
    List<Object> singularArguments;

    /**
     * The first `trace_redis_lettuce_args_count` arguments joined with ",": keys and values quoted and cut by
     * WeaveConf.cutRedisParam, keywords and numbers as they are, so CLUSTER NODES gives "NODES".
     */
    public String extractAllParams() {
        StringBuilder params = new StringBuilder();
        // Math.min means a count above the list size reads no further than the list, and a count
        // of 0 or below gives "". For example, MSET a 1 b 2 with a count of 20 reads all 4
        // arguments.
        int count = Math.min(singularArguments.size(), WeaveConf.trace_redis_lettuce_args_count);
        for (int i = 0; i < count; i++) {
            Object arg = singularArguments.get(i);
            // Keys print as key<...> and values as value<...>.
            String text = arg.toString();
            String kind = arg.getClass().getSimpleName();
            if ("KeyArgument".equals(kind) || "ValueArgument".equals(kind)) {
                // Drops everything up to '<' and the final '>'. For example, key<a> becomes
                // "\"a\"" before cutRedisParam is applied.
                text = WeaveConf.cutRedisParam("\"" + text.substring(text.indexOf('<') + 1, text.length() - 1) + "\"");
            }
            if (i > 0) {
                params.append(',');
            }
            params.append(text);
        }
        return params.toString();
    }
}
