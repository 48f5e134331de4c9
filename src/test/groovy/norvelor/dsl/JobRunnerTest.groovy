/*
 * Runs JobRunner's DSL through jobs that JobManager parses from temporary scripts, then checks the
 * effects from outside. The first test has createSchema write Liquibase changelogs, applies them
 * to an embedded database and opens a pooled H2 source. Later tests cover how loadProperties
 * layers its files and how the Camel registry reads manager.services. They also check that
 * runRoute and runAsyncRoute return replies, that a closure-only runRoute drains and stops its
 * routes, and that a failed exchange sets exceptionOccurred. Stopping the manager stops the Camel
 * context.
 */
package norvelor.dsl

import groovy.xml.XmlSlurper
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static norvelor.dsl.JobScriptFixture.managerFor
import static org.junit.Assert.assertThrows

class JobRunnerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    @Test
    void createSchemaWritesChangelogsThatLiquibaseAppliesAndDataSourcePools() {
        // The capitalised schema name shows where case is kept (file names, id column) and where
        // it is lowered (table name).
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                schema {
                    createSchema(name: "Books", directory: manager.norvelorDirectory) {
                        createColumn name: "isbn", type: "VARCHAR(13)"
                        createColumn name: "title", type: "VARCHAR(200)"
                    }
                }
                apply {
                    manager.services.database = embeddedDataSource()
                    def changelog = new File(manager.norvelorDirectory, "Books.changelog_base.xml")
                    liquibase schema: changelog.toURI().toString(), dataSource: manager.services.database
                    manager.services.pool = dataSource(driverClass: "org.h2.Driver", jdbcUrl: "jdbc:h2:mem:pool")
                }
            }'''])
        manager.parseJobs("jobs")
        manager.runJob("schema")
        def directory = new File(manager.norvelorDirectory)
        // One changelog for the schema plus one per column, each named after that column.
        assert directory.list().sort() == ["Books.changelog_base.xml", "isbn.changelog_base.xml", "title.changelog_base.xml"]
        def loading = new XmlSlurper().parse(new File(directory, "Books.changelog_base.xml")).changeSet.createTable
        assert loading.@tableName == "books_load"
        // The loading table gets an id column named from the schema as given, then the columns in
        // declaration order.
        assert loading.column*.@name*.toString() == ["Books_id", "isbn", "title"]
        def normalized = new XmlSlurper().parse(new File(directory, "isbn.changelog_base.xml")).changeSet.createTable
        assert normalized.@tableName == "isbn_norm"
        // Each column also gets its own normalized table, "<column>_norm", with its own id.
        assert normalized.column*.@name*.toString() == ["isbn_id", "isbn"]

        // apply reads the changelog that schema wrote, so it must run second.
        manager.runJob("apply")
        assert !manager.jobRunner.exceptionOccurred
        manager.services.database.connection.withCloseable { connection ->
            def columns = connection.metaData.getColumns(null, null, "BOOKS_LOAD", null)
            def names = []
            while (columns.next()) {
                names << columns.getString("COLUMN_NAME")
            }
            // H2 stores unquoted names in upper case, so Books_id becomes BOOKS_ID.
            assert names == ["BOOKS_ID", "ISBN", "TITLE"]
        }
        manager.services.pool.connection.withCloseable { connection ->
            def statement = connection.prepareStatement("SELECT ? + 1")
            statement.setInt(1, 41)
            def result = statement.executeQuery()
            // 41 + 1 = 42 shows the pool hands out working H2 connections.
            assert result.next() && result.getInt(1) == 42
        }
        // The pool was kept in services, so the test closes it.
        manager.services.pool.close()
    }

    @Test
    void loadPropertiesLetsLaterFilesOverrideAndServesThemThroughTheCamelRegistry() {
        // Three layers: db.properties on the class path, a home copy in norvelorDirectory, and
        // db-test.properties.
        def manager = managerFor(folder, [
                "jobs.groovy"       : 'jobs { load { loadProperties "db" } }',
                "db.properties"     : "a=classpath\nb=classpath\nnested.x=deep",
                "db-test.properties": "c=test"])
        new File(manager.norvelorDirectory, "db.properties").text = "b=home\nc=home"
        manager.parseJobs("jobs")
        manager.runJob("load")
        // Later layers win. b is set on the class path and in the home copy and ends as "home". c
        // is set in the home copy and the test file and ends as "test". a is set only on the class
        // path.
        assert manager.services.subMap(["a", "b", "c"]) == [a: "classpath", b: "home", c: "test"]
        // A dotted key becomes a nested map, so nested.x reads "deep".
        assert manager.services.nested.x == "deep"
        def registry = manager.jobRunner.camelContext.registry
        assert registry.lookupByName("c") == "test"
        // The registry returns the nested map because it is a Map. Asking by any other type would
        // give null.
        assert registry.lookupByNameAndType("nested", Map).x == "deep"
        // Called directly, not inside a job, so the missing file's exception reaches the caller.
        assertThrows(FileNotFoundException) { manager.jobRunner.loadProperties("missing") }
        manager.stop()
    }

    @Test
    void runRouteAndRunAsyncRouteGetRepliesAndStopStopsTheContext() {
        // greeting is set before the route exists. The processor still finds it because each
        // registry lookup reads services afresh.
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                echo {
                    manager.services.greeting = "Hello"
                    runRoute(shutdown: false) {
                        from("direct:echo").process { exchange ->
                            def greeting = exchange.context.registry.lookupByName("greeting")
                            exchange.out.body = "$greeting, ${exchange.in.body}".toString()
                        }
                    }
                    manager.services.replies = [runRoute("direct:echo", "sync"), runAsyncRoute("direct:echo", "async").get()]
                }
            }'''])
        manager.parseJobs("jobs")
        manager.runJob("echo")
        assert manager.services.replies == ["Hello, sync", "Hello, async"]
        def context = manager.jobRunner.camelContext
        manager.stop()
        // stop() on the manager stops the runner's Camel context.
        assert context.status.stopped
    }

    @Test
    void runRouteWithAClosureDrainsAndStopsItsRoutesAndFlagsFailedExchanges() {
        def manager = managerFor(folder, ["jobs.groovy": '''
            jobs {
                drain {
                    (1..3).each { runAsyncRoute("seda:numbers", it) }
                    manager.services.seen = []
                    runRoute {
                        from("seda:numbers").routeId("numbers").process { manager.services.seen << it.in.body }
                    }
                }
                fail {
                    runAsyncRoute("seda:failing", "x")
                    runRoute {
                        from("seda:failing").process { throw new IllegalStateException("boom") }
                    }
                }
            }'''])
        manager.parseJobs("jobs")
        manager.runJob("drain")
        // Sorted so the check does not depend on processing order.
        assert manager.services.seen.sort() == [1, 2, 3]
        // The route is given an id so the test can look up its status after the drain.
        assert manager.jobRunner.camelContext.getRouteStatus("numbers").stopped
        assert !manager.jobRunner.exceptionOccurred
        manager.runJob("fail")
        // The exception is thrown on the seda consumer, yet it still sets the runner's flag.
        assert manager.jobRunner.exceptionOccurred
        manager.stop()
    }
}
