/*
 * Camel registry over the job manager's services map. Every lookup reads the map itself, so
 * entries that loadProperties adds after the Camel context exists are still found from routes.
 */
package norvelor.registry

import org.apache.camel.spi.Registry

class NorvelorSimpleRegistry implements Registry {

    Map<String, Object> services

    NorvelorSimpleRegistry(Map<String, Object> services) {
        this.services = services
    }

    Object lookupByName(String name) {
        services[name]
    }

    /**
     * Gives null when the name is absent or holds a value of another type.
     */
    def <T> T lookupByNameAndType(String name, Class<T> type) {
        def bean = services[name]
        type.isInstance(bean) ? type.cast(bean) : null
    }

    def <T> Map<String, T> findByTypeWithName(Class<T> type) {
        services.findAll { type.isInstance(it.value) } as Map<String, T>
    }

    def <T> Set<T> findByType(Class<T> type) {
        findByTypeWithName(type).values() as Set<T>
    }

    Object lookup(String name) {
        lookupByName(name)
    }

    def <T> T lookup(String name, Class<T> type) {
        lookupByNameAndType(name, type)
    }

    def <T> Map<String, T> lookupByType(Class<T> type) {
        findByTypeWithName(type)
    }
}
