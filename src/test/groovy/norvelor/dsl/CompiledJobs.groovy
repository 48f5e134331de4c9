// A job script compiled with the tests, for the class fallback of JobManager.parseJobs.
package norvelor.dsl

jobs {
    compiled { }
}
