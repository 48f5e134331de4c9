/*
 * Checks JobManager's job handling against scripts that managerFor writes to a fresh temporary
 * class path. The tests cover how parseJobs finds a script by name, with or without its ending, or
 * as a compiled class. They check that runJob runs a job against the shared runner and records a
 * failure instead of throwing it. They also check that runJobs keeps argument order and that
 * runner properties pass between scripts. Calls the manager does not accept raise
 * IllegalArgumentException and add no job.
 */
package norvelor.dsl

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static norvelor.dsl.JobScriptFixture.managerFor
import static org.junit.Assert.assertThrows

class JobManagerTest {

    /**
     * Gives each test new folders for its scripts and norvelorDirectory, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void parseJobsFindsScriptsWithOrWithoutTheirEndingAndCompiledClasses() {
        // The script's own method named like a job does not take the job's declaration.
        def manager = managerFor(folder, ["first.groovy": 'def one(Closure c) { }\njobs { one { } }', "second.groovy": 'jobs { two { } }'])
        // Names the scripts in three ways: without the ending, with it, and as the class
        // CompiledJobs compiled with the tests.
        manager.parseJobs("first", "second.groovy", "norvelor.dsl.CompiledJobs")
        // Jobs from all three sources merge into one map keyed by job name.
        assert manager.jobs.keySet() == ["one", "two", "compiled"] as Set
    }

    @Test
    void runJobRunsWithTheRunnerAsDelegateAndSkipsJobsAfterAFailure() {
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                first { manager.services.ran = ["first"] }
                failing { throw new IllegalStateException("boom") }
                later { manager.services.ran << "later" }
            }'''])
        manager.parseJobs("jobs")
        manager.runJob("first")
        assert !manager.jobRunner.exceptionOccurred
        // The failure is recorded on the runner, not thrown, so the test goes on to the next call.
        manager.runJob("failing")
        manager.runJob("later")
        assert manager.jobRunner.exceptionOccurred
        // Once a job has failed, later is skipped, so ran still holds only "first".
        assert manager.services.ran == ["first"]
    }

    @Test
    void runJobsRunsTheNamedJobsInOrder() {
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                a { manager.services.order << "a" }
                b { manager.services.order << "b" }
                both { runJobs "b", "a" }
            }'''])
        // Set before parsing, so both jobs append to this list.
        manager.services.order = []
        manager.parseJobs("jobs")
        manager.runJob("both")
        // Runs in the order given to runJobs, not the order the jobs are declared.
        assert manager.services.order == ["b", "a"]
    }

    @Test
    void aPropertySetInOneJobIsReadInALaterOneAndOneNeverSetFails() {
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                set { count = 5 }
                unknown { neverSet }
            }''', "later.groovy": 'jobs { read { manager.services.count = count + 1 } }'])
        // Both scripts share one runner, so count, set by a job in one script, is readable in the
        // other: 5 + 1 = 6.
        manager.parseJobs("jobs", "later")
        manager.runJob("set")
        manager.runJob("read")
        assert manager.services.count == 6
        assert !manager.jobRunner.exceptionOccurred
        manager.runJob("unknown")
        // Reading neverSet throws MissingPropertyException inside the job, which only sets the
        // flag.
        assert manager.jobRunner.exceptionOccurred
    }

    @Test
    void unknownNamesAndIllegalJobCallsAreRejected() {
        def manager = managerFor(folder, ["jobs.groovy": 'jobs { known { } }'])
        assertThrows(IllegalArgumentException) { manager.parseJobs("nowhere") }
        assertThrows(IllegalArgumentException) { manager.noArgument() }
        assertThrows(IllegalArgumentException) { manager.notAClosure("text") }
        assertThrows(IllegalArgumentException) { manager.twoArguments({}, {}) }
        manager.parseJobs("jobs")
        // Declaring a job after parsing is rejected, like the malformed declarations above.
        assertThrows(IllegalArgumentException) { manager.lateJob {} }
        assertThrows(IllegalArgumentException) { manager.runJob("neverLoaded") }
        // None of the rejected calls left a job behind.
        assert manager.jobs.keySet() == ["known"] as Set
    }
}
