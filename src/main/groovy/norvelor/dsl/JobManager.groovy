/*
 * Collects named job closures from Groovy scripts or classes on the classpath and runs them by
 * name through one lazily created JobRunner. parseJobs runs each script with a jobs method
 * attached. That method points its closure at this manager, so calls like ingest { } reach
 * methodMissing and are stored through job. The firstPassComplete flag gates this: once parsing
 * ends, unknown method calls are rejected.
 */
package norvelor.dsl

import norvelor.utils.Assert
import org.slf4j.LoggerFactory

/**
 * The job manager manages all jobs.
 * Typical use of this class would be to set the properties, inject the services and then
 * load a job dsl.  The jobs in the dsl can then be executed.
 */
class JobManager {
    def jobs = [:]
    JobRunner jobRunner
    Map<String, Object> services = [:]
    ClassLoader jobClassLoader = Thread.currentThread().contextClassLoader
    def log = LoggerFactory.getLogger(JobManager)
    String norvelorDirectory = System.getProperty("user.home") + "/.norvelor"

    /**
     * Stays false while scripts are parsed, and methodMissing registers jobs only while it is
     * false.
     */
    boolean firstPassComplete = false

    /**
     * Takes in a list of files or classes containing job definitions and executes them.  At the point of contact, properties
     * and services should already be injected.  Then jobs will be loaded and ready to be run by name.
     *
     */
    void parseJobs(String... jobFiles) {
        jobFiles.each {
            def fileName = it
            // For example, "myJobs" is looked up as the resource "myJobs.groovy", while the class
            // fallback below uses the name exactly as given.
            if(!fileName.endsWith(".groovy")) {
                fileName += ".groovy"
            }

            def stream = jobClassLoader.getResourceAsStream(fileName)

            def jobsContainer = null
            if(stream != null) {
                def reader = new InputStreamReader(stream)
                def shell =  new GroovyShell()
                jobsContainer = reader.withCloseable { shell.parse(reader, fileName) }
            }
            else {
                try {
                    // The class needs a no-argument constructor and a run method, such as a
                    // compiled script.
                    def clazz = jobClassLoader.loadClass(it)
                    jobsContainer = clazz.newInstance()
                }
                catch(ClassNotFoundException ex) {
                    throw new IllegalArgumentException("Could not find job $it as a file or class")
                }
            }

            // makes "jobs { ... }" available inside the job script, loaded without ending the first pass
            jobsContainer.metaClass.jobs = { loadJobs(it, false) }
            jobsContainer.run()
        }

        firstPassComplete = true
    }

    /**
     * Loads the job or sets of jobs into the job manager
     *
     * @param closure the closure to be executed
     */
    void loadJobs(Closure closure, firstPassComplete = true) {
        // DELEGATE_ONLY sends every call in the closure to this manager, so unknown names like
        // ingest reach methodMissing rather than the script.
        closure.delegate = this
        closure.setResolveStrategy(Closure.DELEGATE_ONLY)
        closure()
        this.firstPassComplete = firstPassComplete
    }

    void job(String name, Closure closure) {
        jobs[name] = closure
    }

    /**
     * Runs the job with the given name.  The job must already be loaded
     */
    void runJob(String jobName) {
        log.info("beginning job ${jobName}")
        Assert.isTrue(jobs.containsKey(jobName), "the job $jobName cannot be run since it has not been loaded")
        def closure = jobs[jobName] as Closure
        // The runner is shared, so once any job sets exceptionOccurred, every later runJob only
        // logs an error and skips its job.
        if(getJobRunner().exceptionOccurred) {
            def message = "an exception occurred running a previous job, cannot execute $jobName.  "
            message += "Please look at previous log items for details."
            log.error(message)
        }
        else {
            getJobRunner().run(closure)
            if(getJobRunner().exceptionOccurred) {
                def message = "an exception occurred while running $jobName.  "
                message += "Please look at previous log items for details."
                log.error(message)
            }

        }
    }

    def getJobRunner() {
        if (jobRunner == null) {
            // Created once and reused, which is why exception state carries across jobs.
            jobRunner = new JobRunner(manager: this)
        }

        return jobRunner
    }

    def stop() {
        // Reads the jobRunner field directly, so the runner must already exist from an earlier
        // runJob or getJobRunner call.
        jobRunner.camelContext.stop()
        jobRunner.camelContext = null
        jobRunner.producerTemplate = null
    }

    /**
     * Turns ingest { ... } into job("ingest", closure), but only with exactly one Closure argument
     * and only during the first pass.
     */
    def methodMissing(String name, def args) {

        Assert.notEmpty(args, "method $name is not legal in job dsl with args $args")

        if(firstPassComplete) {
            throw new IllegalArgumentException("method $name with args $args is not allowed in the job dsl")
        }

        Assert.isTrue(args[0] instanceof Closure, "args must have one argument and be of type Closure")
        Assert.isTrue(args.size() == 1, "args must have one argument and be of type Closure")

        return job(name, args[0])
    }
}
