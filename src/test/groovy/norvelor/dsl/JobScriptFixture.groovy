/*
 * Test fixture: a JobManager whose job class loader reads a new temporary folder holding the given
 * files, as a caller points it at its own job scripts, with its norvelorDirectory in another one.
 */
package norvelor.dsl

import org.junit.rules.TemporaryFolder

class JobScriptFixture {

    static JobManager managerFor(TemporaryFolder folder, Map<String, String> files) {
        def classpath = folder.newFolder()
        files.each { name, text -> new File(classpath, name).text = text }
        def jobClassLoader = new URLClassLoader([classpath.toURI().toURL()] as URL[], JobScriptFixture.classLoader)
        new JobManager(jobClassLoader: jobClassLoader, norvelorDirectory: folder.newFolder().path)
    }
}
