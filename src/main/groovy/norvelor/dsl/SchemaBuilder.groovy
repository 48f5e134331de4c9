/*
 * Writes Liquibase 1.9 changelog XML files: one for a loading table holding every declared column,
 * and one per column for a normalized table. Callers set name, optionally change directory, author
 * or remarks, and declare columns through createColumns before calling build. Each file is opened
 * through xml, which writes the XML declaration and returns a MarkupBuilder over that file; build
 * closes every file that it opened.
 */
package norvelor.dsl

import groovy.xml.MarkupBuilder

/**
 * convenience DSL for generating liquibase xml files.
 */
class SchemaBuilder{

    String name
    /**
     * Each entry must expose name and type, since both changelog writers read them.
     */
    def columns = []

    String directory = "src/main/resources/schemas"
    def dataSource
    def author = "norvelor"
    def remarks = "auto created by norvelor"
    private List<Writer> writers = []

    def build() {
        try {
            createLoadingTable()
            createNormalizedTables()
        } finally {
            writers*.close()
        }
    }

    def createLoadingTable() {

        // The file name keeps name's case while the table name is lowercased, so name "Books"
        // gives Books.changelog_base.xml defining books_load.
        def builder = xml("${name}.changelog_base.xml")
        builder.databaseChangeLog(
                xmlns: 'http://www.liquibase.org/xml/ns/dbchangelog/1.9',
                'xmlns:xsi': 'http://www.w3.org/2001/XMLSchema-instance',
                'xsi:schemaLocation': 'http://www.liquibase.org/xml/ns/dbchangelog/1.9 http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-1.9.xsd') {
            changeSet(author: author, id: "${name}_l") {
                createTable(tableName: "${name.toLowerCase()}_load", remarks: remarks) {
                    column(name: "${name}_id", type: "BIGINT UNSIGNED", autoIncrement: true) {
                        constraints(nullable: false, primaryKey: true)
                    }

                    columns.each {
                        column(name: it.name, type: it.type)
                    }
                }
            }
        }
    }

    def createNormalizedTables() {
        // For a column named isbn, this writes isbn.changelog_base.xml defining table isbn_norm
        // with an auto-increment isbn_id key and an isbn column.
        columns.each {declaredColumn ->
            MarkupBuilder builder = xml("${declaredColumn.name}.changelog_base.xml")
            builder.databaseChangeLog(
                    xmlns: 'http://www.liquibase.org/xml/ns/dbchangelog/1.9',
                    'xmlns:xsi': 'http://www.w3.org/2001/XMLSchema-instance',
                    'xsi:schemaLocation': 'http://www.liquibase.org/xml/ns/dbchangelog/1.9 http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-1.9.xsd') {
                changeSet(author: author, id: "${declaredColumn.name}_1") {
                    createTable(tableName: "${declaredColumn.name.toLowerCase()}_norm", remarks: remarks) {

                        column(name: "${declaredColumn.name}_id", type: "BIGINT UNSIGNED", autoIncrement: true) {
                            constraints(nullable: false, primaryKey: true)
                        }

                        column(name: "${declaredColumn.name}", type: "${declaredColumn.type}")
                    }
                }
            }
        }
    }

    MarkupBuilder xml(String name) {
        // The directory must already exist; an existing file with this name is overwritten.
        def writer = new FileWriter(new File("${directory}/${name}"))
        writers << writer
        def eol = System.properties.'line.separator'
        // MarkupBuilder only emits elements, so the declaration is written here first.
        writer << '<?xml version="1.0" encoding="UTF-8" standalone="no"?>' << eol
        return new MarkupBuilder(writer)
    }

    def createColumns(Closure closure) {
        closure.delegate = this
        // DELEGATE_ONLY makes createColumn calls inside the closure resolve on this builder rather
        // than on the enclosing script.
        closure.resolveStrategy = Closure.DELEGATE_ONLY
        closure.call()
    }

    def createColumn(args) {
        // Columns are appended in call order, which sets their order in the loading table.
        columns << new Column(args)
    }

}
