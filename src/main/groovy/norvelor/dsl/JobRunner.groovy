/*
 * Provides the methods a job script calls to build schemas, run Liquibase, create data sources,
 * load property files into manager.services and send messages through Camel routes. The Camel
 * context is created on the first getCamelContext call, with a registry wrapping manager.services,
 * so properties loaded before that call can be looked up from routes. The producer template is
 * then built from that context on first use. run executes a job closure with this runner as its
 * delegate and records a failure in exceptionOccurred instead of rethrowing. runRoute with a
 * closure adds routes and can block, polling until they go idle, before stopping them.
 */
package norvelor.dsl

import com.mchange.v2.c3p0.ComboPooledDataSource
import javax.sql.DataSource
import liquibase.integration.spring.SpringLiquibase
import norvelor.registry.NorvelorSimpleRegistry
import norvelor.utils.ObjectUtils
import norvelor.utils.StringUtils
import org.apache.camel.CamelContext
import org.apache.camel.ProducerTemplate
import org.apache.camel.ShutdownRunningTask
import org.apache.camel.impl.DefaultCamelContext
import org.apache.camel.spi.BrowsableEndpoint
import org.slf4j.LoggerFactory
import org.springframework.core.io.DefaultResourceLoader
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType

/**
 *
 * The gateway to a NorvelorJob.  All properties and methods in this class can be used
 * directly in the Job
 *
 */
class JobRunner {

    /**
     * Use this object to send messages to components.  Probably best to use the
     * different <code>runRoute</code> methods.
     */
    ProducerTemplate producerTemplate

    /**
     * Camel context for the Job
     */
    CamelContext camelContext

    /**
     * The manager that created this runner: its services, jobs, directory and class loader
     */
    JobManager manager

    def log = LoggerFactory.getLogger(JobRunner)

    /**
     * Set to true by run when a closure throws and never reset here, so one failed run marks the
     * runner for the rest of its life.
     */
    boolean exceptionOccurred = false

    static {
        // Applied once when the class loads, so every JobRunner instance gets the PropertyMissing
        // behaviour.
        JobRunner.metaClass.mixin PropertyMissing
    }

    /**
     * A convience method to deal with the common task of adding default columns to a table
     * @param args named arguments
     * @param closure that accepts a {@link SchemaBuilder*} as a delegate
     * @return
     */
    def createSchema(args, Closure closure) {
        def schema = new SchemaBuilder(args)
        // Column definitions are collected from the closure before build, so build sees all of
        // them.
        schema.createColumns(closure)
        return schema.build()
    }

    /**
     * A convience method to run Liquibase
     * @param args named arguments.  Expects "schema" and "dataSource" as keys
     *
     */
    def liquibase(args) {
        def liquibase = new SpringLiquibase()
        liquibase.dataSource = args.dataSource
        liquibase.changeLog = args.schema
        liquibase.contexts = StringUtils.EMPTY
        liquibase.resourceLoader = new DefaultResourceLoader()
        // SpringLiquibase applies the change log in afterPropertiesSet, so every setter above must
        // run first.
        liquibase.afterPropertiesSet()
    }

    /**
     * runs the closure with this runner as its only delegate, logging and flagging any exception
     */
    def run(Closure closure) {
        closure.setDelegate(this)
        // With DELEGATE_ONLY, names in the job closure resolve only against this runner, never
        // against the script that owns the closure.
        closure.setResolveStrategy(Closure.DELEGATE_ONLY)
        try {
            // On an Exception the method logs it and returns null, so callers must read
            // exceptionOccurred to tell a failure from a null result; Errors are not caught and
            // still propagate.
            return closure.call()
        } catch (Exception ex) {
            exceptionOccurred = true
            log.error("exception occurred while running job", ex)
        }
    }

    /**
     * sends a message to a component and waits for a response
     * @see ProducerTemplate
     */
    def runRoute(String route, body, headers) {
        // Going through getProducerTemplate rather than the field makes the first call create and
        // start the context and template.
        getProducerTemplate().requestBodyAndHeaders(route, body, headers)
    }

