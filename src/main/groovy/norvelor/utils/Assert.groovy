/*
 * Argument checks used by the job DSL; hands on to Spring's Assert, which throws
 * IllegalArgumentException with the given message.
 */
package norvelor.utils

abstract class Assert extends org.springframework.util.Assert {
}
