/*
 * Mixed into JobRunner and GroovyRouteBuilder: gives each instance properties that it does not
 * declare. Setting one stores the value on that instance; reading one never set throws
 * MissingPropertyException.
 */
package norvelor.dsl

class PropertyMissing {

    private Map<String, Object> properties = [:]

    def propertyMissing(String name, value) {
        properties[name] = value
    }

    def propertyMissing(String name) {
        if (!properties.containsKey(name)) {
            throw new MissingPropertyException(name, PropertyMissing)
        }
        properties[name]
    }
}
