// Example job script: each job below uses a part of JobRunner on the example's own input.
jobs {
    // Loads the example's properties into manager.services, where this print reads greeting and
    // library and where the routes job's registry lookup later finds greeting.
    settings {
        loadProperties "example"
        println "settings: greeting=${manager.services.greeting}, library=${manager.services.library}"
    }

    routes {
        // Stays running after this job, answering the later runRoute and runAsyncRoute calls.
        runRoute(shutdown: false) {
            // The registry reads manager.services on every lookup, so it finds the greeting loaded
            // by the settings job; asking by type String gives null if that entry holds another
            // type.
            from("direct:greet").process { exchange ->
                def greeting = exchange.context.registry.lookupByNameAndType("greeting", String)
                // toString turns the GString into a plain String, so the reply body is a String.
                exchange.out.body = "$greeting, ${exchange.in.body}!".toString()
            }
        }
        // With an endpoint and a body, runRoute sends the body to the still-running route and
        // returns the reply the processor set.
        println "routes: runRoute replied '${runRoute("direct:greet", "world")}'"
        // runAsyncRoute returns a future, and get() blocks until the route has replied.
        println "routes: runAsyncRoute replied '${runAsyncRoute("direct:greet", "async world").get()}'"
    }

    batch {
        // Queued before a consumer exists; runRoute { } then waits until the queue is drained.
        def replies = ["Dune", "Emma", "Ulysses"].collect { runAsyncRoute("seda:titles", it) }
        // Collects titles in the order the consumer takes them off the queue.
        def titles = []
        runRoute {
            from("seda:titles").process { exchange ->
                titles << exchange.in.body.toUpperCase()
                // Each reply is the count of titles seen so far. With one consumer taking the
                // queue in order, the replies read 1, 2 and 3.
                exchange.out.body = titles.size()
            }
        }
        // By this point runRoute has waited for the queue to drain, so each get() returns at once.
        println "batch: processed ${titles} with replies ${replies*.get()}"
    }

    schema {
        def directory = new File(manager.norvelorDirectory, "schemas")
        directory.mkdirs()
        // Writes books.changelog_base.xml for the table and one changelog for each column, named
        // after that column.
        createSchema(name: "books", directory: directory.path) {
            createColumn name: "isbn", type: "VARCHAR(13)"
            createColumn name: "title", type: "VARCHAR(200)"
        }
        // Read back by the apply job through the runner.
        loadingChangelog = new File(directory, "books.changelog_base.xml")
        println "schema: wrote ${directory.list().sort()}"
    }

    apply {
        def database = embeddedDataSource()
        liquibase schema: loadingChangelog.toURI().toString(), dataSource: database
        database.connection.withCloseable { connection ->
            def columns = connection.metaData.getColumns(null, null, "BOOKS_LOAD", null)
            def names = []
            while (columns.next()) {
                names << columns.getString("COLUMN_NAME")
            }
            println "apply: table BOOKS_LOAD has columns ${names}"
        }

        // Builds a pooled data source from a driver class and a JDBC URL, separate from the
        // embedded one above.
        def pool = dataSource(driverClass: "org.h2.Driver", jdbcUrl: "jdbc:h2:mem:example")
        pool.connection.withCloseable { connection ->
            def statement = connection.prepareStatement("SELECT ? || ' from c3p0'")
            statement.setString(1, "answer")
            def result = statement.executeQuery()
            result.next()
            println "apply: ${result.getString(1)}"
        }
        // The job closes the pool itself because nothing after it uses the pool.
        pool.close()
    }

    storage {
        // Runs schema and then apply, in that order, so loadingChangelog is set before apply reads
        // it.
        runJobs "schema", "apply"
    }
}