    /**
     * sends an asynchronous message to a component
     * @see ProducerTemplate
     */
    def runAsyncRoute(String route, body, headers) {
        // Returns a Future at once; the caller waits on it for the reply.
        getProducerTemplate().asyncRequestBodyAndHeaders(route, body, headers)
    }

    def runJobs(String... jobs) {
        jobs.each {
            // Jobs run one after another in the order given, each through manager.runJob.
            manager.runJob(it)
        }
    }

    /**
     * A convience method for running and stopping routes.  In the configuration for routes you can dictate
     * when to shutdown
     * @param args optional configuration, see {@link RouteConfig} for details
     * @param closure routes to run
     * @return route result
     */
    def runRoute(args, Closure closure) {
        def routeConfig = new RouteConfig()

        if (args != null) {
            routeConfig = new RouteConfig(args)
        }

        def routeBuilder = new GroovyRouteBuilder(route: closure, jobRunner: this)
        getCamelContext().addRoutes(routeBuilder)

        // Without shutdown the routes keep running and the method returns null right after adding
        // them.
        if (!routeConfig.shutdown) {
            return
        }

        // The initial delay gives the new routes time to start consuming before the first idle
        // check.
        Thread.sleep(routeConfig.initialDelayBeforeCompletionCheck)

        def noActivityCount = routeConfig.noActivityCount
        def routes = routeBuilder.routeCollection.routes
        def context = getCamelContext()
        def inflight = context.inflightRepository
        // Stops only after noActivityCount idle checks in a row. With a count of 3, the sequence
        // idle, idle, busy resets the count to 3, and three more idle checks are then needed.
        while (noActivityCount > 0) {
            def noActivity = true
            routes.each { route ->
                route.inputs.each { from ->
                    def uri = from.uri
                    def endpoint = context.getEndpoint(uri)
                    // Counts exchanges still being processed for this input endpoint.
                    def size = inflight.size(endpoint)
                    if (size > 0) {
                        noActivity = false
                    }

                    // Only browsable endpoints expose queued exchanges, and once activity is found
                    // no further endpoint needs inspecting.
                    if (!(endpoint instanceof BrowsableEndpoint) || !noActivity) {
                        return //same as continue, this is a closure
                    }
                    size = endpoint.exchanges.size()
                    if (size > 0) {
                        noActivity = false
                        return false
                    }

                }
            }

            if (noActivity) {
                noActivityCount--
                log.info("no activity detected, will check for completion $noActivityCount more times")
            } else if (noActivityCount < routeConfig.noActivityCount) {
                log.info(
                        "activity was detected, the no activity counter will be reset from {} to {}",
                        noActivityCount,
                        routeConfig.noActivityCount
                )
                noActivityCount = routeConfig.noActivityCount
            }

            //TODO: don't wait the full period, if one of the queues are active, then wait for it to become inactive
            Thread.sleep(routeConfig.completionCheckPeriod)
        }

        // Stops only the routes added by this call; other routes in the context keep running.
        routes.each {
            context.stopRoute(it)
        }
    }

    /**
     * Convience method, same as calling runRoute(route, body, [:])
     * @param route
     * @param body
     * @return
     */
    def runRoute(String route, body) {
        return runRoute(route, body, [:])
    }

    /**
     * Convience method, same as calling runRoute(route, NULL, [:])
     * @param route
     * @return
     */
    def runRoute(String route) {
        return runRoute(route, ObjectUtils.NULL, [:])
    }


    /**
     * Convience method, same as calling runAsyncRoute(route, body, [:])
     * @param route
     * @param body
     * @return
     */
    def runAsyncRoute(String route, body) {
        return runAsyncRoute(route, body, [:])
    }

    /**
     * Convience method, same as calling runAsyncRoute(route, NULL, [:])
     * @param route
     * @return
     */
    def runAsyncRoute(String route) {
        return runAsyncRoute(route, ObjectUtils.NULL, [:])
    }

    /**
     * runs a route with closure
     * @param closure to run
     * @return
     */
    def runRoute(Closure closure) {
        // Null args give a default RouteConfig, so whether this call waits and stops depends on
        // that default.
        return runRoute(null, closure)
    }

