/*
 * Walks R's drawable, string and style classes by reflection and checks that each id resolves to
 * the name package:type/field, so no field points at another resource.
 */
package id.altavik.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun everyIdOfRNamesTheResourceThatTheApkHoldsThere() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in listOf(R.drawable::class.java, R.string::class.java, R.style::class.java)) {
            for (field in type.fields) {
                assertEquals("id.altavik.tv:${type.simpleName}/${field.name}", resources.getResourceName(field.getInt(null)))
            }
        }
    }
}
