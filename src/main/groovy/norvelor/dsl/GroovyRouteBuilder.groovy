/*
 * Builds Camel routes by running a supplied closure against this builder, after registering a hook
 * that marks the job runner when any exchange fails.
 */
package norvelor.dsl

import norvelor.utils.Assert
import org.apache.camel.Exchange
import org.apache.camel.builder.RouteBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Allows the using of the Groovy Builder format to create <a href="http://camel.apache.org">Camel</a> Routes
 */

class GroovyRouteBuilder extends RouteBuilder{

    static {
        GroovyRouteBuilder.metaClass.mixin(PropertyMissing)
    }

    Closure route
    long shutdownTimeout = 360000
    boolean shutdown = true
    def initialDelayBeforeShutdown = 200
    JobRunner jobRunner
    Logger log = LoggerFactory.getLogger(GroovyRouteBuilder)

    @Override
    void configure() {
        // The failure hook below writes to jobRunner, so it must be set before configure runs.
        Assert.notNull(jobRunner, "the jobRunner cannot be null")
        // Runs only for failed exchanges, recording the failure on the shared runner.
        onCompletion().onFailureOnly().process {Exchange exchange ->
            jobRunner.exceptionOccurred = true
        }
        // Lets route-building calls inside the closure, such as from(...), reach this builder.
        route.delegate = this
        route.setResolveStrategy(Closure.DELEGATE_FIRST)
        route.call()
    }
}