    /**
     * Gets the camel context.  If this method is being called the first time, then
     * a new camel context will be created and started
     * @return
     */
    CamelContext getCamelContext() {

        if (camelContext == null) {
            def services = manager.services
            // The registry wraps manager.services, so entries that loadPropertyFile puts there can
            // be looked up from routes.
            def registry = new NorvelorSimpleRegistry(services)
            camelContext = new DefaultCamelContext(registry)
            // On shutdown, consumers complete all pending tasks, not just the one in progress.
            camelContext.shutdownRunningTask = ShutdownRunningTask.CompleteAllTasks
        }

        // Checked on every call, so a context that was stopped is started again the next time it
        // is requested.
        if (!camelContext.isStarted()) {
            camelContext.start()
        }
        camelContext
    }

    /**
     * Gets the producer template, if this is the first time this method has been called, then
     * a new producer template is created from the current <code>CamelContext</code>
     *
     * @return the result of invoking createProducerTemplate on the current <code>CamelContext</code>
     */
    ProducerTemplate getProducerTemplate() {
        if (producerTemplate == null) {
            producerTemplate = getCamelContext().createProducerTemplate()
        }
        producerTemplate
    }

    /**
     * Gets a DataSource based on the arguements passed as named parameters.  These parameters are ultimately
     * passed on to <code>ComboPooledDataSource</code>.  To see how to configure the DataSource object go here
     * @see ComboPooledDataSource
     * @param args
     * @return
     */
    DataSource dataSource(args) {
        // Each call builds a separate pool; nothing here caches or closes it.
        return new ComboPooledDataSource(args)
    }

    /**
     * Gets an Embedded DataSource, currently this callse <code>EmbeddedDatabaseBuilder</code> with H2 as the default
     * @see EmbeddedDatabaseBuilder for details on how to override the default behavior
     * @return
     */
    DataSource embeddedDataSource(){
        // Each call builds a new in-memory H2 database.
        return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).build()
    }

    void loadProperties(String... propertyFiles) {
        propertyFiles.each {
            // For the name "db", this looks up db.properties on the job classpath, then
            // norvelorDirectory/db.properties on disk, then db-test.properties on the classpath.
            // Every file found is loaded, and later loads overwrite matching keys, so the test
            // file takes precedence.
            def testFileName = it + "-test.properties"
            def classPathFile = it + ".properties"
            def systemFile = manager.norvelorDirectory + "/" + classPathFile

            Boolean found = false
            if (loadPropertyFile(classPathFile)) {
                found = true
            }

            if (loadPropertyFile(systemFile, true)) {
                found = true
            }

            if (loadPropertyFile(testFileName)) {
                found = true
            }

            // Fails only when none of the three locations had the file.
            if (!found) {
                throw new FileNotFoundException("could not find property file ${it}")
            }
        }
    }

    boolean loadPropertyFile(String propertyFile, boolean systemFile) {
        def url = null
        // Disk paths are checked for existence first; classpath names are resolved through the job
        // class loader, which yields null when the file is absent.
        if (systemFile) {
            def file = new File(propertyFile)
            if (!file.exists()) {
                return false
            }
            url = file.toURI().toURL()
        } else {
            def classLoader = manager.jobClassLoader
            url = classLoader.getResource(propertyFile)
        }

        Boolean foundFile = false
        if (url != null) {
            def props = new Properties()
            url.withReader { props.load(it) }
            // ConfigSlurper nests dotted keys, so keySet holds only top-level names. For example,
            // a.b=1 is stored under "a" as a ConfigObject holding b.
            def config = new ConfigSlurper().parse(props)
            config.keySet().each {
                // Overwrites any service already registered under the same name.
                manager.services[it] = config[it]
            }
            foundFile = true
        }
        return foundFile
    }

    boolean loadPropertyFile(String propertyFile) {
        // Looks the name up on the job classpath, not on disk.
        loadPropertyFile(propertyFile, false)
    }
}
