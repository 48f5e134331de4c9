/*
 * Holds a column's settings as String properties; inMaster defaults to text "false".
 */
package norvelor.dsl

class Column {
    String type
    String normalization = "default"
    String name
    String inMaster = "false"
}
