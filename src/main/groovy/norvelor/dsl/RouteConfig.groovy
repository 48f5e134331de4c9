/*
 * Settings for JobRunner.runRoute(args, closure): whether the call waits for its routes to go idle
 * and then stops them, and how that idle check is timed (milliseconds) and counted.
 */
package norvelor.dsl

class RouteConfig {
    boolean shutdown = true
    long initialDelayBeforeCompletionCheck = 200
    long completionCheckPeriod = 100
    int noActivityCount = 3
}
