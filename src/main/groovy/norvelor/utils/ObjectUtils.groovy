/*
 * Object helpers used by the job DSL, such as NULL, the empty message body; hands on to
 * commons-lang3's ObjectUtils.
 */
package norvelor.utils

class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}
