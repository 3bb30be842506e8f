/* Stand-in for the APM agent: marks a plug-in class whose members the loader merges into the class of the same name. */
package valvadex.agent.api.weaving;

public @interface Weaving {
}
