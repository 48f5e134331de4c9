// Example caller: does the host's part for the library, running the jobs of exampleJobs.groovy.
import java.nio.file.Files
import norvelor.dsl.JobManager

def exampleDirectory = new File("example").toURI().toURL()
def manager = new JobManager(
        jobClassLoader: new URLClassLoader([exampleDirectory] as URL[], getClass().classLoader),
        norvelorDirectory: Files.createTempDirectory("norvelor").toString())
manager.parseJobs("exampleJobs")
["settings", "routes", "batch", "storage"].each { manager.runJob(it) }
manager.stop()
if (manager.jobRunner.exceptionOccurred) {
    throw new IllegalStateException("a job failed, see the log above")
}
println "all jobs ran"
