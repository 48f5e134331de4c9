/*
 * String helpers used by the job DSL, such as EMPTY; hands on to commons-lang3's StringUtils.
 */
package norvelor.utils

class StringUtils extends org.apache.commons.lang3.StringUtils {
}
